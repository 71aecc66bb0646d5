package com.pelderio.rnet.a2a.client;

/**
 * Has no cause-wrapping constructor, so an underlying MQException must be described in the
 * message.
 */
public class A2AMQException extends A2AException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   */
  public A2AMQException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message
   *          The exception message
   */
  public A2AMQException(String message) {
    super(message);
  }
}
