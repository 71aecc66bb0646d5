package com.ibm.mq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for an MQ queue manager connection: one TCP connection to MQEnvironment.hostname:port,
 * where the stand-in queue manager program (com.pelderio.rnet.a2a.stubs.Gateway) serves PUT and
 * GET. Nothing listening there gives reason 2538, as the real client does.
 */
public class MQQueueManager {

	private Socket socket;

	DataInputStream in;

	DataOutputStream out;

	public MQQueueManager(String queueManagerName) throws MQException {
		try {
			socket = new Socket(MQEnvironment.hostname == null ? "127.0.0.1" : MQEnvironment.hostname,
					MQEnvironment.port);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			throw new MQException(2, 2538, this);
		}
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		return new MQQueue(this, queueName);
	}

	public void disconnect() throws MQException {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
