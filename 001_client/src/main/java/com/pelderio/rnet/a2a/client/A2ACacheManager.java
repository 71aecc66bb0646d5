/*
 * Keeps an in-memory table, for one service, from each cached message's key attribute to the file
 * that holds it; the key is read from the file's first line. The constructor proves the folder
 * writeable and readable with a probe file named access, then builds the table. getFileFromCache
 * answers lookups and prunes entries whose file is gone, updateCache swaps in a newly stored
 * message, and run rebuilds the table while deleting older duplicates. run and updateCache are
 * synchronized on the manager; getFileFromCache is not, and reads whichever table the volatile
 * field holds.
 */
package com.pelderio.rnet.a2a.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Indexes the cache folder <messageStoreBaseDir>/<service>/in by each message's "key" attribute,
 * mapping it to the file that holds that message.
 */
public class A2ACacheManager implements Runnable
{
	private Logger log = Logger.getLogger(A2ACacheManager.class.getName());
	private String	 service		= null;
	private File	 cacheFolder	= null;
	/**
	 * Replaced as a whole by run; each single get, put and remove on the Hashtable is synchronized
	 * by the table itself.
	 */
	private volatile Hashtable<String, File> index		= null;

	public A2ACacheManager(final String serviceName) throws A2AException
	{
		service = serviceName;

		cacheFolder = new File(A2A.props.getMainProp("messageStoreBaseDir") + File.separator + serviceName + File.separator + "in")
				.getAbsoluteFile();


		final File af = new File(cacheFolder.toString() + File.separator + "access");
		af.delete();


		// A failed write removes the probe and aborts construction with A2AException.
		try
		{
			FileOutputStream fos = new FileOutputStream(af);
			OutputStreamWriter anOSWriter = new OutputStreamWriter(fos);
			anOSWriter.write("access");
			anOSWriter.flush();
			anOSWriter.close();
		}
		catch (final IOException ioe)
		{
			log.error("Folder " + cacheFolder.toString() + " is not writeable");
			af.delete();
			throw new A2AException("The cache folder is not writeable");
		}

		try
		{
			new FileInputStream(af).close();
		}
		catch (final Exception e)
		{
			log.error("Folder " + cacheFolder.toString() + " is not readable");
			af.delete();
			throw new A2AException("The cache folder is not readable");
		}

		af.delete();

		loadIndex();
	}

	public void dump(final BufferedWriter writer, final String depth) throws IOException
	{
		writer.write(depth + "<A2ACacheManager oid=\"" + hashCode() + "\">");
		writer.newLine();
		writer.write(depth + "\t<service>" + service + "</service>");
		writer.newLine();
		if (cacheFolder != null)
		{
			writer.write(depth + "\t<cacheFolder>" + cacheFolder.getAbsolutePath() + "</cacheFolder>");
			writer.newLine();
		}
		writer.write(depth + "</A2ACacheManager>");
	}

	public File getFileFromCache(final String key)
	{
		// A null or empty key never matches.
		if ((key == null) || "".equals(key))
			return null;

		if (!index.containsKey(key))
			return null;


		final File request = index.get(key);
		// A file deleted since indexing is dropped from the table here, so later lookups miss at
		// once.
		if (!request.exists())
		{
			index.remove(key);
			return null;
		}
		return request;
	}

	private void loadIndex()
	{
		final File[] files = cacheFolder.listFiles(new A2ACacheFilenameFilter());

		index = new Hashtable<String, File>(files.length);

		BufferedReader br = null;

		for (int i = 0; i < files.length; i++)
		{
			final File file = files[i];


			try
			{
				br = new BufferedReader(new FileReader(file));

				// Only the first line is read; when the key attribute lookup gives null, the file
				// stays out of the table.
				String key = br.readLine();

				key = A2AUtils.getAttributeValue(key, "key");

				if (key != null)
					index.put(new String(key), file);

			}
			catch (final Exception e)
			{
				log.error("Error while searching in cache", e);

			}
			finally
			{
				try
				{
					if (br != null)
						br.close();
				}
				catch (final IOException e)
				{
					log.error("Error when closing the temp file reader", e);
				}
			}

		}

	}

	/**
	 * Rebuilds the index from scratch. When two files share a key, the one with the later filename
	 * timestamp is kept and the other is deleted from disk. The new index is built aside and then
	 * replaces the old one, so lookups meanwhile still find every key; being synchronized,
	 * updateCache waits for it.
	 */
	public synchronized void run()
	{

		log.debug("Indexing cache...");

		final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd_HHmmssSSS");

		final File[] files = cacheFolder.listFiles(new A2ACacheFilenameFilter());
		final Hashtable<String, File> newIndex = new Hashtable<String, File>(files.length);
		for (int i = 0; i < files.length; i++)
		{
			final File file = files[i];
			BufferedReader br = null;

			try
			{
				br = new BufferedReader(new FileReader(file));

				String key = br.readLine();

				key = A2AUtils.getAttributeValue(key, "key");

				if (key != null)
				{
					// put returns the file already stored under the key, so non-null means a
					// duplicate, and the current file has already taken its place.
					final File doublon = newIndex.put(new String(key), file);

					if (doublon != null)
					{
						log.debug("Duplicate key found: " + key);
						log.debug("The most recent file will be kept");

						final String fileName1 = doublon.getName();
						final String fileName2 = file.getName();

						// Part 1 is the timestamp that the filter already required to be 18
						// characters long and to parse.
						final String k1 = fileName1.split("\\.")[1];
						final String k2 = fileName2.split("\\.")[1];

						final Date date1 = dateFormat.parse(k1);
						final Date date2 = dateFormat.parse(k2);

						// Example: if the earlier-seen file's stamp ends in 120000000 and the
						// current one's ends in 110000000, date1 is after date2, so the earlier
						// file is put back and the current file is deleted.
						if (date1.after(date2))
						{
							newIndex.put(new String(key), doublon);
							try
							{
								if (br != null)
									br.close();

								file.delete();
								log.debug("File " + fileName2 + " has been deleted");
							}
							catch (final IOException e)
							{
								log.error("Error when closing the temp file reader", e);
							}
						}

						else
						{
						// The current file is newer or equally stamped, so it stays mapped and the
						// earlier one is deleted.
						doublon.delete();
						log.debug("File " + fileName1 + " has been deleted");
					}
				}
			}
			}
			catch (final Exception e)
			{
				log.error("Error while searching in cache", e);

			}
			finally
			{
				try
				{
					if (br != null)
						br.close();
				}
				catch (final IOException e)
				{
					log.error("Error when closing the temp file reader", e);
				}
			}

		}
		// One assignment publishes the finished table to readers through the volatile field.
		index = newIndex;
		log.debug("Cache indexed");
	}

	public synchronized void updateCache(final A2AMessage message, final A2AClient client)
	{
		final String key = message.getAttributeValue("key");

		try
		{

			if (key == null)
			{
				message.store(client);
			}
			else
			{

				// An existing file for the key is deleted before the new message is stored.
				final File f = getFileFromCache(key);
				if (f != null)
					f.delete();

				File file = null;

				file = message.store(client);

				// If store throws, the old file is already gone and its stale entry remains until
				// getFileFromCache prunes it.
				index.put(key, file);
			}

		}
		catch (final IOException e)
		{
			// Store failures are only logged; the caller gets no error.
			log.error("Could not store the message", e);

		}

	}

}
