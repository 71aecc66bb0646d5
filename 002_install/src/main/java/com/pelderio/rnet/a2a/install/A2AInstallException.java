/*
 * Checked installer exception, built empty, from a message, or wrapping another exception as its
 * cause.
 */
package com.pelderio.rnet.a2a.install;

/**
 * A2A client exception
 * 
 * 
 */
public class A2AInstallException extends Exception {

	private static final long serialVersionUID = 1L;

	public A2AInstallException() {
		super();
	}

	public A2AInstallException(Exception e) {
		super(e);
	}

	public A2AInstallException(String msg) {
		super(msg);
	}

}
