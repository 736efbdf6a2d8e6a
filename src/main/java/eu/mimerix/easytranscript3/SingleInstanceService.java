package eu.mimerix.easytranscript3;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps only one easytranscript instance running per user on this machine.
 *
 * <p>The existing instance listens on a TCP port bound to the loopback address only. The chosen
 * port and a random token are written to a per-user file in the given base directory; a file lock
 * ensures two concurrent starts never both believe they are the first instance.
 *
 * <p>When a second instance starts, it forwards its file arguments over that socket. A plain
 * <code>FOCUS</code> command is sent when it was started without file arguments. The connecting
 * instance must present the matching token first, otherwise the connection is rejected.
 *
 * <p>File paths received before the handlers are registered are queued and
 * delivered by {@link #setHandlers(Consumer, Runnable)}; focus requests received before then are
 * remembered and performed then.
 *
 * <p>Failure to coordinate is never fatal: on any I/O problem the service degrades to standalone
 * mode (an extra instance) rather than preventing easytranscript from starting.
 */
@Slf4j
public final class SingleInstanceService {
    static final String FOCUS_COMMAND = "FOCUS";
    private static final int CONNECT_TIMEOUT_MS = 600;
    private static final String ACK = "OK";

    private final Path lockFile;
    private final Path portFile;

    private ServerSocket serverSocket;
    private String token;

    public enum AcquireResult {
        /** We are the (first) running instance. */
        PRIMARY,
        /** An instance is already running; the file arguments have been forwarded to it. */
        SECONDARY
    }

    private final Object lock = new Object();

    private final Deque<Path> pendingPaths = new ArrayDeque<>();

    private boolean focusPending;

    private Consumer<Path> fileHandler;

    private Runnable focusHandler;

    /**
     * @param baseDir the directory used for the lock and port files.
     */
    public SingleInstanceService(Path baseDir) {
        // Characters outside [a-zA-Z0-9._-] become "_", so "j doe" gives "easytranscript3-j_doe";
        // different names can collide after sanitizing.
        String scope = "easytranscript3-" + sanitize(System.getProperty("user.name", "user"));
        lockFile = baseDir.resolve(scope + ".lock");
        portFile = baseDir.resolve(scope + ".instance");
    }

    private static String sanitize(String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Determine whether this process is the first instance, forwarding {@code fileArgs} to the running
     * instance otherwise. Blocks briefly.
     *
     * @param fileArgs the file paths passed on the command line
     * @return whether we are the primary instance or a forwarded secondary
     */
    public AcquireResult acquire(List<String> fileArgs) {
        try {
            if (lockFile.getParent() != null) {
                Files.createDirectories(lockFile.getParent());
            }
        } catch (IOException e) {
            log.warn("Could not prepare single-instance directory; running standalone.", e);
            return AcquireResult.PRIMARY;
        }

        // The exclusive lock is held while checking for a running instance and while publishing
        // our own port, so two starts cannot both become primary. It is released once this block
        // ends.
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock ignored = channel.lock()) {
            if (forwardToRunningInstance(fileArgs)) {
                return AcquireResult.SECONDARY;
            }
            becomePrimary();
            return AcquireResult.PRIMARY;
        } catch (IOException | RuntimeException e) {
            log.warn("Single-instance coordination failed; continuing as a standalone instance.", e);
            return AcquireResult.PRIMARY;
        }
    }

    private boolean forwardToRunningInstance(List<String> fileArgs) {
        // One-element array used as an out-parameter for the port.
        int[] port = new int[1];
        String existingToken = readPortFile(port);
        if (existingToken == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // Timeouts keep startup blocked at most briefly when the recorded port is stale or the
            // process hangs.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port[0]), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            out.write(existingToken);
            // The token must be the first line; the primary drops the connection otherwise.
            out.newLine();

            List<String> paths = absolutePaths(fileArgs);
            if (paths.isEmpty()) {
                out.write(FOCUS_COMMAND);
                out.newLine();
            } else {
                for (String path : paths) {
                    out.write(path);
                    out.newLine();
                }
            }
            out.flush();
            // Half-closing signals end of input, which ends the primary's read loop so it can
            // reply.
            socket.shutdownOutput();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Success requires the exact ACK line; anything else makes this process primary.
            return ACK.equals(in.readLine());
        } catch (IOException e) {
            // No reachable running instance behind the recorded port (e.g. stale file): become primary.
            log.debug("No running instance reachable on the recorded port; becoming primary.", e);
            return false;
        }
    }

    private void becomePrimary() throws IOException {
        serverSocket = new ServerSocket();
        // Port 0 lets the OS choose a free port, and the loopback address keeps it unreachable
        // from other hosts.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        token = UUID.randomUUID().toString();
        // The port file is written while the lock is still held, so a later start sees it only
        // once it is complete.
        writePortFile(serverSocket.getLocalPort(), token);

        Thread listener = new Thread(this::acceptLoop, "single-instance-listener");
        // Daemon thread, so it never keeps the JVM alive.
        listener.setDaemon(true);
        listener.start();

        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "single-instance-shutdown"));
        log.info("Primary instance listening for forwarded files on loopback port {}.", serverSocket.getLocalPort());
    }

    private void acceptLoop() {
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                handleConnection(serverSocket.accept());
            } catch (IOException e) {
                // shutdown closes the socket, which makes accept throw; in that case the loop ends
                // quietly.
                if (serverSocket.isClosed()) {
                    return;
                }
                log.debug("Single-instance accept failed.", e);
            }
        }
    }

    private void handleConnection(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)); BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            // Limits how long a silent client can block the single listener thread.
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            String receivedToken = in.readLine();
            if (!token.equals(receivedToken)) {
                log.warn("Rejected single-instance connection with an invalid handshake token.");
                return;
            }
            List<String> commands = new ArrayList<>();
            // Blank lines are skipped; reading stops when the client half-closes.
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    commands.add(line);
                }
            }
            // The ACK is sent before dispatch, so the secondary can exit without waiting for the
            // handlers.
            out.write(ACK);
            out.newLine();
            out.flush();
            dispatch(commands);
        } catch (IOException e) {
            log.debug("Failed to handle a single-instance connection.", e);
        }
    }

    private void dispatch(List<String> commands) {
        for (String command : commands) {
            if (FOCUS_COMMAND.equals(command)) {
                requestFocus();
                continue;
            }
            // Every line other than FOCUS is taken as a file path.
            onFile(Path.of(command));
        }
    }

    // Runs on the accept-loop thread, or on the macOS open-file handler's thread once the program
    // has started; queues the path until a handler is registered.
    void onFile(Path path) {
        synchronized (lock) {
            if (fileHandler != null) {
                // Handlers run on the listener thread while the lock is held, so a slow handler
                // delays registration and other requests.
                fileHandler.accept(path);
            } else {
                pendingPaths.add(path);
            }
        }
    }

    private void requestFocus() {
        synchronized (lock) {
            if (focusHandler != null) {
                focusHandler.run();
            } else {
                focusPending = true;
            }
        }
    }

    /**
     * Registers the callbacks invoked once the application can act on the request, and flushes any
     * requests received earlier (in their original order).
     *
     * @param onFile  called for each forwarded file path
     * @param onFocus called when a forwarded instance asks for focus
     */
    public void setHandlers(Consumer<Path> onFile, Runnable onFocus) {
        synchronized (lock) {
            fileHandler = onFile;
            focusHandler = onFocus;
            // Pending paths are delivered before the pending focus request. FIFO order is kept for
            // paths, but their order relative to focus is not.
            while (!pendingPaths.isEmpty()) {
                onFile.accept(pendingPaths.poll());
            }
            if (focusPending) {
                focusPending = false;
                onFocus.run();
            }
        }
    }

    /**
     * Releases the listening socket and removes the port file. Safe to call more than once.
     */
    public void shutdown() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            log.debug("Could not close single-instance socket.", e);
        }
        try {
            // Only the port file is removed; the lock file stays, which is harmless because only
            // its lock matters.
            Files.deleteIfExists(portFile);
        } catch (IOException e) {
            log.debug("Could not delete single-instance port file.", e);
        }
    }

    private List<String> absolutePaths(List<String> fileArgs) {
        List<String> paths = new ArrayList<>();
        for (String arg : fileArgs) {
            if (arg == null || arg.isBlank()) {
                continue;
            }
            // Made absolute against this process's working directory, because the primary may have
            // a different one.
            paths.add(Path.of(arg).toAbsolutePath().normalize().toString());
        }
        return paths;
    }

    private String readPortFile(int[] portOut) {
        if (!Files.isReadable(portFile)) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(portFile, StandardCharsets.UTF_8);
            // The expected layout is the port on line one and the token on line two; anything
            // shorter is treated as having no running instance.
            if (lines.size() < 2) {
                return null;
            }
            // A non-numeric port throws NumberFormatException, which is caught below and treated
            // as having no running instance.
            portOut[0] = Integer.parseInt(lines.get(0).trim());
            String fileToken = lines.get(1).trim();
            return fileToken.isEmpty() ? null : fileToken;
        } catch (IOException | RuntimeException e) {
            log.debug("Could not read single-instance port file.", e);
            return null;
        }
    }

    private void writePortFile(int port, String fileToken) throws IOException {
        Files.writeString(portFile, port + System.lineSeparator() + fileToken + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }
}
