/*
 * A request is built with writeCommand, then writeParam or sendBytes for each value, then
 * writeHeader, which flushes; answers come back through readInto, readBytes or writeBytes, each of
 * which flushes first. The socket, its input stream and the buffered output are the shared state,
 * live as long as the object, and are all ended by close.
 */
package app.library;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * One TCP connection to a desktop host; the device is the client. A request is streamed, not
 * length-framed: writeCommand sends the command id, writeParam/sendBytes the values, and
 * writeHeader ends the request by sending the command id again. Ids are the Command ordinals and
 * every number is 8 bytes little-endian (NumberEncoder). Writes are buffered and flushed before
 * any read, because the host answers in the middle of some requests (password, uploads).
 * The int "step" arguments only say where a read ended early.
 */
public class WifiConnection {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int LONG_READ_TIMEOUT_MS = 60000;
    private static final int OUTPUT_BUFFER_SIZE = 8192;

    private final Socket socket;
    private final DataInputStream input;
    private final OutputStream output;

    public WifiConnection(Context context, String host, int port, int bufferSize, boolean longTimeout) throws IOException {
        // If any setup step fails, the socket is closed before the exception is rethrown, so a
        // half-built connection is not left open.
        socket = new Socket();
        try {
            // the size hints at how much the host will send back (file data for SendFile)
            socket.setReceiveBufferSize(bufferSize);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // Reads wait 60 s with longTimeout, otherwise 30 s, before throwing
            // SocketTimeoutException.
            socket.setSoTimeout(longTimeout ? LONG_READ_TIMEOUT_MS : READ_TIMEOUT_MS);
            // Nagle's algorithm is off, so the small requests flushed by writeHeader go out at
            // once.
            socket.setTcpNoDelay(true);
            input = new DataInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream(), OUTPUT_BUFFER_SIZE);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public boolean isOpen() {
        // isConnected stays true after close, so the closed test is what reports a finished
        // connection.
        return socket.isConnected() && !socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    public void writeCommand(Command command) throws IOException {
        // The ordinal is widened to a 64-bit number, e.g. ordinal 3 goes out as 03 followed by
        // seven zero bytes.
        output.write(NumberEncoder.encodeNumber(command.ordinal()));
    }

    /**
     * Encodes with PayloadEncoder.encodeValue. An empty list goes out as a list of no entries;
     * any other value that has no encoding throws NullPointerException.
     */
    public void writeParam(Object value) throws IOException {
        byte[] data = PayloadEncoder.encodeValue(value);
        // A list whose encoding comes back null is replaced by the count 0, which is an empty list
        // on the wire.
        if (data == null && value instanceof List) {
            data = NumberEncoder.encodeNumber(0);
        }
        output.write(data);
    }

    /** Ends the request: the command id again, then everything buffered goes out. */
    public void writeHeader(int step, Command command) throws IOException {
        writeCommand(command);
        output.flush();
    }

    public void sendBytes(byte[] buffer, int count) throws IOException {
        // Only buffered; nothing reaches the host until the next flush.
        output.write(buffer, 0, count);
    }

    /** Reads exactly buffer.length bytes. */
    public void readInto(int step, byte[] buffer) throws IOException {
        writeBytes(step, buffer, buffer.length);
    }

    public byte[] readBytes(int step, int count) throws IOException {
        // A count of 0 returns an empty array without waiting on the socket.
        byte[] buffer = new byte[count];
        writeBytes(step, buffer, count);
        return buffer;
    }

    /** Despite the name, reads exactly count bytes from the host into buffer. */
    public void writeBytes(int step, byte[] buffer, int count) throws IOException {
        // Flushing first ensures the host has the whole request before this side waits for its
        // answer.
        output.flush();
        try {
            input.readFully(buffer, 0, count);
        } catch (EOFException e) {
            // End of stream is rethrown with the step so the message shows where the host hung up;
            // other IOExceptions, timeouts included, pass through unchanged.
            throw new EOFException("Connection closed by host at step " + step);
        }
    }
}
