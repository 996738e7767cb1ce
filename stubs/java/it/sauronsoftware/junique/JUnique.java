// Stand-in for JUnique (it.sauronsoftware.junique.JUnique): a single-instance lock per id, with messages from later
// instances passed to the holder. The lock is a file lock in java.io.tmpdir/junique; the holder listens on a
// 127.0.0.1 socket whose port it writes beside the lock.
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class JUnique {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "junique");
    /** Locks held by this JVM, kept for its whole life. */
    private static final Map<String, FileLock> sLocks = new HashMap<>();

    private JUnique() {
    }

    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        FileLock lock;
        try {
            Files.createDirectories(DIR.toPath());
            File lockFile = file(id, ".lock");
            FileChannel channel = FileChannel.open(lockFile.toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                channel.close();
                throw new AlreadyLockedException(id);
            }
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            File portFile = file(id, ".port");
            Files.write(portFile.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
            lockFile.deleteOnExit();
            portFile.deleteOnExit();
            Thread listener = new Thread(() -> serve(server, handler), "JUnique " + id);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot take the lock " + id, e);
        }
        sLocks.put(id, lock);
    }

    /** Sends a message to the instance holding the lock id; returns its answer, or null if none holds it. */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(file(id, ".port").toPath()),
                    StandardCharsets.US_ASCII).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(message);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                return in.readBoolean() ? in.readUTF() : null;
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static void serve(ServerSocket server, MessageHandler handler) {
        while (true) {
            try (Socket socket = server.accept()) {
                String answer = handler.handle(new DataInputStream(socket.getInputStream()).readUTF());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeBoolean(answer != null);
                if (answer != null) {
                    out.writeUTF(answer);
                }
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a sender that went away, or a handler that failed: keep serving the others
            }
        }
    }

    private static File file(String id, String suffix) {
        return new File(DIR, id.replaceAll("[^A-Za-z0-9._-]", "_") + suffix);
    }
}
