package com.pelderio.rnet.a2a.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.pelderio.rnet.a2a.client.A2AInfoServiceXMLReader;

/**
 * A2AUpdateXMLReader reads an update file: the info service's reader, given the text of the file.
 */
public class A2AUpdateXMLReader extends A2AInfoServiceXMLReader {
	// the parsed update file
	Document doc = null;
	
	/**
	 * The file is read whole and parsed; read and parse errors propagate.
	 */
	public A2AUpdateXMLReader(String path) throws ParserConfigurationException, IOException, SAXException {
		// the text is read in the platform charset, the one the parent turns it back into bytes with
		super(new String(Files.readAllBytes(Paths.get(path))));
		// the parent keeps its document to its own package: any of its elements leads back to it
		doc = getRootNodeList("*").item(0).getOwnerDocument();
	}
}
