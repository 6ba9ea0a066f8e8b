/*
 * A message that carries a name and a byte array. writeFields emits the name under field number 25
 * and the bytes under 17, and readField maps those same numbers back, passing any other field to
 * Message. openStream then exposes the bytes as a DataInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public final class BlobAttribute extends Message {
	private static final byte[] EMPTY = new byte[0];
	public String name;
	public byte[] data;

	public BlobAttribute() {
		this.name = null;
		this.data = EMPTY;
	}

	public BlobAttribute(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public final int getTag() {
		return BLOB_ATTRIBUTE;
	}

	public final void writeFields(DataOutput output, PacketWriter packet) throws IOException {
		super.writeFields(output, packet);
		MessageCodec.writeString(packet, name);
		packet.writeTagged(output, 25);
		// No field 17 is written for an empty array, so on reading data keeps its prior value,
		// which is EMPTY for the no-argument constructor.
		if (data.length > 0) {
			packet.write(data);
			packet.writeTagged(output, 17);
		}
	}

	protected final void readField(DataInput input, int field, int length) throws IOException {
		if (field == 25) {
			name = MessageCodec.readString(input);
		} else {
			if (field == 17) {
				data = readBytes(input, length);
			} else {
				super.readField(input, field, length);
			}
		}
	}

	private static byte[] readBytes(DataInput input, int length) throws IOException {
		if (length < 0) throw new IOException("invalid field length: " + length);
		// Chunks are capped at 8192 bytes, so a large declared length grows the output only as
		// bytes actually arrive. A short stream makes readFully throw instead.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public final DataInputStream openStream() {
		byte[] bytes;
		if ((bytes = data) == null) bytes = new byte[0];
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}
}
