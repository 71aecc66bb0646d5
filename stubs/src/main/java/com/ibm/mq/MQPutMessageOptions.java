package com.ibm.mq;

/**
 * Stand-in for the MQ put options; the stand-in queue manager needs none of them.
 */
public class MQPutMessageOptions {

	public int options = 0;
}
