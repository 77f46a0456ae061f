/*
 * Collects shell output bytes as text with a bounded length. append decodes with one UTF-8 decoder
 * kept across calls, and update returns a snapshot. Both are synchronized, so the thread that
 * receives data and a thread that reads the text can share one buffer.
 */
package co.garrebex.fluttv.service.firetv.console;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * The text a shell has printed so far, keeping only the latest {@code size} characters.
 * Bytes are decoded as UTF-8; a character split across two deliveries is joined.
 */
public class ConsoleBuffer {
    private final int size;
    private final StringBuilder text = new StringBuilder();
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Bytes of a character left incomplete at the end of the last delivery, prepended to the next
     * one.
     */
    private byte[] pending = new byte[0];

    public ConsoleBuffer(int size) {
        this.size = size;
    }

    public synchronized void append(byte[] data, int offset, int length) {
        ByteBuffer in = ByteBuffer.allocate(pending.length + length);
        in.put(pending).put(data, offset, length).flip();
        // UTF-8 needs at least one byte per char, so a char buffer as long as the input is always
        // big enough.
        CharBuffer out = CharBuffer.allocate(in.remaining());
        // With endOfInput false the decoder stops before an incomplete trailing sequence instead
        // of replacing it; for é, bytes C3 A9, a delivery ending in C3 keeps C3 here until A9
        // arrives.
        decoder.decode(in, out, false);
        pending = new byte[in.remaining()];
        in.get(pending);
        out.flip();
        text.append(out);
        // Trims from the front so only the newest size characters remain; with size 5, abcdefg
        // becomes cdefg.
        if (text.length() > size) {
            text.delete(0, text.length() - size);
        }
    }

    /**
     * @return the console text received so far, at most {@code size} characters, the latest part
     */
    public synchronized String update() {
        return text.toString();
    }
}
