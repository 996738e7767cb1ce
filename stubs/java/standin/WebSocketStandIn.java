/*
 * The websocket side of the stand-in servers: a small RFC 6455 server on 127.0.0.1 (opening handshake, masked
 * client frames, text, ping and close) that hands each text message to the server's answer and keeps, for each
 * client, the addresses it subscribed to.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts loopback connections on a daemon thread and gives each client its own daemon thread,
 * which performs the opening handshake, calls opened, and then reads frames until a close frame or
 * an I/O error, passing each complete text message to answer. Replies, pings and pushes all go
 * through the synchronized sendFrame, so frames written from different threads do not interleave
 * on one socket. Push reaches only clients whose addresses set holds the address, and a client is
 * removed from mClients when its thread ends or a send fails.
 */
public abstract class WebSocketStandIn implements Closeable {
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket mServerSocket;
    protected final Thread mAcceptor;
    protected final List<Client> mClients = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free port); name names its threads. */
    protected WebSocketStandIn(int port, String name) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mAcceptor = new Thread(this::acceptClients, name + "-" + mServerSocket.getLocalPort());
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        for (Client client : mClients) {
            client.socket.close();
        }
    }

    /** A client finished its opening handshake (its request's path is client.path). */
    protected void opened(Client client) {
    }

    /** A text message from the client; replies go back with client.send. */
    protected abstract void answer(Client client, String text);

    /** Sends the message to the clients subscribed to the address. */
    protected void push(String address, String message) {
        for (Client client : mClients) {
            if (client.addresses.contains(address)) {
                client.send(message);
            }
        }
    }

    private void acceptClients() {
        while (!mServerSocket.isClosed()) {
            try {
                Client client = new Client(mServerSocket.accept());
                mClients.add(client);
                Thread thread = new Thread(client, mAcceptor.getName() + "-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    protected final class Client implements Runnable {
        final Socket socket;
        final Set<String> addresses = ConcurrentHashMap.newKeySet();
        /** The contracts whose events it subscribed to (EthFamilyServer). */
        final Set<String> contracts = ConcurrentHashMap.newKeySet();
        /** The path and query of its opening request. */
        String path;
        private OutputStream mOut;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                mOut = socket.getOutputStream();
                if (!handshake(in)) {
                    return;
                }
                opened(this);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while (true) {
                    int first = in.readUnsignedByte();
                    int second = in.readUnsignedByte();
                    long length = second & 0x7f;
                    if (length == 126) {
                        length = in.readUnsignedShort();
                    } else if (length == 127) {
                        length = in.readLong();
                    }
                    byte[] mask = new byte[4];
                    // Unlike RFC 6455, which has the server close the connection when a client
                    // frame arrives unmasked, this stub accepts such a frame and reads its payload
                    // with the all-zero mask left unchanged.
                    if ((second & 0x80) != 0) {
                        in.readFully(mask);
                    }
                    byte[] payload = new byte[Math.toIntExact(length)];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    int opcode = first & 0x0f;
                    if (opcode == 8) {
                        sendFrame(8, payload);
                        return;
                    } else if (opcode == 9) {
                        sendFrame(10, payload);
                    } else if (opcode == 0 || opcode == 1) {
                        message.write(payload);
                        if ((first & 0x80) != 0) {
                            answer(this, message.toString(StandardCharsets.UTF_8));
                            message.reset();
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                mClients.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        /** RFC 6455 opening handshake; false (after a 400) if the request is no websocket upgrade. */
        private boolean handshake(DataInputStream in) throws IOException {
            String key = null;
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return false;
                }
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String header = line.toString(StandardCharsets.US_ASCII).trim();
                line.reset();
                if (header.isEmpty()) {
                    break;
                }
                if (path == null) {
                    String[] request = header.split(" ");
                    path = request.length > 1 ? request[1] : "";
                }
                if (header.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            if (key == null) {
                mOut.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return false;
            }
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            mOut.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            mOut.flush();
            return true;
        }

        /** A text frame; a client that cannot take it is dropped. */
        void send(String text) {
            try {
                sendFrame(1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                mClients.remove(this);
            }
        }

        private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            } else {
                frame.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    frame.write((int) ((long) payload.length >> shift));
                }
            }
            frame.write(payload);
            mOut.write(frame.toByteArray());
            mOut.flush();
        }
    }
}
