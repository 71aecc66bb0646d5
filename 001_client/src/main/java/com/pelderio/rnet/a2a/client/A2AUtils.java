package com.pelderio.rnet.a2a.client;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * This class provides useful utility methods.
 * 
 */
public class A2AUtils {
	
	/**
	 * Build a message ID of 24 characters from pseudo random numbers seeded with the userId
	 * and the current time in milliseconds
	 * 
	 * @param userId the user id, a random one is used if null or empty
	 * @return the message ID
	 */
	public static byte[] buildMsgID (String userId) {
		
		byte[] bid = null;
		
		// No userId was passed as a parameter, use a random one
		if (userId == null || userId.length () == 0) {
			userId = A2AUtils.getRandomUserId ();
		}
		
		// Calculate the hashcode of the userId, it will be used as the seed of the first Random
		int hashcode = userId.hashCode ();
		// Seeded from the userId hash, so uid is the same for every call with the same userId.
		Long hash = new Long (hashcode);
		
		// Generate an initial pseudo random int with the seed
		Random rand = new Random (hash);		
		// Math.abs(Integer.MIN_VALUE) stays negative, so any part may start with '-'.
		String uid = Integer.valueOf (Math.abs (rand.nextInt ())).toString ();
		
		// Use the current time in milliseconds as a seed
		Long time = new Date ().getTime ();
		
		// Generate a second pseudo random int with the new seed
	    Random rand2 = new Random (time);
	    String rdm = Integer.valueOf (Math.abs (rand2.nextInt ())).toString ();
	    
		// Generate a third pseudo random int with a default seed
		String sid = Integer.valueOf (Math.abs ((new Random ()).nextInt ())).toString ();
		
		// Concatenate all elements intro a single varchar
		String msgID = rdm.concat (uid).concat (sid);
		
		// Truncate the String if it exceed 24 characters
		if (msgID.length () > 24) {
			msgID = msgID.substring (0, 24);
		}
		
		// pad the String if it contain less than 24 characters
		else {
			// Shorter IDs get leading blanks, e.g. 21 characters become 3 spaces followed by the
			// 21 characters.
			msgID = A2AUtils.leftPad (msgID, 24);			
		}
		
		try {
			// Every character is ASCII, so the result is 24 bytes.
			bid = msgID.getBytes ("UTF8");			
		}
		
		catch (UnsupportedEncodingException e) {/*ignored*/}
		
		return bid;
	}
	
	
	/**
	 * Format the message ID byte[] in a String of hex values
	 * 
	 * @param bytes tehe message ID byte[]
	 * @return the formated String
	 */
	public static String formatMsgID (byte[] bytes) {
		String buffer = "";
		
		if (bytes == null) {
			return null;
		}
			
		for (int i = 0; i < bytes.length; i++) {
			// Bytes are signed: -100 gives "ffffff9c", and keeping the last two characters yields
			// "9c".
			int tempInt = (new Byte (bytes [i])).intValue ();
			String tempString = Integer.toHexString (tempInt);

			if (tempInt == 0) {
				tempString = "00";
			}
			
			else if (tempInt < 16) {
				tempString = "0".concat (tempString);
			}
			
			tempString = tempString.substring (tempString.length () - 2);

			buffer = buffer.concat (tempString);
		}

		// Two hex characters per byte, so a 24 byte ID gives 48 characters; an empty array gives
		// "".
		return (buffer);
	}

	
	/**
	 * Format the current time using the passed pattern
	 * 
	 * @param format the pattern used to format the time
	 * @return a String reprenting the current time
	 */
	public static String formatTime (String format) {
		
		Calendar now = java.util.Calendar.getInstance ();
		// A new formatter per call, so no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat (format);
		
		return sdf.format (now.getTime ());
	}
	
	
	/**
	 * Retrieve the value of an attribute from a passed header
	 * 
	 * @param header the header
	 * @param attribute the name of the attribute
	 * @return the value of the attribute
	 * 
	 * @throws A2AInvalidHeaderException if the passed header had an invalid format
	 */
	public static String getAttributeValue (String header, String attribute) 
		throws A2AInvalidHeaderException {
		
		if (header == null || attribute == null) {
			throw new NullPointerException ();
		}
			
		// Search the attribute name without regard to case
		int index = header.toLowerCase ().indexOf (attribute.toLowerCase () + "=\"");
		
		if (index == -1) return null;
		
		// Skips the name and the two characters =" so that index points at the first character of
		// the value.
		index += attribute.length () + 2;
		int index2 = header.indexOf ("\"", index);
		
		if (index2 == -1) {
			throw new A2AInvalidHeaderException ("Invalid element format");
		}
			
		else {
			// The value keeps its original case; name="" gives an empty string.
			return header.substring (index, index2);
		}				
	}
	
	
	/**
	 * Generate a random userId using 5 lower case letters.
	 * 
	 * @return a random userId
	 */
	private static String getRandomUserId () {
		String alphabet [] = {"a", "b", "c", "d", "e", "f", "g", "h", 
				"i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", 
				"t", "u", "v", "w", "x", "y", "z"};
		
		String returnId = "";
		String temp = "";
		
		Random rnd = null;
		rnd = new Random ();
		
		// Five letters drawn from 26, giving 26^5 possible ids.
		for (int i = 0; i < 5; i++) {
			int index = Integer.valueOf (rnd.nextInt (26)).intValue ();
			temp = alphabet[index];
			returnId += temp;
		}
	
		return returnId;
	}

	
	/**
	 * This method add trailing ' ' (blanks) to the left of the passed string tu fill the passed space
	 * 
	 * @param string the string to pad
	 * @param width the number of character returned in the String
	 * 
	 * @return the padded String
	 */
	private static String leftPad (String string, int width) {
		
		// If the string is already width long or longer, dif is zero or negative and it is returned
		// unchanged.
		int dif = width - string.length ();
		String tempString = new String ();
		
		for (int i = 0; i < dif; i++) {
			tempString = tempString.concat (" ");
		}
			
		tempString = tempString.concat (string);

		return (new String (tempString));
	}
}
