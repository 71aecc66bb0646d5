package com.pelderio.rnet.a2a.install;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Dictionary that loads a dictionary.dico
 * 
 * 
 */
public class A2ADico {
	/**
	 * For testing only: args[0] the file to load, args[1] the file charset, args[2] the key to search in the
	 * dictionary, args[3] the data to insert in the message
	 */
	public static void main(String[] args) throws Exception {
		// Arguments are read by position, so all four are required.
		System.out.println("Trying to load file: " + args[0] + " ...");
		A2ADico dico = new A2ADico(args[0], args[1]);
		System.out.println(dico.translate(args[2],args[3]));
		System.exit(0);

	}

	/**
	 * The key=value set
	 */
	private HashMap<String, String> entries = new HashMap<String, String>();

	/**
	 * The separator between key and value
	 */
	private final static String separator = "=";

	/**
	 * Default constructor, the dico is loads with the default charset
	 * 
	 * @param stream
	 *            The input stream containing the dictionary to load
	 */
	public A2ADico(InputStream stream, String charset) {
		// A null charset falls back to ISO-8859-1. Load errors are printed, not thrown, so the
		// dictionary can end up empty or partial, and translate then returns keys unchanged.
		FileInputStream in = null;
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		try {
			in = null;
			load(new InputStreamReader(stream, charset));

		} catch (IOException e) {
			System.out.println("Could not load the dictionary");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor for loading a file with another charset than the default charset
	 * 
	 * @param file
	 *            The file containing the dictionary
	 * @param charset
	 *            The charset to use while reading the dictionary
	 */
	public A2ADico(String file, String charset) {
		FileInputStream in = null;
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		try {
			in = new FileInputStream(file);
			load(new InputStreamReader(in, charset));

		} catch (IOException e) {
			System.out.println("Could not load the dictionary");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * This method reads the key=value lines of the dictionary and stores them
	 * in the dictionary map
	 * 
	 * @param inputReader
	 *            Reader to read from
	 * @throws Exception
	 *             in case of a problem
	 */
	private void load(InputStreamReader inputReader) throws Exception {
		BufferedReader in = new BufferedReader(inputReader);
		String line = null;
		String key, value;

		int sepIndex = -1;

		// Empty lines, lines starting with "#" and lines without "=" are skipped.
		while ((line = in.readLine()) != null) {
			if ((line != null) && ((line.length() == 0) || (line.startsWith("#")))) {
				// We check that the line is not empty and that it does not
				// start with '#'
				continue;
			}
			if ((sepIndex = line.indexOf(separator)) == -1)
				continue;
			// The split is on the first "=", so a value may itself contain "=". The key is trimmed
			// but the value is not, and a later duplicate key overrides an earlier one.
			key = line.substring(0, sepIndex).trim();
			value = line.substring(sepIndex + separator.length());

			// "<br>" becomes the platform line separator, so one dictionary line can hold a
			// multi-line message.
			entries.put(key, value.replaceAll("<br>", System.getProperty("line.separator")));

		}
	}

	/**
	 * Translate an object using a datas tab
	 * 
	 * @param key
	 *            The object to translate
	 * @return The translated object
	 */
	public String translate(String key) {
		return translate(key, null);
	}

	/**
	 * Translate an object using a datas tab
	 * 
	 * @param key
	 *            The object to translate
	 * @param params
	 *            data which can be merged in the translation
	 * @return The translated object
	 */
	public String translate(String key, String params) {
		String out = null;

		try {

			out = entries.get(key);

			// An unknown key is returned as its own translation, e.g. translate("abc") gives
			// "abc".
			if (out == null) {
				// no transform for the string: key
				out = key;
			}

			if (out != null && params != null) {
				// Parameters are "|"-separated and fill {0}, {1}, ... in order. For "Copy {0} to
				// {1}" and "a|b" the result is "Copy a to b". split drops trailing empty parts, so
				// "a||" yields one element and {1} stays in the text.
				String[] paramsTable = params.split("\\|");

				for (int j = 0; j < paramsTable.length; j++) {
					// here we search the string "{j}" in the string and replace
					// it by the element j in the parameters
					out = out.replace("{" + j + "}", paramsTable[j]);
				}
			}
		} catch (Exception e) {
			// On any exception the text substituted so far is returned.
			System.err.println(key + " " + params + " " + e);
		}
		return out;
	}

}
