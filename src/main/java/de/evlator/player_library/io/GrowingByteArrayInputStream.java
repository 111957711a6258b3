/*
 * Holds all buffered state for a pair of streams: this reader and a GrowingByteArrayOutputStream
 * whose writes are forwarded here, each public constructor creating and wiring its partner. Live
 * bytes occupy aBuffer from aOffset for aLength bytes. Writes append after them through ensure,
 * which compacts or grows the array, and reads consume from the front. Besides reading, the buffer
 * can be copied out, decoded to a string, drained into another stream or cleared, all under the
 * instance lock.
 */
package de.evlator.player_library.io;

import android.support.annotation.NonNull;

import de.evlator.player_library.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * In-memory pipe. Bytes written through the paired output stream are appended after aOffset +
 * aLength and read from aOffset. Reads never block and return -1 whenever nothing is buffered,
 * even if more is written later (a read of no bytes returns 0).
 */
public class GrowingByteArrayInputStream extends InputStream
{
    /**
     * Partner stream; set by whichever side is constructed first.
     */
    GrowingByteArrayOutputStream aOutput;
    private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

    private boolean aClosed;

    private int aOffset;
    private int aLength;

    private int aGrowSize;

    static final int DEFAULT_GROWSIZE = 32768; // 32k

    /**
     * With pInitialize false the partner's constructor sets aOutput, so the two constructors do
     * not keep creating each other.
     */
    GrowingByteArrayInputStream(final int pGrowSize, final boolean pInitialize)
    {
        if (pInitialize)
        {
            aOutput = new GrowingByteArrayOutputStream(pGrowSize, false);
            aOutput.aInput = this;
        }

        aGrowSize = pGrowSize;
    }

    public GrowingByteArrayInputStream()
    {
        this(DEFAULT_GROWSIZE);
    }

    public GrowingByteArrayInputStream(final int pGrowSize)
    {
        this(pGrowSize, true);
    }

    public OutputStream getOutputStream()
    {
        return aOutput;
    }

    @Override
    public synchronized void close() throws IOException
    {
        // Closing twice throws; since the output's close delegates here, closing both ends also
        // throws.
        if (aClosed)
        {
            throw new IOException();
        }
        else
        {
            aClosed = true;

            aBuffer = null;
            aLength = 0;
        }
    }

    @Override
    public synchronized int available() throws IOException
    {
        return aLength;
    }

    @Override
    public synchronized int read() throws IOException
    {
        if (aClosed)
        {
            throw new IOException();
        }
        else
        {
            if (aLength == 0)
            {
                return -1;
            }
            else
            {
                aLength--;
                // Masking to 0..255 keeps a byte value of -1 apart from the end-of-data result.
                return aBuffer[aOffset++] & 0xFF;
            }
        }
    }

    @Override
    public int read(@NonNull final byte[] pBuffer) throws IOException
    {
        return read(pBuffer, 0, pBuffer.length);
    }

    @Override
    public synchronized int read(@NonNull final byte[] pBuffer, final int pOffset, final int pLength) throws IOException
    {
        if (aClosed)
        {
            throw new IOException();
        }
        else
        {
            // No buffered bytes gives -1 rather than waiting for the writer; a request for no bytes
            // gives 0.
            final int length = Math.min(aLength, pLength);

            if (length > 0 || pLength == 0)
            {
                System.arraycopy(aBuffer, aOffset, pBuffer, pOffset, length);

                aLength -= length;
                aOffset += length;

                return length;
            }
            else
            {
                return -1;
            }
        }
    }


    void write(final byte[] pBuffer) throws IOException
    {
        write(pBuffer, 0, pBuffer.length);
    }

    synchronized void write(final byte[] pBuffer, final int pOffset, final int pLength) throws IOException
    {
        // After ensure the free space behind the live bytes holds pLength, so the copy lands at
        // aOffset + aLength within the array.
        ensure(pLength);

        System.arraycopy(pBuffer, pOffset, aBuffer, aOffset + aLength, pLength);

        aLength += pLength;
    }

    synchronized void write(final int pOneByte) throws IOException
    {
        ensure(1);

        aBuffer[aOffset + aLength++] = (byte) pOneByte;
    }


    private void ensure(final int pLength)
    {
        // Three cases: the tail already has room; the total free space suffices, so the live bytes
        // are shifted to index 0; or the array grows. Growth adds pLength rounded up to whole grow
        // steps, e.g. a step of 32768 and 70000 bytes give 3 steps, 98304 added, before
        // Helper.idealByteArraySize adjusts the size.
        if (aBuffer.length - aOffset - aLength < pLength)
        {
            if (aBuffer.length - aLength < pLength)
            {
                final int oldSize = aBuffer.length;
                final int segs = pLength / aGrowSize;
                final int rest = pLength % aGrowSize;
                final int newSize = oldSize + (rest == 0 ? segs : segs + 1) * aGrowSize;

                final byte[] newBuffer = new byte[Helper.idealByteArraySize(newSize)];

                System.arraycopy(aBuffer, aOffset, newBuffer, 0, aLength);

                aBuffer = newBuffer;
                aOffset = 0;
            }
            else
            {
                if (aOffset < aBuffer.length)
                {
                    System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
                }

                aOffset = 0;
            }
        }
    }

    synchronized byte[] getBytes()
    {
        if (aLength > 0)
        {
            final byte[] newBuffer = new byte[aLength];

            // Live bytes are contiguous after every write, so this copy normally takes all of
            // them; the second copy, from index 0, moves bytes only when aOffset + aLength passes
            // the array end.
            System.arraycopy(aBuffer, aOffset, newBuffer, 0, Math.min(aBuffer.length - aOffset, aLength));
            System.arraycopy(aBuffer, 0, newBuffer, Math.min(aBuffer.length - aOffset, aLength), aLength - Math.min(aBuffer.length - aOffset, aLength));

            return newBuffer;
        }
        else
        {
            return Helper.EMPTY_BYTE_ARRAY;
        }
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
                .append(getClass().getName())
                .append("[size=").append(aBuffer != null ? aBuffer.length : 0)
                .append(" growSize=").append(aGrowSize)
                .append(" offset=").append(aOffset)
                .append(" length=").append(aLength)
                .append(" closed=").append(aClosed)
                .append("]")
                .toString();
    }

    synchronized void clear()
    {
        if (!aClosed)
        {
            // A closed stream keeps its null buffer, so clearing does not reopen it.
            aBuffer = Helper.EMPTY_BYTE_ARRAY;
            aOffset = 0;
            aLength = 0;
        }
    }

    /**
     * Returns the backing array itself with the live bytes moved to index 0; it may be longer than
     * the data and later writes may change it, so only the first available() bytes are meaningful.
     */
    synchronized byte[] getBytesNoCopy()
    {
        if (aLength > 0)
        {
            align();

            return aBuffer;
        }
        else
        {
            return Helper.EMPTY_BYTE_ARRAY;
        }
    }

    private static final String EMPTY_STRING = "";

    public String getString()
    {
        return getString(Charset.defaultCharset());
    }

    public synchronized String getString(final Charset pCharset)
    {
        if (aLength > 0)
        {
            // Only a range running past the array end needs aligning; otherwise the bytes are
            // decoded in place.
            if (aOffset + aLength > aBuffer.length)
            {
                align();
            }

            return pCharset.decode(ByteBuffer.wrap(aBuffer, aOffset, aLength)).toString();
        }
        else
        {
            return EMPTY_STRING;
        }
    }

    /**
     * Moves the live bytes to start at index 0. A range past the array end is handled only when it
     * fills the whole array: the array is rotated one byte per pass, leftward aOffset times when
     * aOffset is below half the length, else rightward aLength - aOffset times; e.g. length 8 and
     * offset 6 take 2 rightward passes.
     */
    private void align()
    {
        if (aOffset != 0)
        {
            if (aOffset + aLength > aBuffer.length)
            {
                if (aBuffer.length == aLength)
                {
                    // simple test which one is quicker: move 0 to x or the rest to x
                    final int s = aLength - 1;

                    if (aBuffer.length / 2 > aOffset)
                    {
                        while (aOffset-- != 0)
                        {
                            // move 0 to x
                            final byte b = aBuffer[0];

                            System.arraycopy(aBuffer, 1, aBuffer, 0, s);

                            aBuffer[s] = b;
                        }
                    }
                    else
                    {
                        while (aOffset++ != aLength)
                        {
                            // move the rest to x
                            final byte b = aBuffer[s];

                            System.arraycopy(aBuffer, 0, aBuffer, 1, s);

                            aBuffer[0] = b;
                        }
                    }
                }
            }
            else
            {
                System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
            }

            aOffset = 0;
        }
    }

    /**
     * Writes every buffered byte to pOutputStream in one call and empties the buffer, returning
     * the count; 0 when empty, without touching the stream. Resetting aOffset lets the space be
     * reused.
     */
    synchronized int pump(final OutputStream pOutputStream) throws IOException
    {
        final int r;

        if (aLength > 0)
        {
            pOutputStream.write(aBuffer, aOffset, aLength);

            r = aLength;

            aOffset = 0;
            aLength = 0;
        }
        else
        {
            r = 0;
        }

        return r;
    }
}
