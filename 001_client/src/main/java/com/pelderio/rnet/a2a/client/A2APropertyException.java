/*
 * Subclass of A2AException that A2AProperties throws when a configuration file or required
 * property cannot be loaded.
 */
package com.pelderio.rnet.a2a.client;

/**
 * Class for A2A property exception.
 */

public class A2APropertyException extends A2AException 
{
	
	private static final long serialVersionUID = 1L;
	public A2APropertyException()
	{
		super();
	}

	public A2APropertyException(String message)
	{
		super(message);
	}
}
