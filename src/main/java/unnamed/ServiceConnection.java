package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 *      A connection to a local message protocol service.
 *      <p>
 *      Negotiates the protocol version on connect, runs a receive loop on its own
 *      thread and hands replies over to the waiting request.
 */
public abstract class  ServiceConnection   extends     Thread
{
        /** Connection URL of the service. */
        private String                          serviceName;
        /** The requested protocol versions, if any. */
        private String                          requestedVersion;
        /** The negotiated protocol version. */
        private String                          negotiatedVersion;


        private LocalMessageProtocolConnection  connection;
        private String []                       methodNames;
        /**
         * Guards expectedMethod, response, ioError and serviceError. request() waits on it and the
         * receive loop notifies it.
         */
        public  Object                          lock;
        /**
         * Non-null only while a request waits. The receive loop hands a reply over only then.
         */
        private String                          expectedMethod;
        private BinaryElementReader             response;
        private IOException                     ioError;
        private ClientException                 serviceError;
        /** Thread that handles messages with one of the method names; started on first use, again after a disconnect. */
        private MessageDispatcher               dispatcher = new MessageDispatcher(this);
        /** Thread of the receive loop; a new one for each connect after the last one ended. */
        private Thread                          receiveThread;


        /**
         * methodNames may be null; every message then goes to the waiting request.
         */
        public ServiceConnection(String serviceName, String requestedVersion, String[] methodNames)
        {
                this.serviceName      =  serviceName;
                this.requestedVersion = requestedVersion;
                this.methodNames      = methodNames;

                this.lock             = new Object();
                this.response         = null;
                this.expectedMethod   = null;
                this.ioError          = null;
                this.serviceError     = null;
        }


        /**
         *      Opens the connection and negotiates the protocol version, if one was
         *      requested. Does nothing if the connection is already open.
         */
        public void connect()
        {
                // Any failure, negotiation included, closes the connection and rethrows the
                // original throwable unchecked, so an IOException escapes without a throws clause.
                try
                {
                        if (this.connection != null)
                                return;

                        this.connection = (LocalMessageProtocolConnection) Connector.open(this.serviceName, Connector.READ_WRITE, true);
                        if (this.requestedVersion != null)
                        {
                                BebWriter event = new BebWriter();
                                event.beginStruct("event");
                                event.writeNarrowStringField("name", "Common");
                                event.beginStruct("message");
                                        event.writeNarrowStringField("name", "ProtocolVersion");
                                        event.writeStringField("versions", this.requestedVersion);
                                event.endStruct();
                                event.endStruct();
                                byte[] eventBytes = event.buffer.toByteArray();
                                this.connection.send(eventBytes, 0, eventBytes.length);

                                // The negotiation reply is read on the calling thread before the
                                // receive thread starts, so run() cannot take it.
                                LocalMessageProtocolMessage message = this.connection.newMessage(null);
                                this.connection.receive(message);
                                String[] info = CommonMessageParser.parseCommonMessage(message.getData(), 0, message.getLength());
                                // The reply must name ProtocolVersion, in any case, and carry a
                                // second entry.
                                if (info == null || info.length < 2 || !info[0].equalsIgnoreCase("ProtocolVersion"))
                                        throw new IOException("Invalid response");

                                // An empty version string means the service accepted none of the
                                // requested versions.
                                this.negotiatedVersion = info[1].length() == 0 ? null : info[1];
                                if (this.negotiatedVersion == null)
                                {
                                        // The catch below calls disconnect() again; that second
                                        // call finds connection null and only stops the
                                        // dispatcher.
                                        this.disconnect();
                                        throw new IOException("no supported protocol version found");
                                }
                        }

                        // Start event loop
                        if (this.receiveThread == null || !this.receiveThread.isAlive())
                                (this.receiveThread = new Thread(this)).start();
                }
                catch (Throwable thrown)
                {
                        this.disconnect();
                        throw rethrow(thrown);
                }
        }


        /**
         *      Closes the underlying connection, and stops the dispatcher thread.
         */
        public void disconnect()
        {
                // Clearing expectedMethod and notifying wakes a request blocked in wait(). It then
                // finds no reply, and checkConnected() reports "Connection closed".
                if (this.connection != null)
                {
                        // Close errors are ignored. The field is nulled either way, which also
                        // ends the receive loop at its next check.
                        try { this.connection.close(); } catch (IOException e) { /* ignore */ }
                        this.connection = null;
                        synchronized (lock)
                        {
                                this.expectedMethod = null;
                                this.lock.notifyAll();
                        }
                }

                // Stop dispatcher thread
                this.dispatcher.running = false;
        }


        /**
         *      Fails if the connection has been broken.
         */
        public final void checkConnected()
                throws IOException
        {
                if (this.connection == null)
                        throw new IOException("Connection closed");
        }


        /**
         *      Sends a request, and waits for a response. The caller must hold the lock.
         */
        public final BinaryElementReader request(String methodName, byte[] message)
        {
                // The caller must own the monitor because wait() requires it; otherwise
                // IllegalMonitorStateException is rethrown.
                try
                {
                        checkConnected();
                        // an error the receive loop kept while no request waited is not this request's
                        response = null;
                        serviceError = null;
                        ioError = null;
                        // The lock is held from here until wait(), so the receive thread cannot
                        // deliver a reply before expectedMethod is set.
                        this.connection.send(message, 0, message.length);

                        // Wait for reply
                        this.expectedMethod = methodName;
                        // Waits up to 5 seconds. An interrupt just ends the wait early and is
                        // treated like a timeout.
                        try { this.lock.wait(5000); } catch (InterruptedException e) {}

                        // Clear the slots for the next request
                        try
                        {
                                // No reply and no error: timed out
                                if (response == null && ioError == null && serviceError == null)
                                {
                                        // If the connection closed during the wait, "Connection
                                        // closed" is reported instead of a timeout.
                                        this.checkConnected();
                                        this.ioError = new IOException("Receive timeout");
                                }
                                if (ioError != null)
                                        throw ioError;
                                if (serviceError != null)
                                        throw serviceError;

                                return response;
                        }
                        finally
                        {
                                response     = null;
                                serviceError = null;
                                ioError      = null;
                        }
                }
                catch (Throwable thrown)
                {
                        // Surfaces checked exceptions unchanged without a throws clause.
                        throw rethrow(thrown);
                }
        }


        /**
         *      Clears the expected method and wakes up waiting threads.
         */
        public final void wakeWaiters()
        {
                // The caller must hold lock, since notifyAll() needs the monitor.
                expectedMethod = null;
                lock.notifyAll();
        }


        /**
         * Runs until the connection field becomes null. One reply at a time is handed over through
         * the shared slots.
         */
        public void  run()
        {
                LocalMessageProtocolMessage recvMessage = null;

                while (this.connection != null)
                {
                        if (recvMessage == null)
                                recvMessage = this.connection.newMessage(null);

                        try
                        {
                                this.connection.receive(recvMessage);

                                BinaryElementReader message = new BinaryElementReader(recvMessage.getData(), 0, recvMessage.getLength());
                                   message.readElementOfType("event", 14);
                                String name = message.readNamedElement("name").getText();

                                // Messages with one of the method names go to the dispatcher thread
                                if (this.methodNames != null)
                                {
                                        boolean autoHandled = false;
                                        // Method names match case-insensitively.
                                        for (int i = 0; i < this.methodNames.length; i++)
                                        {
                                                if (this.methodNames[i].equalsIgnoreCase(name))
                                                {
                                                        autoHandled = true;
                                                        break;
                                                }
                                        }

                                        if (autoHandled)
                                        {
                                                // The dispatcher is replaced once its thread has
                                                // ended, for example after disconnect() stopped it.
                                                if (!this.dispatcher.isAlive())
                                                        (this.dispatcher = new MessageDispatcher(this)).start();
                                                this.dispatcher.enqueue(recvMessage);
                                                continue;
                                        }
                                }

                                // Hand the reply to a waiting request
                                synchronized (lock)
                                {
                                        // Only if a request is waiting
                                        if (expectedMethod != null)
                                        {
                                                // A reply for a different method becomes a
                                                // ClientException, which the catch below passes to
                                                // the waiting request.
                                                if (!expectedMethod.equalsIgnoreCase(name))
                                                        throw new ClientException("[ServiceConnection.run] Invalid method name '" + name + "', should have been '" + expectedMethod + "'");

                                                // Transfer value and wake up parked thread
                                                response = message;
                                                // The following wait() releases the monitor so the
                                                // woken request can take the response before the
                                                // next message is received.
                                                lock.notifyAll();
                                                // And wait for thread to retrieve the value
                                                if (this.connection != null)
                                                        try { lock.wait(5000); } catch (InterruptedException e) {}
                                        }
                                }
                        }
                        catch (ClientException clientError)
                        {
                                // Transfer clientException and wake up parked thread
                                synchronized (lock)
                                {
                                        // Errors are stored even when no request waits. The loop
                                        // still pauses up to 5 seconds before receiving again.
                                        serviceError = clientError;
                                        lock.notifyAll();
                                        try { lock.wait(5000); } catch (InterruptedException e) {}
                                }
                        }
                        catch (IOException e)
                        {
                                // Transfer IOException and wake up parked thread
                                synchronized (lock)
                                {
                                        ioError = e;
                                        lock.notifyAll();
                                        try { lock.wait(5000); } catch (InterruptedException e1) {}
                                }
                        }
                        catch (Exception e)
                        {
                                // Transfer IOException (replacement) and wake up parked thread
                                synchronized (lock)
                                {
                                        // Other exceptions keep only their text, wrapped as an
                                        // IOException.
                                        ioError = new IOException(e.toString());
                                        lock.notifyAll();
                                        try { lock.wait(5000); } catch (InterruptedException e1) {}
                                }
                        }
                }
        }


        /**
         * Empty by default; subclasses may override it.
         */
        protected void  onMessage(byte [] message)
        {
        }


        /**
         *      Throws the given exception without declaring it.
         */
        private static <T extends Throwable> RuntimeException  rethrow(Throwable thrown)
                throws T
        {
                // The cast is erased at runtime, so the throwable propagates as its own type. The
                // RuntimeException return type lets callers write "throw rethrow(x)".
                throw (T) thrown;
        }
}
