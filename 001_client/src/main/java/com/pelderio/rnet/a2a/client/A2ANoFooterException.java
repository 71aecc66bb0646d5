package com.pelderio.rnet.a2a.client;

/**
 * Class for A2A no footer exception.
 */

public class A2ANoFooterException extends A2AException 
{
	
	/**
	 * Keep this unchanged unless the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	public A2ANoFooterException()
	{
		super();
	}

	public A2ANoFooterException(String message)
	{
		super(message);
	}
}
