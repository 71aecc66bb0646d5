/*
 * Checked A2AException that getConnection throws when the wait times out or is interrupted.
 */
package com.pelderio.rnet.a2a.client;

public class A2AGetConnectionException extends A2AException {

    private static final long serialVersionUID = 1L;

    public A2AGetConnectionException() {
        super();
    }

    public A2AGetConnectionException(String message) {
        super(message);
    }
}
