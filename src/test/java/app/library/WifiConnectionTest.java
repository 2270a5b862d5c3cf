/*
 * Starts a one-shot socket server on an ephemeral loopback port and connects a WifiConnection to
 * it. The client writes a command, a number and a string, then the end marker, and reads the
 * reply. The server captures the exact request bytes and answers with a fixed 9-byte reply. The
 * request is then checked field by field.
 */
package app.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A request is the command id, the values, then the id again as end marker; what was written
 * reaches the host before the client waits for the answer.
 */
public class WifiConnectionTest {

    @Test
    public void requestIsFramedByTheCommandIdAndFlushedBeforeReading() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<byte[]> seen = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = server.accept()) {
                    // The 34 bytes are the command id (8), the long (8), the string length (8),
                    // "ab" (2) and the closing id (8). readFully blocks until all of them arrive.
                    // If the client waited for the reply without flushing, both sides would stall
                    // until the 5-second get timed out.
                    byte[] request = new byte[8 + 8 + 8 + 2 + 8];
                    new DataInputStream(peer.getInputStream()).readFully(request);
                    OutputStream out = peer.getOutputStream();
                    // The reply is an 8-byte number 1 followed by one byte of value 1, nine bytes
                    // in total.
                    out.write(NumberEncoder.encodeNumber(1));
                    out.write(1);
                    out.flush();
                    return request;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            WifiConnection connection = new WifiConnection(null, "127.0.0.1", server.getLocalPort(), 1024, false);
            connection.writeCommand(Command.ReceivePassword);
            connection.writeParam(0L);
            connection.writeParam("ab");
            connection.writeHeader(5, Command.ReceivePassword);
            // The reply's ninth byte, at index 8, is the single byte the server wrote after its
            // 8-byte number.
            byte[] reply = connection.readBytes(6, 9);
            connection.close();

            byte[] request = seen.get(5, TimeUnit.SECONDS);
            // Command.ReceivePassword travels as id 2, both at offset 0 and as the end marker at
            // offset 26.
            assertEquals(2L, (long) NumberEncoder.readLongAt(request, 0));
            assertEquals(0L, (long) NumberEncoder.readLongAt(request, 8));
            // A string parameter is its byte length as an 8-byte number, here 2 at offset 16,
            // followed by the raw UTF-8 bytes.
            assertEquals(2L, (long) NumberEncoder.readLongAt(request, 16));
            assertArrayEquals("ab".getBytes("UTF-8"), new byte[] {request[24], request[25]});
            assertEquals(2L, (long) NumberEncoder.readLongAt(request, 26));
            assertEquals(1, reply[8]);
        }
    }
}
