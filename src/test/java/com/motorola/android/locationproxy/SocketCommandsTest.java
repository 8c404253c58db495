/*
 * Checks the open, send, tls and close commands sent through ShimPeer against a one-connection
 * echo server on the loopback. serveEcho runs the server on a daemon thread. It queues each chunk
 * it reads, then "EOF" (or "EOF" plus the exception) when the connection ends. received() takes
 * from that queue, so a test can check both what reached the server and the reply lines the shim
 * reports. Replies carry conn=1 and a status, 0 meaning success. Data pushed back by the server
 * arrives as SOCK_DATA_IND with conn=0.
 */
package com.motorola.android.locationproxy;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketCommandsTest {
    /**
     * Hands strings from the server thread to the test thread.
     */
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();

    /** Serves one connection: each read is recorded and answered with "echo:" and the bytes. */
    private int serveEcho(ServerSocket server) {
        Thread thread = new Thread(() -> {
            // Both the listening and the accepted socket close when the block ends, so only one
            // connection is ever served.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                // Each read becomes one queued string, so expecting "hello" relies on the whole
                // send arriving in one read. A read of -1 at end of stream ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
                    mReceived.add(text);
                    socket.getOutputStream().write(("echo:" + text).getBytes(StandardCharsets.UTF_8));
                }
                mReceived.add("EOF");
            } catch (Exception e) {
                // Failures, such as a broken handshake, are queued too, so received() returns
                // instead of waiting out its timeout.
                mReceived.add("EOF " + e);
            }
        });
        // A daemon thread left blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The socket is already bound, so the port is valid before accept runs.
        return server.getLocalPort();
    }

    private String received() throws InterruptedException {
        // Returns null after 20 seconds with nothing queued, which then fails the comparison.
        return mReceived.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void openSendReceiveAndClose() throws Exception {
        // Port 0 picks a free port, with a backlog of 1, listening only on the loopback.
        int port = serveEcho(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        try (ShimPeer shim = new ShimPeer()) {
            shim.send("open 127.0.0.1 " + port);
            assertEquals("OPEN_SOCK_RES conn=1 status=0", shim.await("OPEN_SOCK_RES"));
            shim.send("send hello");
            assertEquals("SOCK_DATA_RES conn=1 status=0", shim.await("SOCK_DATA_RES"));
            // The server received exactly the sent bytes, and its echo comes back as
            // SOCK_DATA_IND.
            assertEquals("hello", received());
            assertEquals("SOCK_DATA_IND conn=0 status=0 data=echo:hello", shim.await("SOCK_DATA_IND"));
            shim.send("close");
            assertEquals("CLOSE_SOCK_RES conn=1 status=0", shim.await("CLOSE_SOCK_RES"));
            // Closing gives the server end of stream, ending its read loop.
            assertEquals("EOF", received());
        }
    }

    @Test
    public void tlsUpgradeCarriesDataBothWays() throws Exception {
        // This server speaks TLS from its first byte. The plain open still succeeds, but data
        // flows only once the tls command completes the handshake.
        int port = serveEcho(ShimPeer.serverSslContext().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        try (ShimPeer shim = new ShimPeer()) {
            // Opening by the name localhost lets the later tls command match the certificate's
            // name.
            shim.send("open localhost " + port);
            assertEquals("OPEN_SOCK_RES conn=1 status=0", shim.await("OPEN_SOCK_RES"));
            shim.send("tls localhost");
            assertEquals("TLS_RES conn=1 status=0", shim.await("TLS_RES"));
            shim.send("send secret");
            assertEquals("SOCK_DATA_RES conn=1 status=0", shim.await("SOCK_DATA_RES"));
            assertEquals("secret", received());
            assertEquals("SOCK_DATA_IND conn=0 status=0 data=echo:secret", shim.await("SOCK_DATA_IND"));
            // a second upgrade fails and tears the connection down
            shim.send("tls localhost");
            assertEquals("TLS_RES conn=1 status=1", shim.await("TLS_RES"));
        }
    }

    @Test
    public void failuresAnswerWithErrors() throws Exception {
        int port = serveEcho(ShimPeer.serverSslContext().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        try (ShimPeer shim = new ShimPeer()) {
            // A name under .invalid never resolves, so the open fails with status -1.
            shim.send("open no.such.host.invalid " + port);
            assertEquals("OPEN_SOCK_RES conn=1 status=-1", shim.await("OPEN_SOCK_RES"));
            shim.send("open 127.0.0.1 " + port);
            assertEquals("OPEN_SOCK_RES conn=1 status=0", shim.await("OPEN_SOCK_RES"));
            // the certificate names localhost and 127.0.0.1 only
            shim.send("tls example.com");
            // A name mismatch gives status 2, unlike the status 1 of a repeated upgrade. The
            // failed upgrade leaves no connection, so the next send answers -1.
            assertEquals("TLS_RES conn=1 status=2", shim.await("TLS_RES"));
            shim.send("send late");
            assertEquals("SOCK_DATA_RES conn=1 status=-1", shim.await("SOCK_DATA_RES"));
        }
    }
}
