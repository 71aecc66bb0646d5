package com.pelderio.rnet.a2a.client;

/**
 * A2AException subtype, so header problems can be caught apart from other A2A errors.
 */
public class A2AInvalidHeaderException extends A2AException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   */
  public A2AInvalidHeaderException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param e
   *          The main exception
   */
  public A2AInvalidHeaderException(Exception e) {
    super(e);
  }

  /**
   * Constructor
   * 
   * @param message
   *          The exception message
   */
  public A2AInvalidHeaderException(String message) {
    super(message);
  }
}
