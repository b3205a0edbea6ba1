/*
 * Byte output stream whose backing array and fill count can be read directly; only the first
 * getCount() bytes of getBuffer() hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class ByteBufferStream extends ByteArrayOutputStream {
    public ByteBufferStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }
}
