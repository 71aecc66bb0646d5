package com.pelderio.rnet.a2a.update;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.pelderio.rnet.a2a.client.A2AMessage;
import com.pelderio.rnet.a2a.client.A2AUtils;

/**
 * Helpers of the update: time stamps and files.
 */
public class A2AUpdateUtils {
	
	/**
	 * The current time as the stored messages name it (yyyyMMdd_HHmmssSSS), usable as a file or folder name.
	 */
	public static String createTimeStamp() {
		return A2AUtils.formatTime(A2AMessage.dateFormat);
	}
	
	/**
	 * Write a text into a file, replacing its content.
	 */
	public static void writeStringInFile(String _path, String _text) throws IOException {
		FileWriter writer = new FileWriter(_path);
		writer.write(_text);
		writer.close();
	}
	
	/**
	 * Keep a copy of a file beside it, named <file>.save; a missing file throws.
	 */
	public static void saveFile(String _path) throws IOException {
		Files.copy(Paths.get(_path), Paths.get(_path + ".save"), StandardCopyOption.REPLACE_EXISTING);
	}
}
