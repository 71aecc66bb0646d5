package com.ibm.mq;

import java.io.IOException;

import com.pelderio.rnet.a2a.stubs.Gateway;

/**
 * Stand-in for an opened MQ queue: put and get go to the stand-in queue manager over the queue
 * manager's connection. Each message travels as messageId, correlationId, applicationIdData,
 * expiry and data; a lost connection gives reason 2009.
 */
public class MQQueue {

	private MQQueueManager qmgr;

	private String name;

	MQQueue(MQQueueManager qmgr, String name) {
		this.qmgr = qmgr;
		this.name = name;
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		synchronized (qmgr) {
			try {
				qmgr.out.writeUTF("PUT");
				qmgr.out.writeUTF(name);
				writeBytes(message.messageId);
				writeBytes(message.correlationId);
				qmgr.out.writeUTF(message.applicationIdData == null ? "" : message.applicationIdData);
				qmgr.out.writeInt(message.expiry);
				writeBytes(message.data);
				qmgr.out.flush();
				int reason = qmgr.in.readInt();
				if (reason != 0)
					throw new MQException(2, reason, this);
			} catch (IOException e) {
				throw new MQException(2, 2009, this);
			}
		}
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		synchronized (qmgr) {
			try {
				qmgr.out.writeUTF("GET");
				qmgr.out.writeUTF(name);
				writeBytes((options.matchOptions & 2) != 0 ? message.correlationId : null);
				qmgr.out.writeInt((options.options & 1) != 0 ? options.waitInterval : 0);
				qmgr.out.flush();
				int reason = qmgr.in.readInt();
				if (reason != 0)
					throw new MQException(2, reason, this);
				message.messageId = readBytes();
				message.correlationId = readBytes();
				message.applicationIdData = qmgr.in.readUTF();
				message.expiry = qmgr.in.readInt();
				message.setData(readBytes());
			} catch (IOException e) {
				throw new MQException(2, 2009, this);
			}
		}
	}

	/** Nothing to release: the stand-in queue manager keeps no handle */
	public void close() throws MQException {
	}

	private void writeBytes(byte[] b) throws IOException {
		Gateway.writeBytes(qmgr.out, b);
	}

	private byte[] readBytes() throws IOException {
		return Gateway.readBytes(qmgr.in);
	}
}
