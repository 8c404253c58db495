package com.motorola.android.locationproxy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.LocationShim;

/**
 * The test's side of 'location_shim': serves the socket in a temporary folder, starts the service
 * as the program does, and exchanges frames with it while the main looper runs.
 */
class ShimPeer implements AutoCloseable {
    final Path mDir;
    final ServerSocketChannel mServer;
    final LocationProxyService mService;
    SocketChannel mChannel;
    private final BlockingQueue<String> mLines = new LinkedBlockingQueue<>();
    private final List<String> mPending = new ArrayList<>();

    ShimPeer() throws IOException {
        mDir = Files.createTempDirectory("shim");
        System.setProperty("android.socket.dir", mDir.toString());
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(mDir.resolve("location_shim")));
        mService = Robolectric.buildService(LocationProxyService.class).create().get();
        System.gc(); // what only Supl's weak registrants hold is gone from here on
        accept();
    }

    /** Waits for the service to connect, and reads what it sends from then on. */
    void accept() throws IOException {
        mServer.configureBlocking(false);
        long deadline = System.currentTimeMillis() + 15000;
        SocketChannel channel;
        while ((channel = mServer.accept()) == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("the service did not connect");
            }
            sleep(10);
        }
        channel.configureBlocking(true);
        mChannel = channel;
        final SocketChannel reading = channel;
        Thread reader = new Thread(() -> {
            try {
                for (;;) {
                    mLines.add(LocationShim.decode(LocationShim.readFrame(reading)));
                }
            } catch (IOException e) {
                mLines.add("EOF");
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String command) throws IOException {
        LocationShim.write(mChannel, LocationShim.encode(command));
    }

    void send(byte[] frame) throws IOException {
        LocationShim.write(mChannel, frame);
    }

    /** The next line from the service that starts with prefix; others are kept for later. */
    String await(String prefix) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : mPending) {
                if (line.startsWith(prefix)) {
                    mPending.remove(line);
                    return line;
                }
            }
            idle();
            String line = mLines.poll();
            if (line != null) {
                mPending.add(line);
            } else {
                sleep(10);
            }
        }
        throw new AssertionError("no " + prefix + " from the service; got " + mPending);
    }

    /** Runs what the main looper has been given, as Android's main thread would. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A server context with the test certificate for localhost, which the service trusts through
     * javax.net.ssl.trustStore (set in the build).
     */
    static SSLContext serverSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ShimPeer.class.getResourceAsStream("/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** STOP_SERVICE: the service is stopped and closes the socket. */
    @Override
    public void close() throws IOException {
        send("stop");
        await("EOF");
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        mChannel.close();
        mServer.close();
        Files.deleteIfExists(mDir.resolve("location_shim"));
        Files.deleteIfExists(mDir);
    }
}
