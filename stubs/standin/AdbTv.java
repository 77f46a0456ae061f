/*
 * Stand-in ADB device: not adbd and not a Fire TV. A plain ADB server on the TV's address, port
 * 5555, that speaks just enough of the ADB wire protocol for an adblib client (CNXN, AUTH, OPEN,
 * OKAY, WRTE, CLSE)
 * and runs the shell commands the FireTV code sends against one StandInTv:
 *   pm list packages [-3] [-f] [filter], input keyevent <n>..., input text <text>,
 *   monkey -p <pkg> [-c <category>] <count>, exit.
 * Each command line it runs is recorded with tv.receive("adb shell <command>").
 *
 * Frame: a 24-byte little-endian header of six 32-bit words (command, arg0, arg1, payload length,
 * payload checksum = sum of the payload's bytes, magic = command ^ 0xffffffff), then the payload.
 * Authentication: the first AUTH token may be answered with a signature from a key this stand-in
 * accepted earlier (it is checked against that key); otherwise the client sends its public key,
 * which is accepted as a user would on the TV's "allow USB debugging" prompt.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AdbTv {
  public static final int PORT = 5555;

  static final int A_SYNC = command("SYNC");
  static final int A_CNXN = command("CNXN");
  static final int A_AUTH = command("AUTH");
  static final int A_OPEN = command("OPEN");
  static final int A_OKAY = command("OKAY");
  static final int A_CLSE = command("CLSE");
  static final int A_WRTE = command("WRTE");
  static final int AUTH_TOKEN = 1;
  static final int AUTH_SIGNATURE = 2;
  static final int AUTH_RSAPUBLICKEY = 3;
  static final int VERSION = 0x01000000;
  static final int MAX_PAYLOAD = 4096;
  static final int TOKEN_SIZE = 20;

  private static AdbTv running;

  /** Public keys accepted so far ("always allow from this computer"): modulus and exponent. */
  private static final Set<List<BigInteger>> ALLOWED_KEYS = ConcurrentHashMap.newKeySet();

  private final StandInTv tv;
  private final ServerSocket server;
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
  private final Thread accept;

  private AdbTv(StandInTv tv) throws IOException {
    this.tv = tv;
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getByName(tv.address), PORT));
    accept = new Thread(this::acceptLoop, "AdbTv accept");
    accept.setDaemon(true);
    accept.start();
  }

  /** Starts serving {@code tv} on its address, port 5555, stopping any stand-in served before. */
  public static synchronized void start(StandInTv tv) {
    stop();
    try {
      running = new AdbTv(tv);
    } catch (IOException e) {
      throw new IllegalStateException("cannot listen on " + tv.address + ":" + PORT, e);
    }
  }

  /** Closes the listening socket and every open connection. */
  public static synchronized void stop() {
    if (running != null) {
      running.close();
      running = null;
    }
  }

  private void close() {
    try {
      server.close();
      // The port is free only once the accept thread has left accept(), so a restart can bind it.
      accept.join(2000);
    } catch (IOException | InterruptedException ignored) {
      // closing anyway
    }
    for (Socket s : clients) {
      try {
        s.close();
      } catch (IOException ignored) {
        // closing anyway
      }
    }
    clients.clear();
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        clients.add(s);
        Thread t = new Thread(() -> new Session(s).run(), "AdbTv session");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  static int command(String name) {
    byte[] b = name.getBytes(StandardCharsets.US_ASCII);
    return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
  }

  /** One interactive shell opened by the client. */
  private static final class Shell {
    final int localId;
    final int remoteId;
    final StringBuilder line = new StringBuilder();

    Shell(int localId, int remoteId) {
      this.localId = localId;
      this.remoteId = remoteId;
    }
  }

  /** One client connection. */
  private final class Session {
    private final Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Shell> shells = new HashMap<>();
    private byte[] token;
    private boolean online;
    private int maxPayload = MAX_PAYLOAD;
    private int nextLocalId = 1;

    Session(Socket socket) {
      this.socket = socket;
    }

    void run() {
      try {
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        while (true) {
          byte[] header = new byte[24];
          in.readFully(header);
          ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
          int cmd = h.getInt();
          int arg0 = h.getInt();
          int arg1 = h.getInt();
          int length = h.getInt();
          h.getInt(); // checksum: not needed over TCP
          int magic = h.getInt();
          if (magic != (cmd ^ 0xffffffff) || length < 0 || length > 1024 * 1024) {
            return;
          }
          byte[] data = new byte[length];
          in.readFully(data);
          handle(cmd, arg0, arg1, data);
        }
      } catch (EOFException e) {
        // client went away
      } catch (IOException e) {
        // socket closed
      } finally {
        clients.remove(socket);
        try {
          socket.close();
        } catch (IOException ignored) {
          // closing anyway
        }
      }
    }

    private void handle(int cmd, int arg0, int arg1, byte[] data) throws IOException {
      if (cmd == A_CNXN) {
        if (tv.failConnect) {
          socket.close();
          return;
        }
        maxPayload = Math.max(256, Math.min(arg1, MAX_PAYLOAD));
        online = false;
        sendToken();
      } else if (cmd == A_AUTH) {
        if (arg0 == AUTH_SIGNATURE) {
          if (token != null && signedByAllowedKey(data)) {
            sendConnect();
          } else {
            sendToken();
          }
        } else if (arg0 == AUTH_RSAPUBLICKEY) {
          List<BigInteger> key = parsePublicKey(data);
          if (key == null) {
            sendToken();
          } else {
            ALLOWED_KEYS.add(key);
            sendConnect();
          }
        }
      } else if (!online) {
        // Nothing else is accepted before the connection is authorized.
      } else if (cmd == A_OPEN) {
        open(arg0, cstring(data));
      } else if (cmd == A_WRTE) {
        Shell shell = shells.get(arg1);
        if (shell == null) {
          send(A_CLSE, 0, arg0, new byte[0]);
          return;
        }
        send(A_OKAY, shell.localId, shell.remoteId, new byte[0]);
        shellInput(shell, data);
      } else if (cmd == A_CLSE) {
        Shell shell = shells.remove(arg1);
        if (shell != null) {
          send(A_CLSE, shell.localId, shell.remoteId, new byte[0]);
        }
      }
      // OKAY from the client only acknowledges our writes; SYNC is not used over TCP.
    }

    private void sendToken() throws IOException {
      token = new byte[TOKEN_SIZE];
      random.nextBytes(token);
      send(A_AUTH, AUTH_TOKEN, 0, token);
    }

    private void sendConnect() throws IOException {
      online = true;
      token = null;
      String banner = "device::ro.product.name=" + tv.modelNumber + ";ro.product.model="
          + tv.modelName + ";ro.product.device=" + tv.name + ";\0";
      send(A_CNXN, VERSION, MAX_PAYLOAD, banner.getBytes(StandardCharsets.UTF_8));
    }

    /** A signature is the token after PKCS#1 padding, raised to the private exponent. */
    private boolean signedByAllowedKey(byte[] signature) {
      BigInteger s = new BigInteger(1, signature);
      for (List<BigInteger> key : ALLOWED_KEYS) {
        BigInteger modulus = key.get(0);
        if (s.compareTo(modulus) >= 0) {
          continue;
        }
        byte[] m = s.modPow(key.get(1), modulus).toByteArray();
        // Only the last 20 bytes of the recovered value are compared with the token; adbd verifies
        // the whole PKCS#1 SHA-1 signature, padding included.
        if (m.length >= TOKEN_SIZE
            && Arrays.equals(Arrays.copyOfRange(m, m.length - TOKEN_SIZE, m.length), token)) {
          return true;
        }
      }
      return false;
    }

    private void open(int remoteId, String destination) throws IOException {
      // Only shell services open here; adbd also serves sync:, exec: and other services, which
      // this answers with CLSE.
      if (!destination.startsWith("shell:")) {
        send(A_CLSE, 0, remoteId, new byte[0]);
        return;
      }
      Shell shell = new Shell(nextLocalId++, remoteId);
      // A network device answers after a while; adblib's open() starts waiting for this OKAY only
      // after sending OPEN, and would miss an answer given at once.
      pause(50);
      send(A_OKAY, shell.localId, shell.remoteId, new byte[0]);
      String command = destination.substring("shell:".length()).trim();
      if (command.isEmpty()) {
        shells.put(shell.localId, shell);
      } else {
        // A one-shot "shell:<command>": its output, then the stream closes.
        write(shell, execute(command));
        send(A_CLSE, shell.localId, shell.remoteId, new byte[0]);
      }
    }

    private void pause(long ms) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * No echo and no prompt are written back, unlike an interactive shell on a device, so the
     * client sees only command output.
     */
    private void shellInput(Shell shell, byte[] data) throws IOException {
      String text = new String(data, StandardCharsets.UTF_8);
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '\n') {
          String command = shell.line.toString().trim();
          shell.line.setLength(0);
          if (command.equals("exit")) {
            tv.receive("adb shell exit");
            shells.remove(shell.localId);
            send(A_CLSE, shell.localId, shell.remoteId, new byte[0]);
            return;
          }
          if (!command.isEmpty()) {
            write(shell, execute(command));
          }
        } else if (c != '\r' && c != '\0') {
          shell.line.append(c);
        }
      }
    }

    private void write(Shell shell, String output) throws IOException {
      byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
      for (int off = 0; off < bytes.length; off += maxPayload) {
        byte[] part = Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + maxPayload));
        send(A_WRTE, shell.localId, shell.remoteId, part);
      }
    }

    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
      int checksum = 0;
      for (byte b : data) {
        checksum += b & 0xff;
      }
      ByteBuffer frame = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
      frame.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum)
          .putInt(cmd ^ 0xffffffff).put(data);
      synchronized (out) {
        out.write(frame.array());
        out.flush();
      }
    }
  }

  /** Runs one command line against the TV and returns what it prints. */
  String execute(String line) {
    tv.receive("adb shell " + line);
    List<String> args;
    try {
      args = split(line);
    } catch (IllegalArgumentException e) {
      return "/system/bin/sh: syntax error: " + e.getMessage() + "\n";
    }
    if (args.isEmpty()) {
      return "";
    }
    switch (args.get(0)) {
      case "pm":
        return pm(args);
      case "input":
        return input(args);
      case "monkey":
        return monkey(args);
      default:
        return "/system/bin/sh: " + args.get(0) + ": inaccessible or not found\n";
    }
  }

  private String pm(List<String> args) {
    if (args.size() < 3 || !args.get(1).equals("list") || !args.get(2).equals("packages")) {
      return "usage: pm list packages [-f] [-3] [FILTER]\n";
    }
    boolean withPath = false;
    String filter = null;
    for (String arg : args.subList(3, args.size())) {
      if (arg.equals("-f")) {
        withPath = true;
      } else if (arg.equals("-3")) {
        // Every app of the stand-in TV is a third-party app.
      } else if (arg.startsWith("-")) {
        return "Error: Unknown option: " + arg + "\n";
      } else {
        filter = arg;
      }
    }
    StringBuilder out = new StringBuilder();
    for (String[] app : new ArrayList<>(tv.apps)) {
      String pkg = app[0];
      if (filter != null && !pkg.contains(filter)) {
        continue;
      }
      out.append("package:");
      if (withPath) {
        out.append("/data/app/").append(pkg).append("-1/base.apk=");
      }
      out.append(pkg).append('\n');
    }
    return out.toString();
  }

  private String input(List<String> args) {
    String usage = "usage: input keyevent <key code number or name> ...\n"
        + "       input text <string>\n";
    if (args.size() < 3) {
      return usage;
    }
    // Key events are only checked, never delivered: the TV's state does not change, and only the
    // command line is recorded.
    if (args.get(1).equals("keyevent")) {
      for (String key : args.subList(2, args.size())) {
        if (!key.matches("\\d+") && !key.startsWith("KEYCODE_")) {
          return "Error: Unknown keycode: " + key + "\n";
        }
      }
      return "";
    }
    if (args.get(1).equals("text")) {
      synchronized (tv) {
        tv.text.append(String.join(" ", args.subList(2, args.size())));
      }
      return "";
    }
    return "Error: Unknown command: " + args.get(1) + "\n" + usage;
  }

  private String monkey(List<String> args) {
    List<String> packages = new ArrayList<>();
    int count = -1;
    for (int i = 1; i < args.size(); i++) {
      String arg = args.get(i);
      // The -c value is consumed but never narrows the launch, unlike monkey, which picks only
      // activities of that category.
      if ((arg.equals("-p") || arg.equals("-c")) && i + 1 < args.size()) {
        if (arg.equals("-p")) {
          packages.add(args.get(i + 1));
        }
        i++;
      } else if (arg.matches("\\d+")) {
        count = Integer.parseInt(arg);
      } else {
        return "** Error: Unknown option: " + arg + "\n";
      }
    }
    if (count < 0) {
      return "** Error: you must specify the number of events to generate.\n";
    }
    for (String pkg : packages) {
      for (String[] app : new ArrayList<>(tv.apps)) {
        if (app[0].equals(pkg)) {
          tv.launchedApp = pkg;
          return "Events injected: " + count + "\n";
        }
      }
    }
    return "** No activities found to run, monkey aborted.\n";
  }

  /** Splits a command line into words as the shell does: '...', "..." and backslash escapes. */
  static List<String> split(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    boolean inWord = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\'') {
        int end = line.indexOf('\'', i + 1);
        if (end < 0) {
          throw new IllegalArgumentException("unterminated '");
        }
        word.append(line, i + 1, end);
        inWord = true;
        i = end;
      } else if (c == '"') {
        inWord = true;
        i++;
        while (i < line.length() && line.charAt(i) != '"') {
          char d = line.charAt(i);
          if (d == '\\' && i + 1 < line.length() && "\"\\$`".indexOf(line.charAt(i + 1)) >= 0) {
            d = line.charAt(++i);
          }
          word.append(d);
          i++;
        }
        if (i >= line.length()) {
          throw new IllegalArgumentException("unterminated \"");
        }
      } else if (c == '\\' && i + 1 < line.length()) {
        word.append(line.charAt(++i));
        inWord = true;
      } else if (Character.isWhitespace(c)) {
        if (inWord) {
          words.add(word.toString());
          word.setLength(0);
          inWord = false;
        }
      } else {
        word.append(c);
        inWord = true;
      }
    }
    if (inWord) {
      words.add(word.toString());
    }
    return words;
  }

  /** The public key a client sends: base64 of len, n0inv, n[len], rr[len], exponent, then a name. */
  static List<BigInteger> parsePublicKey(byte[] data) {
    try {
      String text = new String(data, StandardCharsets.US_ASCII).trim();
      int end = 0;
      while (end < text.length() && !Character.isWhitespace(text.charAt(end))
          && text.charAt(end) != '\0') {
        end++;
      }
      ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(0, end)))
          .order(ByteOrder.LITTLE_ENDIAN);
      int words = key.getInt();
      key.getInt(); // n0inv
      byte[] modulus = new byte[words * 4];
      for (int i = 0; i < words; i++) {
        int w = key.getInt();
        int at = modulus.length - 4 * (i + 1);
        modulus[at] = (byte) (w >>> 24);
        modulus[at + 1] = (byte) (w >>> 16);
        modulus[at + 2] = (byte) (w >>> 8);
        modulus[at + 3] = (byte) w;
      }
      for (int i = 0; i < words; i++) {
        key.getInt(); // rr
      }
      int exponent = key.getInt();
      return List.of(new BigInteger(1, modulus), BigInteger.valueOf(exponent & 0xffffffffL));
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static String cstring(byte[] data) {
    int end = 0;
    while (end < data.length && data[end] != 0) {
      end++;
    }
    return new String(data, 0, end, StandardCharsets.UTF_8);
  }
}
