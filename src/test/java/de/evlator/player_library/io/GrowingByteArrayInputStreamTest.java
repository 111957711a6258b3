package de.evlator.player_library.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.junit.Test;

/**
 * The in-memory pipe: bytes that a writer thread appends while another thread pumps the buffer out are kept.
 */
public class GrowingByteArrayInputStreamTest
{
	@Test
	public void bytesWrittenWhilePumpingAreKept() throws Exception
	{
		final GrowingByteArrayInputStream input = new GrowingByteArrayInputStream();
		final OutputStream writer = input.getOutputStream();
		writer.write(new byte[] { 1, 2 });
		final Thread[] appending = new Thread[1];
		final ByteArrayOutputStream target = new ByteArrayOutputStream()
		{
			@Override
			public synchronized void write(final byte[] pBuffer, final int pOffset, final int pLength)
			{
				super.write(pBuffer, pOffset, pLength);
				// the writer thread appends one byte while the pump is writing
				appending[0] = new Thread(() -> {
					try
					{
						writer.write(3);
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				});
				appending[0].start();
				try
				{
					appending[0].join(500);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		};
		assertEquals(2, StreamUtil.pump(input, target));
		appending[0].join();
		assertEquals("the byte appended while pumping was lost", 1, input.available());
		assertEquals(3, input.read());
	}
}
