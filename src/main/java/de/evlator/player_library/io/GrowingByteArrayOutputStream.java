/*
 * Write end of the in-memory pipe: it keeps no buffer of its own and forwards every write, copy,
 * string and clear call to its paired GrowingByteArrayInputStream, which owns the bytes and the
 * lock.
 */
package de.evlator.player_library.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class GrowingByteArrayOutputStream extends OutputStream
{
    GrowingByteArrayInputStream aInput;

    public GrowingByteArrayOutputStream()
    {
        this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE);
    }

    public GrowingByteArrayOutputStream(final int pGrowSize)
    {
        this(pGrowSize, true);
    }

    /**
     * With pInitialize false the input's constructor sets aInput; the public constructors create
     * the input here.
     */
    GrowingByteArrayOutputStream(final int pGrowSize, final boolean pInitialize)
    {
        if (pInitialize)
        {
            aInput = new GrowingByteArrayInputStream(pGrowSize, false);
            aInput.aOutput = this;
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closes the shared input, so later reads from it throw IOException.
        aInput.close();
    }

    @Override
    public void write(final int pOneByte) throws IOException
    {
        aInput.write(pOneByte);
    }

    @Override
    public void write(final byte[] pBuffer) throws IOException
    {
        aInput.write(pBuffer);
    }

    @Override
    public void write(final byte[] pBuffer, final int pOffset, final int pLength) throws IOException
    {
        aInput.write(pBuffer, pOffset, pLength);
    }

    public GrowingByteArrayInputStream getInputStream()
    {
        return aInput;
    }

    public void clear()
    {
        // Empties the pipe, dropping bytes the reader has not consumed.
        aInput.clear();
    }

    public byte[] getBytes()
    {
        return aInput.getBytes();
    }

    public byte[] getBytesNoCopy()
    {
        return aInput.getBytesNoCopy();
    }

    public String getString()
    {
        return aInput.getString();
    }

    public String getString(final Charset pCharset)
    {
        return aInput.getString(pCharset);
    }
}
