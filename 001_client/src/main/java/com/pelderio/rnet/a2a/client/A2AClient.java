/*
 * Represents one remote peer by network name, application and dealer id, and holds its socket
 * connections in two lists by direction. DOWN connections act as a pool: getConnection hands out
 * the first AVAILABLE socket and marks it BUSY, and freeConnection marks it AVAILABLE again
 * through a socket-to-connection map; UP connections are only tracked. removeConnection closes a
 * socket, drops its connection from whichever list holds it and marks it INVALID. getConnection,
 * freeConnection and removeConnection are synchronized on the client; addConnection is not.
 */
package com.pelderio.rnet.a2a.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class A2AClient
{
	private Logger log = Logger.getLogger(A2AClient.class.getName());
	/**
	 * Raw address bytes, 4 for IPv4 or 16 for IPv6; stays null when the name does not resolve.
	 */
	private byte[]							ipAddress					= null;
	private String							netName						= null;
	private String							application					= null;
	private String							dealerId					= null;
	private InetAddress						inetAddress					= null;
	private Vector<A2AClientConnection>		upConnections				= null;
	private Vector<A2AClientConnection>		downConnections				= null;
	private int								index;
	/**
	 * Holds only DOWN connections, keyed by their socket, for freeConnection and removeConnection.
	 */
	private Hashtable<Socket, A2AClientConnection>	connectionFinder			= null;

	public A2AClient(final String nn, final String app, final String dlr, final String clientId, final int i)
	{
		netName = nn;
		application = app;

		dealerId = dlr;

		index = i;

		upConnections = new Vector<A2AClientConnection>();
		downConnections = new Vector<A2AClientConnection>();

		try
		{
			// Resolved once; a failure is only logged and leaves inetAddress and ipAddress null.
			inetAddress = InetAddress.getByName(nn);
			ipAddress = inetAddress.getAddress();
		}
		catch (final java.net.UnknownHostException uhe)
		{
			log.warn("The client " + nn + " is unknown or is not connected");
		}

		this.connectionFinder = new Hashtable<Socket, A2AClientConnection>();

	}
	

	public void addConnection(final A2AClientConnection cnx)
	{
		// Any type other than UP is filed as DOWN.
		if (cnx.getType() == A2AClientConnection.UP)
		{
			upConnections.add(cnx);
		}
		else
		{
			downConnections.add(cnx);
			connectionFinder.put(cnx.getSocket(), cnx);

		}

	}
	

	public void dump(final BufferedWriter writer, final String depth) throws IOException
	{
		A2AClientConnection c = null;
		writer.write(depth + "<A2AClient oid=\"" + hashCode() + "\">");
		writer.newLine();
		writer.write(depth + "\t<id>" + index + "</id>");
		writer.newLine();
		writer.write(depth + "\t<netName>" + netName + "</netName>");
		writer.newLine();
		// An unresolved host is written as the text null.
		writer.write(depth + "\t<ipAddress>" + (inetAddress != null ? inetAddress.getHostAddress() : null) + "</ipAddress>");
		writer.newLine();
		writer.write(depth + "\t<application>" + application + "</application>");
		writer.newLine();
		writer.write(depth + "\t<dealerId>" + dealerId + "</dealerId>");
		writer.newLine();
		writer.write(depth + "\t<upConnections>");
		writer.newLine();
		for (int j = 0; j < upConnections.size(); j++)
		{
			c = upConnections.get(j);
			if (c != null)
			{
				writer.write(depth + "\t\t<connection oid=\"" + c.hashCode() + "\"/>");
				writer.newLine();
			}
		}
		writer.write(depth + "\t</upConnections>");
		writer.newLine();
		writer.write(depth + "\t<downConnections>");
		writer.newLine();
		for (int j = 0; j < downConnections.size(); j++)
		{
			c = downConnections.get(j);
			if (c != null)
			{
				writer.write(depth + "\t\t<connection oid=\"" + c.hashCode() + "\"/>");
				writer.newLine();
			}
		}
		writer.write(depth + "\t</downConnections>");
		writer.newLine();
		writer.write(depth + "</A2AClient>");
	}
	

	public synchronized void freeConnection(final Socket c)
	{
		if (log.isDebugEnabled()) log.debug("Free the client connection");
		// An UP socket is not in the map, so freeing one only logs.
		final A2AClientConnection connection = connectionFinder.get(c);

		if (connection != null)
		{
			connection.setStatus(A2AClientConnection.AVAILABLE);
			if (log.isDebugEnabled()) log.debug("Client connection freed");
		}
		else
		{
			if (log.isDebugEnabled()) log.debug("Could not map the connection");
		}

	}
	

	public String getApplication()
	{
		return application;
	}
	

	public String getCharset()
	{
		// With an unresolved name the lookup receives null.
		return A2A.getEncoding(inetAddress);
	}
	

	public synchronized Socket getConnection()
	{
		log.debug("Try to return a client connection...");
		// Scans in insertion order, reusing the earliest added free connection; the check and the
		// BUSY mark both run under the client lock, so two getConnection calls cannot take the
		// same socket.
		for (int i = 0; i < downConnections.size(); i++)
		{
			final A2AClientConnection cnx = downConnections.elementAt(i);

			if (cnx.getStatus() == A2AClientConnection.AVAILABLE)
			{
				log.debug("Connection " + i + " is available");

				cnx.setStatus(A2AClientConnection.BUSY);
				return cnx.getSocket();

			}
			log.debug("Client connection " + i + " is busy");

		}

		log.debug("Could not find an available client connection");
		// Null when no DOWN connection exists or none is AVAILABLE.
		return null;
	}
	

	public String getDealerId()
	{
		return dealerId;
	}
	

	public int getIndex()
	{
		return this.index;
	}
	

	public InetAddress getInetAddress() throws java.net.UnknownHostException
	{
		// Resolves again on each call when the constructor could not, without keeping the result.
		return inetAddress != null ? inetAddress : InetAddress.getByName(netName);
	}
	

	public byte[] getIpAddress()
	{
		return ipAddress;
	}
	

	public String getNetName()
	{
		return this.netName;
	}
	

	public synchronized void removeConnection(final Socket c)
	{
		if (log.isDebugEnabled()) log.debug("Remove the client connection");
		try
		{
			if (log.isDebugEnabled()) log.debug("Close the socket");
			// The socket is closed first, whatever happens with the lookup below.
			c.close();
			if (log.isDebugEnabled()) log.debug("Socket closed");
		}
		catch (final IOException e)
		{
			log.error("Error closing the socket");
		}

		// connectionFinder holds the DOWN connections only; an UP connection is found in its list.
		A2AClientConnection connection = connectionFinder.get(c);
		// Sockets are compared by identity, so c must be the same object that was given to
		// addConnection.
		for (int i = 0; connection == null && i < upConnections.size(); i++)
		{
			if (upConnections.get(i).getSocket() == c)
				connection = upConnections.get(i);
		}
		if (connection.getType() == A2AClientConnection.DOWN)
		{
			downConnections.remove(connection);
			connectionFinder.remove(c);
		}
		else
		{
			upConnections.remove(connection);
		}

		// Marked INVALID so a reference kept elsewhere no longer reads as AVAILABLE.
		connection.setStatus(A2AClientConnection.INVALID);

		if (log.isDebugEnabled()) log.debug("Socket removed from the client's list");

	}
}
