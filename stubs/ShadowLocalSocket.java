/*
 * Stand-in for Android's local socket (android.net.LocalSocket) under Robolectric: connects a
 * Unix-domain socket at DIR/NAME, where DIR is the system property android.socket.dir (default
 * /dev/socket, where Android keeps its reserved sockets) and NAME is the address's name.
 */
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel mChannel;
    private Selector mReadable;
    private Selector mWritable;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Path path = Path.of(System.getProperty("android.socket.dir", "/dev/socket"), endpoint.getName());
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
            channel.configureBlocking(false);
            mReadable = Selector.open();
            channel.register(mReadable, SelectionKey.OP_READ);
            mWritable = Selector.open();
            channel.register(mWritable, SelectionKey.OP_WRITE);
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        mChannel = channel;
    }

    // The channel is non-blocking and a thread waits for it in a selector, which an interrupt
    // only wakes: as on Android, an interrupted thread still reads and writes, and the socket
    // stays open. A blocking channel would close when a thread in its read or write is interrupted.
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                return len == 0 ? 0 : transfer(mReadable, () -> mChannel.read(buffer));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                synchronized (ShadowLocalSocket.this) { // one frame at a time
                    while (buffer.hasRemaining()) {
                        transfer(mWritable, () -> mChannel.write(buffer));
                    }
                }
            }
        };
    }

    /** Repeats a read or write until it moves bytes or ends, waiting in selector in between. */
    private static int transfer(Selector selector, Transfer operation) throws IOException {
        boolean interrupted = false;
        try {
            int n;
            while ((n = operation.run()) == 0) {
                interrupted |= Thread.interrupted();
                selector.select();
                selector.selectedKeys().clear();
            }
            return n;
        } catch (ClosedSelectorException e) {
            throw new AsynchronousCloseException();
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private interface Transfer {
        int run() throws IOException;
    }

    // Closing the selectors wakes a thread that waits in one, and frees the socket for the peer's
    // end of stream.
    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
            mReadable.close();
            mWritable.close();
        }
    }
}
