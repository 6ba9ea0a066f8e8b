package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * <P>
 * Reads an <code>Element</code> from a byte array in a big-endian
 * binary format.
 * <P>
 * The binary format of an element.
 * <PRE>
 *	int   length (all but this field, 0 ends a group)
 *      byte  type
 *	byte* name (zero terminated)
 *	byte* value
 * </PRE>
 */
public final class BinaryElementReader {
  private final byte[] data;
  private int pos = 0;
  private int limit = -1;
  private final Element element;
  private int length = -1;
  private int valueLength = -1;
  private final Vector groupStack;
  private boolean done = false;

  /**
   * Create a new <code>BinaryElementReader</code>.
   * @param data bytes to read from
   */
  public BinaryElementReader (byte[] data) {
    // One Element is reused for every read, so each returned element is overwritten by the next
    // read; copy out any fields you need to keep.
    this.element = new Element (this);
    this.groupStack = new Vector ();
    this.data = data;
    pos = 0;
    // limit is the index of the last readable byte (inclusive), not a count.
    limit = data.length - 1;
  }

  public BinaryElementReader (byte[] data, int pos, int len) {
    this.element = new Element (this);
    this.groupStack = new Vector ();
    this.data = data;
    this.pos = pos;
    limit = pos + len - 1;
  }

  /**
   * Reads one <code>Element</code> from the data.
   * @return the <code>Element</code>
   * @exception IOException at the end of the data
   */
  public final Element readElement () throws IOException, ClientException {
    return readElementInto (element);
  }

  /** Reads a string element with the given name and checks its text.
    */
  public final Element readValueElement (String name, int type, String value) throws IOException,  ClientException {
    if (value == null) throw new NullPointerException ();
    readElementInto (element);
    checkNameAndType (element, name, type);
    // Only text types 10 to 13 compare text. For any other type the value is compared with null,
    // and since value is non-null the check fails.
    if (!value.equals (element.type != 10 && element.type != 11 && element.type != 12 && element.type != 13 ? null : element.text)) 
      throw new ClientException ("[ConvBEBReader.readElement]");
    return element;
  }

  /** Reads an element and checks its name and type.
    */
  public final Element readElementOfType (String name, int type) throws IOException, ClientException {
    readElementInto (element);
    checkNameAndType (element, name, type);
    return element;
  }

  /** Reads an element and checks its name.
    */
  public final Element readNamedElement (String name) throws IOException, ClientException {
    readElementInto (element);
    checkNameAndType (element, name, -1);
    return element;
  }

  /* Read an element from the data. */
  private Element readElementInto (Element e) throws IOException, ClientException {
    Element result = e;
    // The length counts everything after this int field. A length of zero is a group end and has
    // no type, name or value.
    length = readInt ();
    if (length == 0) {
      /* End of a group: the name comes from the group stack. */
      byte etype = element.type;
      // Reads the type of the previous element before it is overwritten. A group end right after a
      // type 14 opening means the struct is empty, which is rejected.
      result.type = -2;
      // An empty stack means there is no open group for this end to close.
      String groupName = groupStack.size () == 0 ? null : (String) groupStack.elementAt (groupStack.size () - 1);
      if (groupName == null)
        throw new ClientException ("[ConvBEBReader.readElement] bad group end");      
      result.name = groupName;
      // The group is popped before the empty-struct check, so the stack is already unwound when
      // that check throws.
      groupStack.removeElementAt (groupStack.size () - 1);
      if (etype == 14)
        throw new ClientException ("[ConvBEBReader.readElement] empty structs not allowed");
      return result;
    }
    result.type = readByte ();

    /* Read name. */
    int start = pos;
    while (readByte () != 0);
    // The length excludes the zero terminator, which pos has already passed.
    result.name = new String (data, start, pos - start - 1, "US-ASCII");
    // The type byte and the terminator are subtracted, e.g. length 10 with name "ab" leaves 10 - 1
    // - 2 - 1 = 6 value bytes.
    valueLength = length - 1 - result.name.length () - 1;

    /* Read value. */
    if (result.type == 16 || result.type == 15 || result.type == 14)
      groupStack.addElement (result.name);
    switch (result.type) {
      case 0:
      case 1:
        result.value = readByte ();
        break;
      case 2:
        result.value = 0xff & readByte ();
        break;
      case 3:
      case 5:
        result.value = 0xffff & readShort ();
        break;
      case 4:
        result.value = readShort ();
        break;
      case 6:
      case 7:
      case 8:
        result.value = readInt ();
        break;
      case 9:
        // Java evaluates left to right, so the high word is read first. The mask stops the low
        // word's sign extension from setting the high bits.
        result.value = ((long)readInt ()) << 32 | 0xffffffffL & readInt ();
        break;
      case 10:
      case 12:
      case 13:
        // One trailing byte is dropped from the text but still skipped. UTF-16 below drops two.
        // Without a byte order mark, Java decodes UTF-16 as big-endian.
        result.text = new String (data, pos, valueLength - 1, "US-ASCII");
        pos += valueLength;
        break;
      case 11:
        result.text = new String (data, pos, valueLength - 2, "UTF-16");
        pos += valueLength;
        break;
      case 16:
        // Type 16 carries one value byte, which is skipped.
        readByte ();
        valueLength--;
        break;
    }
    return result;
  }

  private short readShort () throws IOException {
    // The high byte is sign-extended; the mask keeps the low byte unsigned.
    return (short)((short)(readByte ()) << 8 | 0xff & readByte ());
  }

  private int readInt () throws IOException {
    return readShort () << 16 | 0xffff & readShort ();
  }

  /**
   * Check name and type of element. Names are matched case dependent.
   * @param e
   * @param name expected name
   * @param type expected type, -1 matches any type
   * @exception ClientException if name or type do not match
   */
  private static void checkNameAndType (Element e, String name, int type) throws ClientException {
    if (name == null) throw new NullPointerException ();
    // A type of -1 accepts any type, including the -2 given to group ends.
    if (e.name == null || !e.name.equals (name) || type != -1 && e.type != type) 
      throw new ClientException ("[ConvBEBReader.checkNameAndType] '" +
                                 name + "'[type=" + type + "] expected, got '" + e.name + "'[type=" + e.type + "]");
  }

  private byte readByte () throws IOException {
    // Running past limit throws an IOException instead of an array index error.
    if (pos <= limit)
      return data[pos++];
    throw new IOException ("[ConvBEBReader.read] unexpected end of file");
  }
}
