package iaik.smime;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An internal implementation of a (buffered) line input stream.
 *
 */
class BufferedLineInputStream extends LineInputStream {
    private static final byte[] CR = {0x0D};
    /**
     * A constant byte array (the LF line terminator character).
     */
    private final static byte[] LF = {0x0A};
    
    /**
     * A constant byte array (the CR+LF line terminator character).
     */
    private final static byte[] CRLF = {0x0D, 0x0A};

    /**
     * The currently used line delimiter.
     */
    private byte[] lineDelimiter;

    /**
     * The underlying buffer.
     */
    private byte[] buffer;

    /**
     * Flag for closed state.
     */
    private boolean closed;

    /**
     * End of stream flag.
     */
    private boolean endOfStream;

    /**
     * Are we allowed to grow the buffer (i.e. line length is > effective buffer
     * size)?
     */
    private boolean growable;

    /**
     * The number of line characters currently available at the read position.
     */
    private int available;

    /**
     * The read position.
     */
    private int readPos;

    /**
     * The start position of the currently available line.
     */
    private int lineStart = 0;

    /**
     * The length of the currently available line.
     */
    private int lineLength = 0;


    /**
     * Constructor.
     * 
     * @param in
     *            the underlying (buffered) input stream.
     * @param bufferSize
     *            the buffer size to use for buffering (caching) lines. If a
     *            line is encountered, that is longer than bufferSize, the
     *            bufferSize gets extended (this behaviour can be disabled using
     *            setGrowable(false)).
     */
    public BufferedLineInputStream(InputStream in, int bufferSize) {
	// The pushback wrapper lets readLine return the byte read after a trailing CR when it does not
	// start a CRLF.
	super(new PushbackInputStream(in));

	// The buffer always holds one whole line, so a line longer than bufferSize needs growing;
	// bufferSize must be positive, because a zero-length buffer never doubles and never takes
	// bytes.
	buffer = new byte[bufferSize];

	this.growable = true;
    }


    /**
     * Returns the number of line characters that can be read at the current
     * position of this input stream.
     * 
     * @return the number of line characters that can be read without blocking.
     * 
     * @exception IOException
     *                if an I/O error occured.
     */
    public int available() throws IOException {
	int availableCount = 0;

	if (!closed) {
	    availableCount = available;

	    // Buffered bytes are reported first; only with an empty buffer does the count come from
	    // the underlying stream.
	    if ((available <= 0) && !endOfStream) {
		availableCount = in.available();
	    }
	}

	return availableCount;
    }


    /**
     * Close this input stream. The underlying stream is closed.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void close() throws IOException {
	closed = true;
	available = 0;
	// After close the buffer is gone, so every reader first checks closed and never touches it.
	buffer = null;

	in.close();
    }


    /**
     * Fill the buffer (tries to append characters to the current line). If a
     * overflow occured (readPos + available == buffer.length), line was too
     * large to fit in buffer.
     * 
     * @return zero if successfully appended - otherwise the position shift to
     *         the start of the buffer.
     * @exception IOException
     *                if an I/O error occurs.
     */
    private int fill() throws IOException {
	// The return value tells readLine how far the buffered bytes moved toward index 0, so it can
	// rebase its own line start.
	int shiftPos = 0;
	int offset = 0;

	if (endOfStream) {
	    return 0;
	}

	// Nothing unread is left, so reading restarts at index 0 and the old readPos becomes the
	// shift.
	if (available == 0) {
	    shiftPos = readPos;

	    readPos = 0;
	} else {
	    offset = readPos + available;

	    // No room after the unread bytes: either grow the buffer or move the unread bytes to the
	    // front.
	    if (offset == buffer.length) {
		// buffer full ...
		if (readPos == 0) {
		    // With growing off, a full buffer takes no more bytes; readLine then ends the line at
		    // the buffer edge with no delimiter.
		    if (!growable) {
			return 0;
		    }

		    // resize ...
		    int newSize = buffer.length;
		    // Doubling keeps offsets the same because readPos is 0; for example, 8 buffered bytes
		    // of an 8-byte buffer become the first 8 of 16.
		    byte[] newBuffer = new byte[buffer.length * 2];

		    System.arraycopy(buffer, readPos, newBuffer, 0, newSize);

		    this.buffer = newBuffer;
		} else {
		    // free space by moving the not yet read content to the
		    // start of the buffer
		    System.arraycopy(buffer, readPos, buffer, 0, available);

		    // Example: readPos 5 with 3 unread bytes in an 8-byte buffer moves them to 0..2,
		    // returns shift 5 and leaves room for 5 more bytes.
		    shiftPos = readPos;
		    readPos = 0;
		    offset = available;
		}
	    }
	}

	int count = buffer.length - offset;

	// One read call may return fewer bytes than count; callers loop and check available again.
	int read = in.read(buffer, offset, count);
	if (read == -1) {
	    endOfStream = true;
	} else {
	    available += read;
	}

	return shiftPos;
    }


    /**
     * Returns a copy of the last line that was returned by readLine().
     * 
     * @return a byte array containing a copy of the last line as read by
     *         readLine().
     * 
     * @exception IOException
     *                if an I/O error occured.
     */
    public byte[] getBuffer() throws IOException {
	byte[] lastLine;
	if (closed) {
	    lastLine = new byte[0];
	} else {
	    // The copy covers only the last line without its delimiter, and only while the buffer
	    // still holds it unchanged.
	    lastLine = new byte[lineLength];

	    System.arraycopy(buffer, lineStart, lastLine, 0, lineLength);
	}

	return lastLine;
    }


    /**
     * Returns the line delimiter that was found the last time
     * <code>readLine</code> was called.
     * 
     * @return the last found line delimiter (may be <code>CR+LF</code>,
     *         <code>LF</code> or <code>CR</code>).
     */
    public byte[] getLineDelimiter() {
	return lineDelimiter;
    }


    /**
     * Not supported.
     * 
     * @param readlimit
     *            the read limit.
     */
    public void mark(int readlimit) {

    }


    /**
     * Mark/Reset not supported.
     * 
     * @return false, as mark/reset are not supported.
     */
    public boolean markSupported() {
	return false;
    }


    /**
     * Read a byte of data from this input stream.
     * 
     * @return the byte as an integer in the range 0-255 or -1 if at end of
     *         stream.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     */
    public int read() throws IOException {
	int aint = -1;

	if (!closed) {
	    if (!endOfStream && (available <= 0)) {
		fill();
	    }

	    if (available > 0) {
		aint = ((int) buffer[readPos++] & 0xFF);
		available--;
	    }
	}

	return aint;
    }


    /**
     * Read into an array of bytes.
     * 
     * @param abyte
     *            the buffer into which the data is read.
     * @param off
     *            the start offset of the data.
     * @param len
     *            the maximum number of bytes to read.
     * 
     * @return the number of bytes read or -1 if at end of stream.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     */
    public int read(byte[] abyte, int off, int len) throws IOException {
	int numRead = -1;

	if (!closed) {
	    // A refill is tried when the buffer holds fewer than len bytes, but fewer than len may
	    // still be returned.
	    if (!endOfStream && ((available <= 0) || (available < len))) {
		fill();
	    }

	    if (available > 0) {
		int count = (available >= len) ? len : available;

		System.arraycopy(buffer, readPos, abyte, off, count);

		readPos += count;
		available -= count;

		numRead = count;
	    }
	}

	return numRead;
    }


    /**
     * Reads the next line in the stream. Used line delimiters are kept.
     * 
     * @return next line in the stream as a string (excluding the line
     *         delimiter), or null, if the stream is already at end of stream.
     * 
     * @exception IOException
     *                if reading from the underlying stream failed.
     */
    public String readLine() throws IOException {
	// Null means the end: the stream is closed, or the input is used up with nothing buffered.
	if (closed || (endOfStream && (available == 0))) {
	    return null;
	}

	int lineStart = 0;

	int lineEnd = 0;
	int lineDelimiterLength = 0;
	lineDelimiter = null;

	lineStart = readPos;

	this.lineStart = lineStart;
	this.lineLength = lineEnd;

	int i = lineEnd;
	boolean gotLine = false;
	while (!gotLine) {
	    // Every buffered byte has been looked at without finding a delimiter, so more input is
	    // needed before scanning on.
	    if (i == available) {
		int shiftPos = fill();

		// fill may have moved the bytes to index 0; lineStart keeps the line start in step with
		// that move.
		lineStart -= shiftPos;

		// Still no new byte: end of stream, or a full buffer that may not grow. The rest is
		// returned as a line without a delimiter.
		if (i == available) {
		    // fill() could not add lines ...
		    break;
		}
	    }

	    // current character
	    byte byte0 = buffer[lineStart + i];

	    switch (byte0) {
	    case 0x0A:
		// found LF - line delimiter
		lineDelimiterLength = 1;
		lineDelimiter = LF;

		gotLine = true;
		break;

	    case 0x0D:
		// found CR - may happen in CRLF
		if (i + 1 == available) {
		    // CR was last character in buffer - cannot decide if
		    // followed by LF or not
		    lineDelimiterLength = 1;

		    // A CR at the buffer end is settled by a single byte from the underlying stream; an LF
		    // read here is used up and never enters the buffer, so only the CR byte is taken from
		    // the buffer.
		    int b = in.read();
		    if (b == -1) {
			lineDelimiter = CR;
		    } else if (b == 0x0A) {
			lineDelimiter = CRLF;
		    } else {
			// keep b (is the first character of the next line)
			((PushbackInputStream) in).unread(b);
			lineDelimiter = CR;
		    }
		} else {
		    // Both CR and LF are buffered, so the two bytes count together as one delimiter.
		    if (buffer[lineStart + i + 1] == 0x0A) {
			// CRLF!
			lineDelimiterLength = 2;
			lineDelimiter = CRLF;
		    } else {
			// CR followed by something else - must be line delim
			lineDelimiterLength = 1;
			lineDelimiter = CR;
		    }
		}

		gotLine = true;
		break;
	    }

	    if (!gotLine) {
		// no line delimiter - continue with the next character
		i++;
	    }
	}

	// The string covers only the line bytes; the delimiter is left out, but skipped below.
	String ret = Util.toASCIIString(buffer, lineStart, i);

	// The read position moves past the line and its delimiter, so the next read starts on the next
	// line.
	readPos += i + lineDelimiterLength;
	available -= i + lineDelimiterLength;

	this.lineStart = lineStart;
	this.lineLength = i;

	return ret;
    }


    /**
     * Not supported.
     */
    public synchronized void reset() throws IOException {
	throw new IOException("mark/reset not supported");
    }


    /**
     * Set this buffered line input stream growable.
     *
     * @param growable boolean if true buffered line input stream can be grow.
     */
    void setGrowable(boolean growable) {
	this.growable = growable;
    }

     /**
     * Skip over and discard data from the input stream.
     *
     * @param n
     *            the number of bytes to skip.
     *
     * @return the number of bytes skipped.
     *
     * @exception IOException
     *                if an I/O error occurs.
     */
    public long skip(long n) throws IOException {
	int skipped = 0;

	if ((n > 0) && !closed) {
	    // Casting to int truncates a long over Integer.MAX_VALUE; at most the buffered bytes are
	    // skipped, and a skip never reads past them.
	    int toSkip = (int) n;

	    if (!endOfStream && (available <= 0)) {
		fill();
	    }

	    if (available > 0) {
		skipped = (available >= toSkip) ? toSkip : available;

		readPos += skipped;
		available -= skipped;
	    }
	}

	return skipped;
    }
}
