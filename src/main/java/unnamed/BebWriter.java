/*
 * Builds a big-endian binary record in an in-memory byte buffer. Every struct or field starts with
 * a four-byte length, a one-byte type code and a NUL-terminated name, followed by the value.
 * Structs nest and are closed by endStruct, which writes a zero length word and checks the stack
 * of entries that beginStruct pushes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Writes structured binary data in a big-endian encoding.
 */
public final class BebWriter {

	/**
	 * END_STRUCT and NO_TYPE share the value -1, so the Byte that beginStruct pushes is the one
	 * endStruct looks for.
	 */
	private static final byte END_STRUCT = -1, NO_TYPE = -1, IGNORED_TYPE = -2;

	public ByteArrayOutputStream buffer;

	private Vector markers, typeStack;

	public byte currentType;

	public BebWriter() {
		this.buffer = new ByteArrayOutputStream();
		this.markers = new Vector();
		this.typeStack = new Vector();
		this.currentType = NO_TYPE;
	}

	/**
	 * Must be balanced by a call to endStruct().
	 * @param name The name associated with this struct
	 */
	public final void beginStruct(final String name) {
		checkType((byte) 14);
		this.typeStack.addElement(new Byte(NO_TYPE));
		// The length covers the type byte, the name and its NUL; for the name "cfg" it is 1+3+1=5.
		writeInt(1 + name.length() + 1); // type        identifier +  ASCIIZ
		writeByte(14);                   // type value (1 byte)
		writeString(name);               // name, ASCIIZ
		this.currentType = 14;
	} // beginStruct

	public final void endStruct() {
		final int N = this.typeStack.size();
		if (N == 0 || ((Byte) typeStack.elementAt(N-1)).byteValue() != END_STRUCT)
			throw new IllegalStateException();
		this.typeStack.removeElementAt(N-1);
		// A zero length word marks the end of a struct in the stream.
		writeInt(0);
		final byte lastType = this.currentType;
		this.currentType = IGNORED_TYPE;
		// The terminator is already in the buffer when this throws for a struct with no fields.
		if (lastType == 14) // it was a new struct
			throw new IllegalStateException("[ConvBEBWriter.endStruct] empty structs not allowed");
	} // endStruct

	/** Takes any boolean value for the field value */
	public final void writeBoolean(final String name, final boolean value) {
		beginField((byte) 0,name,1);
		buffer.write(value ? 1 : 0);
	}

	public void writeByte(final int b) {
		if (b < 0 || b > 0xFF)
			throw new IllegalArgumentException("[ConvBEBWriter.writeByte] byte value out of bounds");
		buffer.write((byte) (0xFF & b));
	}

	private void writeChar(final char c) {
		buffer.write((byte) (0xFF & (c >> 8)));
		buffer.write((byte) (0xFF & c));
	}

	public void writeInt(final int i) {
		// Writes the most significant byte first, so writeInt(258) emits 00 00 01 02.
		buffer.write(0xFF & (i >> 24));
		buffer.write(0xFF & (i >> 16));
		buffer.write(0xFF & (i >> 8));
		buffer.write(0xFF & i);
	}

	public void writeString(final String data) {
		for (int i = 0, L = data.length(); i < L; i++)
			buffer.write((byte) data.charAt(i));
		buffer.write(0x00);
	}

	public final void writeStringField(final String name, final String value) {
		beginField((byte) 10, name, value.length() + 1);
		writeString(value);
	}

	private void writeChars(final String data) {
		for (int i = 0, L = data.length(); i < L; i++)
			writeChar(data.charAt(i));
		writeChar((char) 0x00);
	}

	public final void writeWideStringField(final String name, String value) {
		if (value == null) value = new String();
		// Counts two bytes per char plus a two-byte NUL: "ab" gives length 6 and the bytes 00 61
		// 00 62 00 00.
		beginField((byte) 11, name, (value.length() * 2) + 1 + 1);
		writeChars(value);
	}

	public final void writeNarrowStringField(final String name, final String value) {
		beginField((byte) 13, name, value.length() + 1);
		writeString(value);
	}

	private void beginField(final byte type, final String name, final int length) {
		// currentType is set before checkType, so after any field endStruct sees that field's type
		// rather than 14 and accepts the struct.
		this.currentType = type;
		checkType(type);
		writeInt(1 + name.length() + 1 + length);
		writeByte(type);
		writeString(name);
	}

	public final void checkType(final byte expectedType) {
		if (peekMarker() != END_STRUCT && expectedType != peekMarker())
			throw new IllegalStateException();
	}

	private final byte peekMarker() {
		final int N = markers.size();
		if (N == 0) return NO_TYPE;
		return ((Byte) this.typeStack.elementAt(N-1)).byteValue();
	} // peekMarker

} // BebWriter
