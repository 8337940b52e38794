/*
 * Feeds ChunkDecoderInputStream the bytes a reader has already buffered, held in a Vector of byte
 * arrays, together with a stream for whatever follows them. It reads the decoded body three bytes
 * at a time, so chunk boundaries fall in the middle of reads. The cases cover chunk extensions
 * with a trailer, a chunk split between the buffer and the stream, and a chunk that ends exactly
 * where the buffered bytes end.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class ChunkDecoderInputStreamTest {

    /**
     * ISO-8859-1 maps each char to one byte, so the test strings are the exact wire bytes.
     */
    private static String decode(String buffered, String rest) throws Exception {
        return decode(buffered, new ByteArrayInputStream(rest.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String decode(String buffered, InputStream rest) throws Exception {
        byte[] head = buffered.getBytes(StandardCharsets.ISO_8859_1);
        Vector<byte[]> v = new Vector<>();
        // The buffered text must fit in this 4096-byte array.
        byte[] buf = new byte[4096];
        System.arraycopy(head, 0, buf, 0, head.length);
        v.addElement(buf);
        ChunkDecoderInputStream in = new ChunkDecoderInputStream(v, 0, head.length, rest);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3-byte buffer makes every chunk span several reads.
        byte[] b = new byte[3];
        for (int n; (n = in.read(b, 0, b.length)) != -1; )
            out.write(b, 0, n);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void decodesChunksWithExtensionsAndTrailer() throws Exception {
        assertEquals("Hello, chunked world",
                decode("5\r\nHello\r\n8;name=value\r\n, chunke\r\n7\r\nd world\r\n0\r\nX-Trailer: 1\r\n\r\n", ""));
    }

    @Test
    void readsChunksStillOnTheWire() throws Exception {
        // Only "ab" of the 4-byte chunk is buffered, and its "cd" still comes from the stream.
        assertEquals("abcdefghij", decode("4\r\nab", "cd\r\n6\r\nefghij\r\n0\r\n\r\n"));
    }

    @Test
    void chunkEndingAtTheEndOfTheBufferedBytes() throws Exception {
        // a socket whose next bytes have not arrived yet reports nothing available
        assertEquals("abcdefg", decode("4\r\nabcd", new ByteArrayInputStream(
                "\r\n3\r\nefg\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)) {
            // Reports no bytes available, so the decoder must still block and read the rest
            // instead of taking 0 as the end.
            @Override public synchronized int available() { return 0; }
        }));
    }
}
