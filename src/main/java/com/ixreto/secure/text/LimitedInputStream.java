/*
 * Wraps a stream and reports end of file once limit bytes have been consumed, counting from
 * construction. limit starts at -1, so until setLimit is called every read returns -1, available
 * returns 0 and skip returns 0. position counts bytes consumed through this wrapper, and mark and
 * reset save and restore it along with the wrapped stream's own mark.
 */
package com.ixreto.secure.text;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream
{
    // End of file delimited by limiting
    private final InputStream wrapped;
    /**
     * -1 means no limit has been set yet, which blocks all reads.
     */
    private long limit = -1;

    // Analog to FilterInputStream
    private long position = 0;
    /**
     * -1 means no mark is pending.
     */
    private long markPosition = -1;

    public LimitedInputStream(InputStream wrapped)
    {
        this.wrapped = wrapped;
    }

    /*
     ** Read interface
     */

    @Override
    public int available() throws IOException
    {
        // The remaining count is clamped to int and to what the wrapped stream has ready; for
        // example, limit 10, position 4 and 100 bytes ready give 6.
        long available = this.limit - this.position;

        if (0 < available) {
            if (Integer.MAX_VALUE < available) {
                available = Integer.MAX_VALUE;
            }
            available = Math.min((int)available, this.wrapped.available());
        } else
            available = 0;

        return (int)available;
    }

    @Override
    public void close() throws IOException
    {
        this.wrapped.close();
        this.markPosition = -1;
    }

    @Override
    public synchronized void mark(int readLimit)
    {
        long available = this.limit - this.position;

        if (0 <  available) {
            // The read limit is capped at the bytes left before the end mark.
            if (readLimit > available) {
                readLimit = (int)available;
            }
            this.wrapped.mark(readLimit);
            // A mark is recorded only when bytes remain; otherwise a later reset does nothing.
            this.markPosition = this.position;
        }
    }

    @Override
    public boolean markSupported()
    {
        return this.wrapped.markSupported();
    }

    @Override
    public int read() throws IOException
    {
        int ret = -1;

        if (this.position < this.limit) {
            ret = this.wrapped.read();
            // position advances by one even when the wrapped stream returned -1.
            this.position++;
        }

        return ret;
    }

    @Override
    public synchronized void reset() throws IOException
    {
        // A mark can be used once; it is cleared after the reset, so a second reset leaves
        // position unchanged.
        if (0 <= this.markPosition) {
            this.wrapped.reset();
            this.position = this.markPosition;
            this.markPosition = -1;
        }
    }

    @Override
    public long skip(long byteCount) throws IOException
    {
        long ret = 0;
        long skipable = this.limit - this.position;

        if (0 < skipable) {
            // A skip is capped at the bytes left, and position advances by the amount the wrapped
            // stream actually skipped.
            if (byteCount > skipable) {
                byteCount = skipable;
            }
            ret = this.wrapped.skip(byteCount);
            this.position += ret;
        }

        return ret;
    }

    /**
     * Extended Read interface
     */
    @Override
    public int read(byte buffer[]) throws IOException
    {
        int ret = -1;

        long available = this.limit - this.position;

        if (0 < available) {
            int want = buffer.length;
            // The request is cut to the bytes left, so a read never goes past the limit.
            if (want > available) {
                want = (int)available;
            }

            ret = this.wrapped.read(buffer, 0, want);
            this.position += ret;
        }

        return ret;
    }

    @Override
    public int read(byte buffer[],  int offset, int length) throws IOException
    {
        int ret = -1;

        long available = this.limit - this.position;

        // An offset past the end of the buffer returns -1 without reading; otherwise the request
        // is the smaller of the free space and length, capped at the bytes left, for example
        // buffer 10, offset 4, length 8 and 3 left give 3.
        if (0 < available && offset <= buffer.length) {
            int want = Math.min(buffer.length - offset, length);
            if (want > available) {
                want = (int)available;
            }

            ret = this.wrapped.read(buffer, offset, want);
            this.position += ret;
        }

        return ret;
    }

    public void setLimit(long limit)
    {
        // The limit cannot be negative or below what has already been read, but it may be raised
        // or lowered at any other time.
        if (0 > limit || this.position > limit) {
            throw new IllegalArgumentException("bad EOF mark " + limit + " while already read " + this.position);
        }

        this.limit = limit;
    }
}
