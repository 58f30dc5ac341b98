package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.utils.EnhancedByteArrayOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class adds all the bytes, passed through a derived
 * InputStream, into an internal Buffer and add provides several
 * access methods to the added data.
 * See getXXXX() methods.
 * 
 */
class AccumulatingInputStream extends FilterInputStream
{
    /**
     * Records every byte read through this stream, so callers can slice out the exact encoding of
     * parts they have already parsed.
     */
    private ByteRecorder buffer;
    private DerInputStream derStream;


    /**
     * The reference to the given InputStream must be SPECIFIED and MUST NOT
     * BE NULL.
     */
    public AccumulatingInputStream (InputStream inputStream)
    {
        // A buffer size of -1 selects the default of 8192 bytes; the buffer grows beyond that as
        // needed.
        this(inputStream, -1);
    }

    /**
     * The reference to the given InputStream must be SPECIFIED and MUST NOT
     * BE NULL.
     */
    public AccumulatingInputStream (InputStream inputStream, int bufferSize)
    {
        super(inputStream);
        if (bufferSize <= 0) {
            bufferSize = 8192;
        }
        this.buffer = new ByteRecorder(bufferSize);
    }

    public DerInputStream getDerStream() {
        return derStream;
    }

    /**
     * Returns all added data.
     */
    public byte[] getBytes()
    {
        return buffer.toByteArray();
    }

    /**
     * Returns the bytes, starting at startPos from the buffer.
     */
    public byte[] getBytesFrom(int startPos)
    {
        return buffer.getBytesFrom(startPos);
    }

    /**
     * Reads one bytes and stores it into the buffer.
     */
    public int read() throws IOException
    {
        // Only real bytes are recorded; the end-of-stream marker -1 is never stored.
        int b = in.read();
        if (b != -1) {
            buffer.write(b);
        }
        return b;

    }

    /**
     * Reads maximum len bytes and stores them into the buffer.
     */
    public int read(byte[] b, int offset, int len) throws IOException
    {
        int count = in.read(b, offset, len);
        // Nothing is recorded for 0 or -1 read results. Bytes skipped with skip() bypass this
        // method and are not recorded, so later offsets would not match the stream.
        if (count > 0) {
            buffer.write(b, offset, count);
        }
        return count;
    }


    /**
     * Sets the associated DER-Stream.
     */
    public void setDerStream(DerInputStream derStream)
    {
        this.derStream = derStream;
    }

    /**
     * Returns the size of the buffer
     */
    public int size() {
        return buffer.size();
    }

    /**
     * Extends EnhancedByteArrayOutputStream by a method returning
     * the recorded data starting at a given position.
     */
    private static final class ByteRecorder extends EnhancedByteArrayOutputStream {

        public ByteRecorder() {
            super();
        }
        public ByteRecorder(int size) {
            super(size);
        }

        /**
         * Returns a new allocated byte array which contains
         * all internal data starting at the given position.
         */
        public byte[] getBytesFrom (int startIndex)
        {
            // A start position equal to the current size returns an empty array. Anything outside
            // 0..size raises IndexOutOfBoundsException.
            if (startIndex == 0) {
                return super.toByteArray();
            }
            if (startIndex < 0) {
                throw new IndexOutOfBoundsException(
                        "Start pos must not be < 0!");
            } if (startIndex > count) {
                throw new IndexOutOfBoundsException(
                        "Start pos to large!");
            }
            int newSize = count - startIndex;
            byte[] newArray = new byte[newSize];
            System.arraycopy(buf, startIndex, newArray, 0, newSize);
            return newArray;
        }

    }

}
