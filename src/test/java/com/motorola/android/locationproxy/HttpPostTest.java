/*
 * Runs a loopback HTTPS server, set up with ShimPeer's server SSL context, and checks that a
 * "post" command sent through ShimPeer uploads a file gzip-compressed, with the given user agent
 * and URL path, then reports the outcome in an HTTP_POST_RES line. The handler records the
 * User-Agent header, the request path and the decompressed body in volatile fields, because it
 * runs on a server thread while the test reads them afterwards. It answers with whatever status
 * mAnswer holds. Each test gets a fresh server and temporary file, created before it and removed
 * after it.
 */
package com.motorola.android.locationproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTest {
    private HttpsServer mServer;
    /**
     * Status the server answers with: 200 unless a test changes it before posting.
     */
    private volatile int mAnswer = 200;
    private volatile byte[] mBody;
    private volatile String mUserAgent;
    private volatile String mPath;
    private File mFile;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back in post(); a backlog of 0 selects the
        // system default.
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ShimPeer.serverSslContext()));
        mServer.createContext("/", exchange -> {
            mUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            mPath = exchange.getRequestURI().getPath();
            mBody = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
            // A response length of -1 means the answer carries no body.
            exchange.sendResponseHeaders(mAnswer, -1);
            exchange.close();
        });
        mServer.start();
        mFile = File.createTempFile("gps", ".txt");
        Files.write(mFile.toPath(), "raw gps data".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        mFile.delete();
    }

    private String post(String urlPath, String path) throws Exception {
        try (ShimPeer shim = new ShimPeer()) {
            shim.send("post https://localhost:" + mServer.getAddress().getPort() + urlPath + " " + path
                    + " agent/1.0");
            return shim.await("HTTP_POST_RES");
        }
    }

    @Test
    public void postsTheGzippedFile() throws Exception {
        // Status 0 means success, and the decompressed body must equal the file's bytes exactly.
        assertEquals("HTTP_POST_RES status=0", post("", mFile.getPath()));
        assertArrayEquals(Files.readAllBytes(mFile.toPath()), mBody);
        assertEquals("agent/1.0", mUserAgent);
        // a path after the port
        assertEquals("HTTP_POST_RES status=0", post("/upload", mFile.getPath()));
        assertEquals("/upload", mPath);
    }

    @Test
    public void missingFileOrAnotherAnswerThan200Fails() throws Exception {
        // A nonexistent file gives status 1, and so does a 202 answer, so any answer other than
        // 200 counts as failure.
        assertEquals("HTTP_POST_RES status=1", post("", mFile.getPath() + ".missing"));
        mAnswer = 202;
        assertEquals("HTTP_POST_RES status=1", post("", mFile.getPath()));
    }
}
