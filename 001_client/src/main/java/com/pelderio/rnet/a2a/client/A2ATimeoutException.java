package com.pelderio.rnet.a2a.client;

/** 
 * Timeout error returned when the response of the client was not received on time.
 */
public class A2ATimeoutException extends A2AException {
	
    /**
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors only delegate to A2AException, which holds all the state.
	 */
	public A2ATimeoutException () {
		super ();
	}
	
	public A2ATimeoutException (String msg) {
		super (msg);
	}

}
