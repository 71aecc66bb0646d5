package com.pelderio.rnet.a2a.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * A2AUpdateFileObject is one file of the A2A home that an update adds, changes or deletes.
 * The file is known by its full path; a text file is written as given, a binary file is given
 * in Base64.
 */
public class A2AUpdateFileObject {
	// true for a text file, false for a binary file
	boolean textFile = true;
	// the full path of the file
	String filePath = null;
	
	/**
	 * A text (true) or binary (false) file, by its name, its folder and its full path.
	 */
	public A2AUpdateFileObject(boolean _textFile, String _fileName, String _fileLocation, String _filePath) {
		textFile = _textFile;
		filePath = _filePath;
	}
	
	/**
	 * A file that is only checked or deleted, by its name, its folder and its full path.
	 */
	public A2AUpdateFileObject(String _fileName, String _fileLocation, String _filePath) {
		this(true, _fileName, _fileLocation, _filePath);
	}
	
	/**
	 * Tell whether the file exists.
	 */
	public boolean exists() {
		return new File(filePath).exists();
	}
	
	/**
	 * Write the file with the given data (text, or Base64 for a binary file), replacing its content.
	 */
	public void createFile(String _data) throws IOException {
		// line breaks inside the Base64 data are skipped
		byte[] bytes = textFile ? _data.getBytes() : Base64.getMimeDecoder().decode(_data);
		FileOutputStream out = new FileOutputStream(filePath);
		out.write(bytes);
		out.close();
	}
	
	/**
	 * Delete the file; false if it could not be deleted.
	 */
	public boolean deleteFile() {
		return new File(filePath).delete();
	}
}
