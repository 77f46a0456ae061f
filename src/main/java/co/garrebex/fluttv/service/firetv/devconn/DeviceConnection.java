/*
 * Runs one ADB shell session over TCP. startConnect starts a daemon thread that gets the key pair
 * from the listener, connects the socket, does the ADB handshake and opens shell:. It then starts
 * a second daemon thread that writes queued commands while the first reads output and hands each
 * chunk to the listener. Before the shell opens, the listener hears at most a connection failure.
 * After notifyConnectionEstablished it hears at most one of notifyStreamClosed or
 * notifyStreamFailed, and close() from any thread leads to the former. closed never resets, so a
 * connection object serves one session.
 */
package co.garrebex.fluttv.service.firetv.devconn;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An ADB shell on host:port over TCP. startConnect() connects on a thread of its own and reports
 * to the listener; commands queued before the shell is open are written once it is. Equality is
 * identity, so a connection can be used as a map key.
 */
public class DeviceConnection implements Closeable {
    /**
     * Bounds only the TCP connect; no timeout is set here for the ADB handshake or for reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final DeviceConnectionListener listener;
    private final String host;
    private final int port;
    /**
     * Unbounded; commands queued while connecting wait here and are written in order once the
     * shell opens, and close() clears it.
     */
    private final LinkedBlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Ensures at most one end notice when the reader and the writer both fail.
     */
    private final AtomicBoolean ended = new AtomicBoolean(false);
    /**
     * Set only by closeQuietly, from any thread; each thread checks it to tell a requested close
     * from a failure.
     */
    private volatile boolean closed;
    /**
     * These are set on the connect thread and read by closeQuietly on whatever thread calls it,
     * hence volatile.
     */
    private volatile Socket socket;
    private volatile AdbConnection connection;
    private volatile AdbStream shellStream;
    private volatile Thread writerThread;

    public DeviceConnection(DeviceConnectionListener listener, String host, int port) {
        this.listener = listener;
        this.host = host;
        this.port = port;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Queues a command line for the shell. Nothing is added to it: the caller ends it with "\n".
     */
    public void queueCommand(String command) {
        // Commands queued after close are dropped without error; the text is sent as UTF-8 bytes.
        if (!closed) {
            commandQueue.add(command.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void startConnect() {
        Thread thread = new Thread(this::run, "DeviceConnection " + host + ":" + port);
        // Daemon, so a connection that is never closed does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        AdbStream stream;
        try {
            // A null key pair is turned into an IOException, so the listener hears it as an
            // ordinary connect failure.
            AdbCrypto crypto = listener.loadAdbCrypto(this);
            if (crypto == null) {
                throw new IOException("No ADB key pair");
            }
            Socket s = new Socket();
            // Published before connecting, so a close() during the blocking connect can close the
            // socket and end it.
            socket = s;
            // A close() that ran before socket was published could not close it, so the flag is
            // checked here; later closes reach the socket directly.
            if (closed) {
                return;
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            connection = AdbConnection.create(s, crypto);
            connection.connect();
            stream = connection.open("shell:");
            shellStream = stream;
        } catch (Exception e) {
            // A failure caused by close() is not reported; otherwise everything opened so far is
            // closed before the listener hears of it.
            if (!closed) {
                closeQuietly();
                listener.notifyConnectionFailed(this, e);
            }
            return;
        }
        // A close() that landed while the shell was opening may not have seen shellStream yet;
        // closing again here catches it, and nothing is reported.
        if (closed) {
            closeQuietly();
            return;
        }

        Thread writer = new Thread(this::writeCommands, "DeviceConnection writer " + host);
        writer.setDaemon(true);
        // Published before start so close() can interrupt the writer blocked in take(); a close
        // just before this line is caught by the writer's own closed check.
        writerThread = writer;
        writer.start();

        // The same thread goes on to read, so a callback that blocks also holds up all reading.
        listener.notifyConnectionEstablished(this);

        try {
            while (true) {
                // Blocks until the shell sends data; null or empty chunks are skipped, and the
                // loop ends only by an exception.
                byte[] data = stream.read();
                if (data != null && data.length > 0) {
                    listener.receivedData(this, data, 0, data.length);
                }
            }
        } catch (Exception e) {
            // An exception after close() or on a stream that reports itself closed counts as a
            // close; any other exception counts as a failure.
            if (closed || stream.isClosed()) {
                streamClosed();
            } else {
                streamFailed(e);
            }
        }
    }

    private void writeCommands() {
        try {
            while (!closed) {
                // take() blocks while the queue is empty; the interrupt from close() ends the
                // writer without a report.
                byte[] command = commandQueue.take();
                shellStream.write(command);
            }
        } catch (InterruptedException e) {
            // close() stops the writer.
        } catch (Exception e) {
            // A write error caused by close() is not reported.
            if (!closed) {
                streamFailed(e);
            }
        }
    }

    private void streamClosed() {
        closeQuietly();
        if (ended.compareAndSet(false, true)) {
            listener.notifyStreamClosed(this);
        }
    }

    private void streamFailed(Exception e) {
        // Teardown comes first, so the listener is told only after the streams and socket are
        // closed.
        closeQuietly();
        if (ended.compareAndSet(false, true)) {
            listener.notifyStreamFailed(this, e);
        }
    }

    @Override
    public void close() {
        closeQuietly();
    }

    private void closeQuietly() {
        // closed is set before anything is closed, so the threads whose reads and writes then fail
        // see a close, not a failure.
        closed = true;
        commandQueue.clear();
        Thread writer = writerThread;
        // When the writer tears down after its own write failure it does not interrupt itself.
        if (writer != null && writer != Thread.currentThread()) {
            writer.interrupt();
        }
        // Each close has its own try, so an IOException from one does not skip the rest; the order
        // goes from shell stream to connection to socket.
        try {
            if (shellStream != null) {
                shellStream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
