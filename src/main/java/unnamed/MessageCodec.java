/*
 * Frames messages on a data stream and encodes strings in a compact one-byte-per-character form. A
 * frame is the message tag byte, then the fields the message writes, then the byte 255. Reading
 * picks the Message subclass from the tag and hands each field to it until 255 arrives. The string
 * helpers differ only in the width of the length prefix and in how they clip long input.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/** IO Tools for sending and receiving Message objects
*/
public final class MessageCodec  {
    public static final IntRecord NoOpMessage;

    static {
        NoOpMessage=new IntRecord(Message.NO_OP);
    }

    public static void writeMessage(DataOutputStream out,Message msg) throws IOException {

        out.writeByte(msg.getTag());
        msg.writeFields(out,new PacketWriter());
        // readMessage stops at this byte, so a field header of 0xFF (4-byte length, field 63) can
        // never be sent.
        out.writeByte(255);
    }
    public static Message readMessage(DataInputStream in) throws IOException {
        Message msg;
        int tag;

        msg=null;
        switch(tag=in.readUnsignedByte()) {
        case Message.INT_RECORD:
            msg=new IntRecord(Message.INT_RECORD);
            break;
        case Message.INT_ATTRIBUTE:
            msg=new IntAttribute();
            break;
        case Message.BLOB_ATTRIBUTE:
            msg=new BlobAttribute();
            break;
        case Message.NO_OP:
            msg=new IntRecord(Message.NO_OP);
            break;
        case Message.REQUEST:
            msg=new Request();
            break;
        case Message.REPLY:
            msg=new Reply();
            break;
        default:
            // Any tag without a subclass fails the whole read; the tag is shown in hexadecimal.
            throw new IOException("Invalid message tag: "+Integer.toString(tag,16));
        }
        while(255!=(tag=in.readUnsignedByte())) {
            int length;

            length=0;
            // The top two bits of the header choose the width of the length and the low six bits
            // give the field tag. For example, 0x57 has top bits 0x40, so it has a 1-byte length
            // and field 23 (V_MSG_ID). Headers whose top bits are 00 carry no length, which gives
            // 0.
            switch(tag&0xC0) {
            case 0x40: // 1-byte length
                length=in.readUnsignedByte();
                break;
            case 0x80: // 2-byte length
                length=in.readUnsignedShort();
                break;
            case 0xC0: // 4-byte length
                length=in.readInt();
                break;
            }
            msg.readField(in,tag&0x3F,length);
        }
        return msg;
    }
    public static String bytesToString(byte[] s) {
        String r;

        // Empty input yields "" without parsing, and a truncated or malformed array also yields ""
        // through the catch.
        if(0==s.length)
            return "";
        try {
            r=readString(new DataInputStream(new ByteArrayInputStream(s)));
        }
        catch(IOException _x) {
            r="";
        }
        return r;
    }
    public static byte[] stringToBytes(String s) {
        ByteArrayOutputStream baos;
        DataOutputStream dos;

        try {
            baos=new ByteArrayOutputStream();
            dos=new DataOutputStream(baos);
            writeString(dos,s);
            return baos.toByteArray();
        }
        catch(IOException _x) {
        }
        // Reached only if writing throws, in which case the caller gets null rather than an array.
        return null;
    }

    // Characters below 255 are written as single bytes; any other character
    // is written as the byte 255 followed by its UTF-16 value.
    private static void writeChars(DataOutput out,String v) throws IOException {
        final int len=v.length();

        // For example, "a€" becomes 61 and then FF 20 AC. The length prefixes that callers write
        // count characters (2 here), not bytes (4).
        for(int i=0; i<len; i++) {
            final char ch;

            if((ch=v.charAt(i))>=255) {
                out.writeByte(255); // flag for UTF-16
                out.writeChar(ch);
            } else out.writeByte(ch);
        }
    }
    private static String readChars(DataInput in,final int len) throws IOException {
        // The initial capacity is capped so that a large length from a long-string prefix does not
        // preallocate a huge buffer; the buffer still grows as characters arrive.
        final StringBuffer buf=new StringBuffer(Math.min(len,65535));
        int ch;

        for(int i=0; i<len; i++) {
            // Byte 255 means the next two bytes are one UTF-16 character, mirroring writeChars.
            if(255==(ch=in.readUnsignedByte()))
                buf.append(in.readChar());
            else buf.append((char)ch);
        }
        return buf.toString();
    }
    public static void writeString(DataOutput out,String v) throws IOException {
        int len;

        // Strings longer than 255 characters are cut to their first 255 so the count fits one
        // unsigned byte.
        if((len=v.length())>255)
            len=255;
        out.writeByte(len);
        writeChars(out,v.substring(0,len));
    }
    public static String readString(DataInput in) throws IOException {
        final int len;

        if(0 == (len=in.readUnsignedByte()))
            return "";
        return readChars(in,len);

    }
    public static void writeShortString(DataOutput out,String v) throws IOException {
        int len;

        // Same clipping as writeString, but to 65535 characters for the two-byte prefix.
        if((len=v.length())>65535)
            len=65535;
        out.writeShort(len);
        writeChars(out,v.substring(0,len));
    }
    public static String readShortString(DataInput in) throws IOException {
        final int len;

        if(0 == (len=in.readUnsignedShort()))
            return "";
        return readChars(in,len);
    }
    public static void writeLongString(DataOutput out,String v) throws IOException {
        // No clipping here: the full length is written as a signed int.
        out.writeInt(v.length());
        writeChars(out,v);
    }
    public static String readLongString(DataInput in) throws IOException {
        final int len;

        // A negative prefix is treated as a corrupt or ended stream.
        if((len=in.readInt())<0)
            throw new EOFException();
        if(len==0)
            return "";
        return readChars(in,len);
    }
    public static ResourceKey readNamedTime(DataInput in) throws IOException {
        // Name string first, then the long; writeNamedTime writes them in the same order.
        return new ResourceKey(readString(in),in.readLong());
    }
    public static void writeNamedTime(DataOutput out,ResourceKey k) throws IOException {
        writeString(out,k.name);
        out.writeLong(k.value);
    }
}
