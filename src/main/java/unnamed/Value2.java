package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Value2 holds a serializable value.
 *
 * <p><b>Binary format:</b> A value can be serialized to a byte stream which
 * follows a prefix encoding. Most values do not consume more than 1 byte which
 * improves packaging much. Note that the size of a value may be limited by the
 * heap, because the data has to be stored in the VM's memory during
 * serialization and deserialization of data.</p>
 *
 * <p>The binary value data starts with a tag representing the type of value,
 * followed by the data according to that type. Values may be nested, so lists
 * may contain other lists and so on.</p>
 *
 *  <table border="1" cellspacing="0">
 *  <tr><td><b>Type</b></td><td><b>Tag (dec)</b></td><td><b>Tag (hex)</b></td><td><b>Data</b></td><td><b>Description</b></td></tr>
 *  <tr><td>Null        </td><td>"n"     </td><td>0x6E</td><td>       </td><td>Represents a <code>null</code> value</td></tr>
 *  <tr><td>True        </td><td>"t"     </td><td>0x74</td><td>       </td><td>Boolean <code>true</code> value</td></tr>
 *  <tr><td>False       </td><td>"f"     </td><td>0x66</td><td>       </td><td>Boolean <code>false</code> value</td></tr>
 *  <tr><td>EmptyList   </td><td>"O"     </td><td>0x4F</td><td>       </td><td>Represents a list with 0 values</td></tr>
 *  <tr><td>EmptyString </td><td>"z"     </td><td>0x7A</td><td>       </td><td>An empty string</td></tr>
 *  <tr><td>TagPair     </td><td>"p"     </td><td>0x70</td><td>
 *    index 2n<br/>index 2n+1</td>
 *    <td>A data pair with 2 arbitrary nested data values of any type.
 *    The next value after the tip pair ist the first (key) element,
 *    the following value is the second (association) element.</td></tr>
 *  <tr><td>Reference   </td><td>"}"     </td><td>0x7D</td><td>
 *    ref_index (4 Bytes)</td>
 *    <td>A reference to a previously used value instance. The reference may
 *    point to any kind of value (string, list, pair)</td></tr>
 *  <tr><td>Reference16 </td><td>"]"     </td><td>0x5D</td><td>
 *    ref_index (2 Bytes)</td>
 *    <td>A reference to a previously used value instance. The reference may
 *    point to any kind of value (string, list, pair). The reference has a
 *    16 bit index</td></tr>
 *  <tr><td>Reference8  </td><td>")"     </td><td>0x29</td><td>
 *    ref_index (1 Bytes)</td>
 *    <td>A reference to a previously used value instance. The reference may
 *    point to any kind of value (string, list, pair). The reference has an
 *    8 bit index</td></tr>
 *  <tr><td>Long8       </td><td>"d", "j"</td><td>0x64, 0x6A</td><td>
 *    bytes (8 Bytes)</td>
 *    <td>A 64bit long value in normal binary coding.
 *    See <code>DataOutput.write(...)</code></td></tr>
 *  <tr><td>Long4       </td><td>"i"     </td><td>0x69</td><td>
 *    bytes (4 Bytes)</td>
 *    <td>A 32bit integer (long) value in normal binary coding.
 *    See <code>DataOutput.writeInt(...)</code></td></tr>
 *  <tr><td>Long2       </td><td>"c"     </td><td>0x63</td><td>
 *    bytes (2 Bytes)</td>
 *    <td>A 16bit short (long) value in normal binary coding.
 *    See <code>DataOutput.writeShort(...)</code></td></tr>
 *  <tr><td>Long1       </td><td>"b"     </td><td>0x62</td><td>
 *    bytes (1 Bytes)</td>
 *    <td>A 8bit byte (long) value in normal binary coding.
 *    See <code>DataOutput.writeByte(...)</code></td></tr>
 *  <tr><td>List1       </td><td>"("     </td><td>0x28</td><td>
 *    len (1 Bytes)<br/>index 0..n
 *    </td>
 *    <td>A list of values.
 *    An 8bit unsigned byte defines the number of value items n in the list.</td></tr>
 *  <tr><td>List2       </td><td>"["     </td><td>0x5B</td><td>
 *    len (2 Bytes)<br/>index 0..n
 *    </td>
 *    <td>A list of values.
 *    An 16bit unsigned short defines the number of value items n in the list.</td></tr>
 *  <tr><td>List4       </td><td>"{"     </td><td>0x7B</td><td>
 *    len (4 Bytes)<br/>index 0..n
 *    </td>
 *    <td>A list of values.
 *    An 32bit int defines the number of value items n in the list.</td></tr>
 *  <tr><td>String1     </td><td>"s"     </td><td>0x73</td><td>
 *    len (1 Bytes bin)<br/>char_at(0)<br/>..<br/>char_at(len-1)</td>
 *    <td>A UTF8 String with len bytes.
 *    Once the string has been read, the value may be referenced.</td></tr>
 *  <tr><td>String2     </td><td>"S"     </td><td>0x53</td><td>
 *    len (2 Bytes bin)<br/>char_at(0)<br/>..<br/>char_at(len-1)</td>
 *    <td>A long UTF8 String with len bytes (up to 65536).
 *    Once the string has been read, the value may be referenced.</td></tr>
 *  <tr><td>String4     </td><td>"C"     </td><td>0x43</td><td>
 *    len (4 Bytes bin)<br/>char_at(0)<br/>..<br/>char_at(len-1)</td>
 *    <td>A very long UTF8 String with len bytes (up to 2147483648).
 *    Once the string has been read, the value may be referenced.</td></tr>
 *  <tr><td>ByteArray   </td><td>"B"     </td><td>0x42</td><td>
 *    len (4 Bytes int)<br/>byte_at(0)<br/>..<br/>byte_at(len-1)</td>
 *    <td>A byte array with len values.</td></tr>
 *  </table>
 * </p>
 *
 */
public class Value2 {
  private static Value2[] EMPTY_ARRAY = new Value2[0];

  public static final Value2 NULL = new Value2();
  /**
   * The only instance returned for the 'z' tag.
   */
  public static final Value2 EMPTY_STRING = new Value("");
  /**
   * Private, so ofBoolean(false) and the 'f' tag are the only ways to obtain it.
   */
  private static Value2 FALSE =  new Value2();
  public static final Value2 TRUE =  new Value2();

  static {
    new LongValue(0L);
    new LongValue(1L);
    new LongValue(2L);
    new LongValue(3L);
  }

  /**
   * Booleans are singletons, and equals compares identity, so two false values compare equal.
   */
  public static Value2 ofBoolean(boolean b) {
    return b ? TRUE : FALSE;
  }

  public static Value2 ofInt(int val) {
    return new LongValue(val);
  }

  public static Value2 ofLong(long val) {
    return new LongValue(val);
  }

  public static Value2 ofString(String value) {
    return value == null ? NULL : new Value(value);
  }

  public static Value2 ofBytes(byte[] value) {
    return value == null ? NULL : new Value(value);
  }

  public static Value2 ofEmptyList() {
    return new Value(new Value2[0]);
  }

  public static Value2 ofList(Value2[] values) {
    return new Value(values);
  }

  public static Value2 ofCollection(RingBuffer collection) {
    // Elements are copied by index, so the list keeps the collection's order.
    Value2[] values = new Value2[collection.size];
    for (int i = values.length - 1; i >= 0; --i) {
      values[i] = (Value2) collection.get(i);
    }
    return new Value(values);
  }

  public static Value2 pairOf(String key, Value2 value) {
    return pair(ofString(key), value);
  }

  public static Value2 pairOfStrings(String key, String value) {
    return pair(ofString(key), ofString(value));
  }

  public static Value2 pair(Value2 key, Value2 value) {
    // A null key or value yields NULL rather than a pair.
    return (key == null || value == null) ? NULL : new TagPair(key, value);
  }

  Value2() {}

  public int getType() {
    // Booleans report type 1. NULL and any other plain instance report 0.
    return this == FALSE || this == TRUE ? 1 : 0;
  }

  public final boolean isNull() {
    return this == NULL;
  }

  public boolean isString() {
    return false;
  }

  public boolean isTrue() {
    return this == TRUE;
  }

  public int asInt() {
    return 0;
  }

  public long asLong() {
    return 0;
  }

  public String toString() {
    return this == TRUE ? "true" : this == FALSE ? "false" : "";
  }

  public byte[] asBytes() {
    return null;
  }

  public int getCount() {
    return 0;
  }

  public int indexOfKey(String key) {
    return -1;
  }

  public int indexOfValue(Value2 key) {
    return -1;
  }

  public Value2 getByKey(String key) {
    return NULL;
  }

  public Value2 getByValue(Value2 key) {
    return NULL;
  }

  public Value2 getAt(int index) {
    return NULL;
  }

  public Value2 plus(Value2 value) {
    return this;
  }

  public void putPair(Value2 key, Value2 value) {
  }

  public void setAt(int index, Value2 value) {
  }

  public Value2 removeValue(Value2 key) {
    return null;
  }

  public Value2 removeAt(int index) {
    return null;
  }

  public int hashCode() {
    // Constant per instance, so it stays consistent with identity equals.
    return this == TRUE ? 17 : this == FALSE ? 11 : 31;
  }

  public boolean equals(Object o) {
    return this == o;
  }

  public Value2 copy(boolean deep) {
    return this;
  }

  public final ByteBuffer toBytes() {
    ByteBuffer out = new ByteBuffer();
    try {
      // A fresh reference table per call, so references never span two serializations.
      writeTo(out.dataStream(), new Hashtable());
    } catch (IOException ex) {
      // a byte array buffer does not throw IOExceptions
    }
    return out;
  }

  public final void write(DataOutput out) throws IOException {
    writeTo(out, new Hashtable());
  }

  public void writeTo(DataOutput out, Hashtable references) throws IOException {
    // A plain instance other than these three constants writes no bytes.
    if (this == NULL) {
      // special constant
      out.writeByte('n');
    } else if (this == FALSE) {
      out.writeByte('f');
    } else if (this == TRUE) {
      out.writeByte('t');
    }
  }

  public static Value2 read(DataInput in) throws IOException {
    return readFrom(in, new RingBuffer());
  }

  private static Value2 readFrom(DataInput data, RingBuffer references) throws IOException {
    int tag = data.readUnsignedByte();
    Value2 value;
    switch (tag) {
    case -1:
      throw new EOFException();
    case 'n':
      return NULL;
    case 't':
      return TRUE;
    case 'f':
      return FALSE;
    case 'z':
      return EMPTY_STRING;
    case 'O':
      return new Value(EMPTY_ARRAY);
    case 'b': // byte value
      // readByte sign-extends, so the range is -128..127.
      return ofInt(data.readByte());
    case 'c': // short value
      return ofInt(data.readShort());
    case 'i': // int value
      return ofInt(data.readInt());
    case 'd': // long value
    case 'j': // long value
      return ofLong(data.readLong());
    case 'S': // string
      value = ofString(MessageCodec.readShortString(data));
      // Only strings are appended to the reference table while reading. Reference indexes count
      // them in read order, so the writer must register values in the same order.
      references.add(value);
      return value;
    case 'C': // long string
      value = ofString(MessageCodec.readLongString(data));
      references.add(value);
      return value;
    case 's': // short string
      value = ofString(MessageCodec.readString(data));
      references.add(value);
      return value;
    case '(': // short list
    {
      int len;
      // An unsigned byte length allows 0..255 items.
      Value2[] values = new Value2[len = data.readUnsignedByte()];
      for (int i = 0; i < len; ++i) {
        values[i] = readFrom(data, references);
      }
      return new Value(values);
    }
    case '[': // long list
    {
      int len;
      Value2[] values = new Value2[len = data.readUnsignedShort()];
      for (int i = 0; i < len; ++i) {
        values[i] = readFrom(data, references);
      }
      return new Value(values);
    }
    case '{': // very long list
    {
      int len;
      // A negative length is rejected before the array is allocated.
      if ((len = data.readInt()) < 0) {
        throw new EOFException();
      }
      Value2[] values = new Value2[len];
      for (int i = 0; i < len; ++i) {
        values[i] = readFrom(data, references);
      }
      return new Value(values);
    }
    case 'B': // byte array
    {
      int len;
      if ((len = data.readInt()) < 0) {
        throw new EOFException();
      }
      byte[] bytes = new byte[len];
      data.readFully(bytes);
      return new Value(bytes);
    }
    case 'p': // pair
      // Java evaluates arguments left to right, so the key is read before the value.
      return new TagPair(readFrom(data, references), readFrom(data, references));
    case ')': // reference
    {
      int index;
      if ((index = data.readUnsignedByte()) != -1) {
        // The index refers to the strings read so far by this top-level read.
        return (Value2) references.get(index);
      }
      break;
    }
    case '}': // reference
    {
      int index;
      if ((index = data.readInt()) != -1) {
        return (Value2) references.get(index);
      }
      break;
    }
    case ']': // reference
    {
      int index;
      if ((index = data.readUnsignedShort()) != -1) {
        return (Value2) references.get(index);
      }
      break;
    }
    default:
      if (tag >= 128) {
        // Tags 128..255 encode small ints as tag - 192, so 128 gives -64, 197 gives 5 and 255
        // gives 63.
        return ofInt(tag - 128 - 64);
      }
      throw new IOException("Corrupted serialization");
    }
    throw new EOFException();
  }

  /**
   * The first use of a uri records the next free index and returns false, so the caller writes the
   * full value. Later uses write only the shortest reference form.
   */
  protected static boolean writeReference(DataOutput out, Hashtable references, String uri) throws IOException {
    Integer ref = (Integer) references.get(uri);
    if (ref == null) {
      references.put(uri, new Integer(references.size()));
      return false; // value not in references - a new one
    } else { // write pointer
      int index;
      // Index 200 becomes ')' plus one byte, 300 becomes ']' plus two bytes, and 70000 becomes '}'
      // plus four bytes.
      if ((index = ref.intValue()) <= 0xff) {
        out.writeByte(')'); // reference
        out.writeByte(index);
      } else if (index <= 0xffff) {
        out.writeByte(']'); // reference
        out.writeShort(index);
      } else {
        out.writeByte('}'); // reference
        out.writeInt(index);
      }
    }
    return true; // written reference
  }
}
