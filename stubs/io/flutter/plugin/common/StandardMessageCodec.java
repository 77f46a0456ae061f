/*
 * Stand-in for the Flutter embedding's StandardMessageCodec: not the real Flutter embedding, and
 * its byte format is its own (only this stand-in reads it). Each value is a type byte followed by
 * its data, little-endian: 0 null, 1 true, 2 false, 3 int (4 bytes), 4 long (8 bytes), 6 double
 * (8 bytes), 7 string (size + UTF-8 bytes), 8 byte[] (size + bytes), 12 list (size + values),
 * 13 map (size + key, value pairs). A size is a 4-byte int. Type bytes 128 and up are left to
 * subclasses, which override writeValue and readValueOfType.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  private static final byte NULL = 0;
  private static final byte TRUE = 1;
  private static final byte FALSE = 2;
  private static final byte INT = 3;
  private static final byte LONG = 4;
  private static final byte DOUBLE = 6;
  private static final byte STRING = 7;
  private static final byte BYTE_ARRAY = 8;
  private static final byte LIST = 12;
  private static final byte MAP = 13;

  public StandardMessageCodec() {}

  @Override
  public ByteBuffer encodeMessage(Object message) {
    if (message == null) {
      return null;
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeValue(stream, message);
    // Flutter's codec copies the bytes into a direct buffer; here a heap array is wrapped.
    return ByteBuffer.wrap(stream.toByteArray());
  }

  /** Reads a copy of message, so the caller's buffer position does not move. */
  @Override
  public Object decodeMessage(ByteBuffer message) {
    if (message == null) {
      return null;
    }
    // Flutter's codec instead sets the given buffer to native byte order and reads it directly,
    // moving its position; the order here is always little-endian.
    ByteBuffer buffer = message.duplicate();
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    Object value = readValue(buffer);
    if (buffer.hasRemaining()) {
      throw new IllegalArgumentException("Message corrupted: bytes left after the value");
    }
    return value;
  }

  protected static void writeSize(ByteArrayOutputStream stream, int size) {
    writeInt(stream, size);
  }

  protected static void writeInt(ByteArrayOutputStream stream, int value) {
    for (int i = 0; i < 4; i++) {
      stream.write(value >>> (8 * i));
    }
  }

  protected static void writeLong(ByteArrayOutputStream stream, long value) {
    for (int i = 0; i < 8; i++) {
      stream.write((int) (value >>> (8 * i)));
    }
  }

  protected static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
    writeSize(stream, bytes.length);
    stream.write(bytes, 0, bytes.length);
  }

  /** Writes the type byte and the data of value; throws for a type the codec does not know. */
  protected void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value == null) {
      stream.write(NULL);
    } else if (value instanceof Boolean) {
      stream.write((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      stream.write(INT);
      writeInt(stream, ((Number) value).intValue());
    } else if (value instanceof Long) {
      stream.write(LONG);
      writeLong(stream, (Long) value);
    } else if (value instanceof Double || value instanceof Float) {
      stream.write(DOUBLE);
      writeLong(stream, Double.doubleToLongBits(((Number) value).doubleValue()));
    } else if (value instanceof CharSequence) {
      stream.write(STRING);
      writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      stream.write(BYTE_ARRAY);
      writeBytes(stream, (byte[]) value);
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      stream.write(LIST);
      writeSize(stream, list.size());
      for (Object item : list) {
        writeValue(stream, item);
      }
    } else if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      stream.write(MAP);
      writeSize(stream, map.size());
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        writeValue(stream, entry.getKey());
        writeValue(stream, entry.getValue());
      }
    } else {
      // Unlike Flutter's StandardMessageCodec, BigInteger and int[], long[], float[] and double[]
      // values end here with IllegalArgumentException rather than being encoded.
      throw new IllegalArgumentException(
          "Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  protected static int readSize(ByteBuffer buffer) {
    int size = buffer.getInt();
    if (size < 0 || size > buffer.remaining()) {
      throw new IllegalArgumentException("Message corrupted: bad size " + size);
    }
    return size;
  }

  protected static byte[] readBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[readSize(buffer)];
    buffer.get(bytes);
    return bytes;
  }

  /** Reads one value: its type byte, then readValueOfType. */
  protected final Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) {
      throw new IllegalArgumentException("Message corrupted: no type byte");
    }
    byte type = buffer.get();
    return readValueOfType(type, buffer);
  }

  /** Reads the data of a value whose type byte was already read. */
  protected Object readValueOfType(byte type, ByteBuffer buffer) {
    switch (type) {
      case NULL:
        return null;
      case TRUE:
        return true;
      case FALSE:
        return false;
      case INT:
        return buffer.getInt();
      case LONG:
        return buffer.getLong();
      case DOUBLE:
        return Double.longBitsToDouble(buffer.getLong());
      case STRING:
        return new String(readBytes(buffer), StandardCharsets.UTF_8);
      case BYTE_ARRAY:
        return readBytes(buffer);
      case LIST:
        {
          int size = readSize(buffer);
          List<Object> list = new ArrayList<>(size);
          for (int i = 0; i < size; i++) {
            list.add(readValue(buffer));
          }
          return list;
        }
      case MAP:
        {
          int size = readSize(buffer);
          Map<Object, Object> map = new LinkedHashMap<>();
          for (int i = 0; i < size; i++) {
            Object key = readValue(buffer);
            map.put(key, readValue(buffer));
          }
          return map;
        }
      default:
        throw new IllegalArgumentException("Message corrupted: unknown type " + (type & 0xff));
    }
  }
}
