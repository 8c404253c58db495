/*
 * Stand-in for the phone's location process, the device side of the 'location_shim' socket.
 * Run as: java stubs/LocationShim.java DIR
 * It binds DIR/location_shim, accepts the service's connection, sends one SUPL frame for each
 * command read from standard input and prints each frame that the service sends back.
 * Commands: open HOST PORT | send TEXT | tls FQDN | close | post URL FILE USER_AGENT | stop
 */
package stubs;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LocationShim {
    static final int CONN_ID = 1;
    private static byte sTransactionId = 0;

    public static void main(String[] args) throws Exception {
        Path path = Path.of(args[0], "location_shim");
        Files.deleteIfExists(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            System.out.println("listening on " + path);
            SocketChannel channel = server.accept();
            System.out.println("service connected");
            Thread reader = new Thread(() -> {
                try {
                    for (;;) {
                        System.out.println(decode(readFrame(channel)));
                    }
                } catch (IOException e) {
                    System.out.println("service disconnected");
                }
            });
            reader.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && reader.isAlive(); ) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    write(channel, encode(line));
                } catch (IllegalArgumentException e) {
                    System.out.println("? " + e.getMessage());
                }
                if (line.trim().equals("stop")) {
                    break;
                }
            }
            reader.join(5000);
            channel.close();
        } finally {
            Files.deleteIfExists(path);
        }
    }

    /** The frame that Supl reads for one command line. */
    public static byte[] encode(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] argv = rest.split("\\s+");
        ByteBuffer payload = ByteBuffer.allocate(65000);
        switch (words[0]) {
            case "open": {
                if (argv.length != 2) {
                    throw new IllegalArgumentException("open HOST PORT");
                }
                byte[] host = argv[0].getBytes(StandardCharsets.UTF_8);
                boolean ipv4 = argv[0].matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
                int address = 0;
                if (ipv4) {
                    for (String part : argv[0].split("\\.")) {
                        address = (address << 8) | Integer.parseInt(part);
                    }
                }
                payload.putInt(CONN_ID).putInt(address).putShort((short) Integer.parseInt(argv[1]));
                payload.putInt(ipv4 ? 0 : 1); // address type: 0 IPv4, else a host name
                payload.put((byte) (ipv4 ? 0 : host.length));
                if (!ipv4) {
                    payload.put(host);
                }
                return frame(9, ++sTransactionId, payload);
            }
            case "send": {
                byte[] data = rest.getBytes(StandardCharsets.UTF_8);
                return frame(11, ++sTransactionId, payload.putInt(CONN_ID).putInt(data.length).put(data));
            }
            case "close":
                return frame(14, ++sTransactionId, payload.putInt(CONN_ID));
            case "tls":
                payload.putInt(CONN_ID);
                putCounted(payload, rest);
                return frame(30, ++sTransactionId, payload);
            case "post":
                if (argv.length != 3) {
                    throw new IllegalArgumentException("post URL FILE USER_AGENT");
                }
                for (String field : argv) {
                    putCounted(payload, field);
                }
                return frame(33, ++sTransactionId, payload);
            case "stop":
                return frame(36, ++sTransactionId, payload);
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    /** A length byte that counts one trailing byte, the text, and that trailing 0. */
    private static void putCounted(ByteBuffer payload, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        payload.put((byte) (bytes.length + 1)).put(bytes).put((byte) 0);
    }

    /** 0x50, the whole frame's length, sub-command, session id, transaction id, payload, 0xCF 0xB0. */
    public static byte[] frame(int subCommand, int transactionId, ByteBuffer payload) {
        payload.flip();
        ByteBuffer frame = ByteBuffer.allocate(payload.remaining() + 8);
        frame.put((byte) 0x50).putShort((short) frame.capacity());
        frame.put((byte) subCommand).put((byte) 1).put((byte) transactionId);
        frame.put(payload).put((byte) 0xCF).put((byte) 0xB0);
        return frame.array();
    }

    public static byte[] readFrame(ByteChannel channel) throws IOException {
        ByteBuffer header = readFully(channel, ByteBuffer.allocate(3));
        ByteBuffer frame = ByteBuffer.allocate(header.getShort(1) & 0xffff);
        frame.put(header.array());
        return readFully(channel, frame).array();
    }

    private static ByteBuffer readFully(ByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
        return buffer;
    }

    public static void write(ByteChannel channel, byte[] frame) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /** One line for a frame from the service. */
    public static String decode(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame, 6, frame.length - 8);
        switch (frame[3]) {
            case 10:
                return "OPEN_SOCK_RES conn=" + in.getInt() + " status=" + in.getInt();
            case 12:
                return "SOCK_DATA_RES conn=" + in.getInt() + " status=" + in.getInt();
            case 13: {
                int conn = in.getInt();
                byte[] data = new byte[in.getInt()];
                in.get(data);
                return "SOCK_DATA_IND conn=" + conn + " status=" + in.getInt() + " data="
                        + new String(data, StandardCharsets.UTF_8);
            }
            case 15:
                return "CLOSE_SOCK_RES conn=" + in.getInt() + " status=" + in.getInt();
            case 31:
                return "TLS_RES conn=" + in.getInt() + " status=" + in.get();
            case 34:
                return "HTTP_POST_RES status=" + in.get();
            default:
                return "frame " + frame[3];
        }
    }
}
