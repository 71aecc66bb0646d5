package com.ibm.mq;

/**
 * Stand-in for the MQ client's connection settings: where MQQueueManager connects (the stand-in
 * queue manager program, com.pelderio.rnet.a2a.stubs.Gateway, on loopback).
 */
public class MQEnvironment {

	public static String hostname = null;

	public static String channel = null;

	public static int port = 1414;
}
