/*
 * Subclass of A2AException that adds no fields of its own and is built with or without a message.
 */
package com.pelderio.rnet.a2a.client;

/**
 * Class for A2A recipient exception.
 */

public class A2ARecipientException extends A2AException 
{
	private static final long serialVersionUID = 1L;

	public A2ARecipientException()
	{
		super();
	}

	public A2ARecipientException(String message)
	{
		super(message);
	}

}
