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
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel mChannel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Path path = Path.of(System.getProperty("android.socket.dir", "/dev/socket"), endpoint.getName());
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        mChannel = channel;
    }

    // The channel's own read and write: a read blocked in one thread holds up no write. As on
    // Android, an interrupted thread still reads and writes, and the socket stays open.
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
                boolean interrupted = Thread.interrupted();
                try {
                    return mChannel.read(ByteBuffer.wrap(b, off, len));
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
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
                boolean interrupted = Thread.interrupted();
                try {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) {
                        mChannel.write(buffer);
                    }
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
