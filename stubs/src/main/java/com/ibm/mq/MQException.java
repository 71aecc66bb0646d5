package com.ibm.mq;

import java.io.OutputStreamWriter;

/**
 * Stand-in for the MQ client's exception: a completion code and a reason code (2033 no message,
 * 2009 connection broken, 2538 host not available).
 */
public class MQException extends Exception {

	/** Where the client classes would print their errors; the stand-in prints nothing */
	public static volatile OutputStreamWriter log = null;

	public int completionCode;

	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("Completion Code '" + completionCode + "', Reason '" + reasonCode + "'");
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
