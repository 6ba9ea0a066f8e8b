// Stand-in for Nokia's com.nokia.mid.s40.io.LocalMessageProtocolMessage (S40 "localmsg://"; no registry serves it).
package com.nokia.mid.s40.io;

public interface LocalMessageProtocolMessage {
    byte[] getData();

    int getLength();
}
