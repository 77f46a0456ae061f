/*
 * Stand-in for gusavila92's websocketclient WebSocketClient: not the real library. It hands on to
 * Java-WebSocket's org.java_websocket.client.WebSocketClient: a real websocket, over TLS for wss
 * URIs, through the SSLSocketFactory given with setSSLSocketFactory when there is one (the default
 * TLS context otherwise). The peer's certificate chain is checked by that factory; the host name
 * is not checked against the certificate. connect() returns at once; the callbacks run on the
 * connection's own thread.
 */
package tech.gusavila92.websocketclient;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public abstract class WebSocketClient {
  private final Connection connection;

  public WebSocketClient(URI uri) {
    connection = new Connection(uri);
  }

  public abstract void onOpen();

  public abstract void onTextReceived(String message);

  public abstract void onBinaryReceived(byte[] data);

  public abstract void onPingReceived(byte[] data);

  public abstract void onPongReceived(byte[] data);

  public abstract void onException(Exception e);

  /** reason is the websocket close code. */
  public abstract void onCloseReceived(int reason);

  public void setSSLSocketFactory(SSLSocketFactory factory) {
    connection.setSocketFactory(factory);
  }

  public void connect() {
    connection.connect();
  }

  public void send(String message) {
    connection.send(message);
  }

  public void send(byte[] data) {
    connection.send(data);
  }

  public void close() {
    connection.close();
  }

  private static byte[] bytesOf(ByteBuffer buffer) {
    ByteBuffer copy = buffer.duplicate();
    byte[] bytes = new byte[copy.remaining()];
    copy.get(bytes);
    return bytes;
  }

  private final class Connection extends org.java_websocket.client.WebSocketClient {
    Connection(URI uri) {
      super(uri);
    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
      // No host name check, only the certificate chain.
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
      WebSocketClient.this.onOpen();
    }

    @Override
    public void onMessage(String message) {
      onTextReceived(message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
      onBinaryReceived(bytesOf(bytes));
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata frame) {
      super.onWebsocketPing(conn, frame);
      onPingReceived(bytesOf(frame.getPayloadData()));
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata frame) {
      super.onWebsocketPong(conn, frame);
      onPongReceived(bytesOf(frame.getPayloadData()));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      onCloseReceived(code);
    }

    @Override
    public void onError(Exception ex) {
      onException(ex);
    }
  }
}
