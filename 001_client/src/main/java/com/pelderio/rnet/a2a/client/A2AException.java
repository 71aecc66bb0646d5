/*
 * Base checked exception for the A2A client, built empty, from a message, or wrapping another
 * exception.
 */
package com.pelderio.rnet.a2a.client;

public class A2AException extends Exception {

    private static final long serialVersionUID = 1L;

    public A2AException() {
        super();
    }

    public A2AException(Exception e) {
        super(e);
    }
    
    public A2AException(String msg) {
        super(msg);
    }
}
