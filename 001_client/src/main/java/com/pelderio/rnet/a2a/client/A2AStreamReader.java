package com.pelderio.rnet.a2a.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drains a stream on its own thread and keeps the whole text read, so that the process writing to
 * it never blocks on a full pipe.
 */
public class A2AStreamReader extends Thread {

	/** the stream to read */
	private InputStream stream = null;

	/** what was read */
	private ByteArrayOutputStream result = new ByteArrayOutputStream();

	/**
	 * Constructor
	 * 
	 * @param stream
	 *            the stream to read to its end
	 */
	public A2AStreamReader(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * Read the stream to its end
	 */
	public void run() {
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = stream.read(buffer)) != -1)
				result.write(buffer, 0, read);
		} catch (IOException e) {
			// the text read so far is kept
		}
	}

	/**
	 * Get the text read, once the thread has ended
	 * 
	 * @return the text read from the stream
	 */
	public String getResult() {
		return result.toString();
	}
}
