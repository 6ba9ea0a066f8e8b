/*
 * Decodes a binary reply that wraps a "Common" event into a two-string array, and writes the
 * opening of an event struct for outgoing calls. parseCommonMessage reads an event element and
 * checks its name. It then reads a message element whose name selects one of two recognised
 * shapes, and finally consumes both closing elements. Any reader exception, or a shape it does not
 * recognise, ends in IllegalArgumentException.
 */
package unnamed;

import java.io.IOException;

/**
 * Shared serialization functionality.
 */
public final class CommonMessageParser {

    /**
     * @param responseData a response from a call
     * @return the content of the message, turns an array with message name as the first string
     */
    public static String[] parseCommonMessage(byte[] responseData, final int offset, final int length) {
        // Stays null unless an Error or ProtocolVersion message is fully matched, and a null
        // result is what triggers the exception below.
        String[] message = null;
        
        try {
            BinaryElementReader reader = new BinaryElementReader(responseData, offset, length);
            reader.readElementOfType("event", 14);
            String event = reader.readNamedElement("name").getText();
            if (event.equalsIgnoreCase("Common")) {
                reader.readElementOfType("message", 14);
                String messageType = reader.readNamedElement("name").getText();

                if (messageType.equalsIgnoreCase("Error")) {
                    String errorCode = reader.readNamedElement("status").getString();
                    message = new String[] {"Error", errorCode};
                } else if (messageType.equalsIgnoreCase("ProtocolVersion")) {
                    Element next = reader.readElement();
                    if (next != null && next.type == 10) {
                        if (next.name.equals("version") || next.name.equals("versions")) {
                            String versions = next.getString();
                            message = new String[] {"ProtocolVersion", versions};
                        }
                    }
                }
            }
            // These closing reads run after a result is built, so an exception here still discards
            // that result through the catch blocks.
            reader.readElementOfType("message", -2);
            reader.readElementOfType("event", -2);
        } catch (ClientException ex) {
            message = null;
        } catch (IOException ex) {
            message = null;
        }

        if (message == null) {
            throw new IllegalArgumentException("Invalid common message");
        }

        return message;
    }


    /**
     * Begins the "event" struct without ending it, so fields the caller writes next land inside
     * it.
     */
    public static void writeClientHeader(BebWriter writer, String eventName, String clientId) {
        writer.beginStruct("event");
        writer.writeNarrowStringField("name", eventName);
        writer.writeStringField("client_id", clientId);
    }

}
