/*
 * Checked exception the update steps throw when a check on the installation or update content
 * fails.
 */
package com.pelderio.rnet.a2a.update;

class A2AUpdateException extends Exception
{
	private static final long	serialVersionUID	= 1L;
	
	public A2AUpdateException()
	{
		
	}
	
	public A2AUpdateException(String msg)
	{
		super(msg);
	}
}
