package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an MQ message: its descriptor fields and a data buffer written as text and read
 * back as bytes. The client always sets characterSet 1208, UTF-8.
 */
public class MQMessage {

	public int characterSet = 1208;

	public String format = "        ";

	public int persistence = 2;

	/** In tenths of a second, -1 without limit */
	public int expiry = -1;

	public byte[] messageId = new byte[24];

	public byte[] correlationId = new byte[24];

	public String applicationIdData = "";

	byte[] data = new byte[0];

	private int cursor = 0;

	/** The buffer grows as needed; the size is only a hint */
	public void resizeBuffer(int size) throws IOException {
	}

	public int getMessageLength() throws IOException {
		return data.length;
	}

	public void readFully(byte[] b) throws IOException {
		if (cursor + b.length > data.length)
			throw new EOFException();
		System.arraycopy(data, cursor, b, 0, b.length);
		cursor += b.length;
	}

	public void writeString(String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[data.length + b.length];
		System.arraycopy(data, 0, all, 0, data.length);
		System.arraycopy(b, 0, all, data.length, b.length);
		data = all;
	}

	void setData(byte[] data) {
		this.data = data;
		cursor = 0;
	}
}
