/*
 * Filters a cache folder listing down to message files named as three dot-separated parts ending
 * in .in, shaped like name.yyyyMMdd_HHmmssSSS.in.
 */
package com.pelderio.rnet.a2a.client;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class A2ACacheFilenameFilter implements FilenameFilter
{
	private SimpleDateFormat	dateFormat	= new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

	public boolean accept(File entry, String filename)
	{
		if (!filename.endsWith(".in"))
			return false;

		final String a[] = filename.split("\\.");

		if ((a == null) || (a.length != 3) || (a[1].length() != "yyyyMMdd_HHmmssSSS".length()))
			return false;

		try
		{
			// Only a parse failure rejects the name; the parsed date itself is discarded.
			dateFormat.parse(a[1]);
		}
		catch (final ParseException e)
		{
			return false;
		}

		return true;
	}
}
