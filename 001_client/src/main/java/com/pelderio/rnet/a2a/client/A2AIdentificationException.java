/*
 * Checked A2AException subtype with an optional message and no behavior of its own.
 */
package com.pelderio.rnet.a2a.client;

public class A2AIdentificationException extends A2AException {

    private static final long serialVersionUID = 1L;

    public A2AIdentificationException() {
        super();
    }

    public A2AIdentificationException(String message) {
        super(message);
    }
}
