/*
 * Base of every tagged message: it holds an optional format version, a timestamp and a sequence
 * number, writes each one only when it differs from its default, and reads back the field tags it
 * knows while skipping unknown ones by their length. Subclasses supply the message tag and may
 * extend field reading and writing; MessageCodec drives both directions.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/** Base class for tagged messages read and written by MessageCodec
*/

public abstract class Message {
    public static final int NO_OP=0xB1; // IntRecord
    public static final int INT_RECORD=0x1B; // IntRecord
    public static final int INT_ATTRIBUTE=0xAC; // IntAttribute
    public static final int BLOB_ATTRIBUTE=0xC0; // BlobAttribute
    public static final int REQUEST=0x1D; // Request
    public static final int REPLY=0xAD; // Reply

    public static final int V_GENERAL=0; // 1-byte version ID (default=1)
    public static final int V_TIMESTAMP=1; // Time in seconds since epoch
    public static final int V_MSG_ID=23; // 4-byte ID
    
    public int sequenceNumber=0;
    private long timestampMillis=0L;
    public int version=1;
    protected Message() {
    }
    public abstract int getTag();
    protected void writeFields(DataOutput out,PacketWriter writer) throws IOException {
        if(version!=1) {
            writer.writeByte(version);
            writer.writeTagged(out,V_GENERAL);
        }
        // Stored in milliseconds but sent as whole seconds, so 2500 ms goes out as 2 and reads
        // back as 2000.
        if(timestampMillis>0) {
            writer.writeInt((int)(timestampMillis/1000)); // Seconds since epoch
            writer.writeTagged(out,V_TIMESTAMP);
        }
        if(sequenceNumber>0) {
            writer.writeInt(sequenceNumber);
            writer.writeTagged(out,V_MSG_ID);
        }
    }
    protected void readField(DataInput in,int tag,int length) throws IOException {
        if(V_GENERAL==tag) {
            this.version=in.readByte();
            return;
        }
        if(V_TIMESTAMP==tag) {
            this.timestampMillis=in.readInt()*1000L;
            return;
        }
        if(V_MSG_ID==tag) {
            this.sequenceNumber=in.readInt();
            return;
        }
        // Unknown tags are skipped by the length from the field header; a short skip means the
        // stream ended.
        if(length>0 && (in.skipBytes(length))!=length)
            throw new EOFException();
    }
}
