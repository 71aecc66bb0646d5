/*
 * Accepts TCP clients on one port and, for each, starts a daemon A2AClientRequestListener thread
 * in a shared thread group, named CRL plus a running count. run binds the server socket, then
 * loops on accept until stopRunning clears the flag and closes the socket, which makes a blocked
 * accept throw and the loop end. dump writes the listener state and has each live request thread
 * dump itself.
 */
package com.pelderio.rnet.a2a.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class A2AClientConnectionsListener extends Thread
{
	private Logger log = Logger.getLogger(A2AClientConnectionsListener.class.getName());
	private ServerSocket server = null;
	private int port;
	private boolean runAgain = true;
	/**
	 * Parent group of every request thread, which is how dump finds them.
	 */
	ThreadGroup reqLsnrGrp = null;

	public A2AClientConnectionsListener(final String name, final String _port) throws IOException
	{
		super(name);

		reqLsnrGrp = new java.lang.ThreadGroup("ReqLsnrGrp");

		try
		{
			// An invalid port ends the whole JVM, as a failure to bind it does.
			port = Integer.parseInt(_port);
		}
		catch (final NumberFormatException nfe)
		{
			log.fatal("The server port number: " + _port + " is not valid");
			System.exit(1);
		}
	}

	public void dump(final BufferedWriter writer, final String depth) throws IOException
	{
		writer.write(depth + "<A2AClientConnectionsListener oid=\"" + hashCode() + "\">");
		writer.newLine();
		writer.write(depth + "\t<threadName>" + getName() + "</threadName>");
		writer.newLine();
		writer.write(depth + "\t<port>" + port + "</port>");
		writer.newLine();
		writer.write(depth + "\t<runAgain>" + runAgain + "</runAgain>");
		writer.newLine();
		writer.write(depth + "\t<activeThreads>" + reqLsnrGrp.activeCount() + "</activeThreads>");
		writer.newLine();
		// activeCount is only an estimate, so 10 spare slots absorb threads started meanwhile.
		// enumerate drops any extras and gives the number it filled.
		final Thread[] reqLsnrTable = new Thread[reqLsnrGrp.activeCount() + 10];
		final int count = reqLsnrGrp.enumerate(reqLsnrTable);
		for (int i = 0; i < count; i++)
		{
			((A2AClientRequestListener) reqLsnrTable[i]).dump(writer, depth + "\t");
			writer.newLine();
		}
		writer.write(depth + "</A2AClientConnectionsListener>");
	}

	public void run()
	{

		try
		{
			// server stays null until this line, so stopRunning needs run to have reached it.
			server = new ServerSocket(port);
			log.info("Listening on port " + port);
		}
		catch (final SecurityException se)
		{
			log.fatal("The listen operation is not allowed on port: " + port, se);
			System.exit(1);
		}
		catch (final IOException ioe)
		{
			log.error("Cannot listen on this port: " + port, ioe);
			System.exit(1);
		}

		int index = 0;
		while (runAgain)
		{
			try
			{

				log.debug("Waiting for client connections");
				final Socket client = server.accept();

				log.debug("Connection accepted");
				// Threads are named CRL1, CRL2 and so on, in accept order.
				index++;
				final A2AClientRequestListener rlt = new A2AClientRequestListener(reqLsnrGrp, "CRL" + index, client);
				// Daemon threads do not keep the JVM running once other threads end.
				rlt.setDaemon(true);
				rlt.start();
			}
			catch (final java.net.SocketException se)
			{
				// After stopRunning closes the socket, accept throws here and the loop sees
				// runAgain false; other socket errors just loop again.
				log.debug("Socket exception");
			}
			catch (final SecurityException se)
			{
				log.error("The listen operation is not allowed on port : " + port, se);
			}
			catch (final IOException ioe)
			{
				log.error("IOException", ioe);
			}

		}
	}

	public void stopRunning()
	{
		// Cleared before the close, so the woken accept loop stops instead of retrying.
		runAgain = false;

		try
		{
			server.close();
		}
		catch (final IOException e)
		{
			log.error("Exception a server.close()", e);
		}
	}
}
