/*
 * Holds one socket with its direction, UP or DOWN, and a pool status of AVAILABLE, BUSY or INVALID
 * that A2AClient reads and sets.
 */
package com.pelderio.rnet.a2a.client;

import java.net.Socket;


public class A2AClientConnection
{
	private Socket	socket		= null;
	int				type;
	public static final int	UP			= 0;
	public static final int	DOWN		= 1;

	public static final int AVAILABLE	= 0;
	public static final int	BUSY		= 1;
	public static final int	INVALID		= 2;

	/**
	 * Starts AVAILABLE; status and lock are public fields with no synchronization of their own.
	 */
	public int				status		= AVAILABLE;
	public Object			lock		= null;

	public A2AClientConnection(final Socket s, final A2AClient c, final int type)
	{
		this.socket = s;
		this.type = type;
		this.lock = new Object();
	}

	public Socket getSocket()
	{
		return this.socket;
	}

	public int getStatus()
	{
		return this.status;
	}

	public int getType()
	{
		return this.type;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

}
