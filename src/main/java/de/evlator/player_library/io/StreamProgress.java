package de.evlator.player_library.io;

/**
 * Tracks progress of stream related actions.
 * 
 */
@SuppressWarnings( "javadoc" )
public class StreamProgress {

	long progressed = 0L;

	private long length = -1L;

	/** If set to <code>true</code>, pumping with this progress stops before the next write. */
	boolean abort = false;

	public long getProgressed() {

		return progressed;
	}

	public long getLength() {

		return length;
	}
	
	public void setLength(long val)
	{
		length = val;
	}

	public boolean isEnd() {

		// With the initial length of -1 this is true from the start, before anything has been
		// read.
		return length <= progressed;
	}

	public boolean isAborted(){
		
		return abort;
	}

	
	public void abort() {
		
		abort = true;
		
	}

}
