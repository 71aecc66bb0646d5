package com.ibm.mq;

/**
 * Stand-in for the MQ get options: options bit 1 waits, matchOptions bit 2 matches the correlation
 * id, waitInterval in milliseconds (-1 without limit).
 */
public class MQGetMessageOptions {

	public int options = 0;

	public int matchOptions = 3;

	public int waitInterval = 0;
}
