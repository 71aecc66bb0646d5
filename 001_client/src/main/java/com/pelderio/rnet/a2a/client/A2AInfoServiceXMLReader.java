package com.pelderio.rnet.a2a.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class implements methods to read the XML of info service messages (property, file, application, service, log and registry elements)
 */
public class A2AInfoServiceXMLReader {
  /**
   * Resolved against the process working directory with the platform's separator, so the result
   * ends in jar\A2A.jar on Windows and jar/A2A.jar elsewhere.
   */
  static final String path = new File("jar", "A2A.jar").getAbsolutePath();

  /**
   * Cutting before the separator that precedes jar\A2A.jar leaves the working directory, e.g.
   * X:\app\jar\A2A.jar gives X:\app and /opt/a2a/jar/A2A.jar gives /opt/a2a.
   */
  String A2ARoot = path.substring(0, path.indexOf(File.separator + "jar" + File.separator + "A2A.jar"));

  Document doc = null;

  protected static final String propertyRoot = "PropertyFile";
  protected static final String propertyFilename = "propertyfilename";
  protected static final String propertyKey = "key";

  protected static final String fileRoot = "File";
  protected static final String filename = "filename";
  protected static final String filelocation = "filelocation";

  protected static final String UUEfileRoot = "UUEFile";
  protected static final String UUEfilename = "UUEfilename";
  protected static final String UUEfilelocation = "UUEfilelocation";

  protected static final String applicationRoot = "Application";
  protected static final String applicationname = "applicationname";

  protected static final String serviceRoot = "Service";
  protected static final String servicename = "servicename";

  protected static final String logRoot = "Log";
  protected static final String logType = "Type";
  protected static final String logBegin = "Begin";
  protected static final String logEnd = "End";

  protected static final String regRoot = "Registry";
  protected static final String regKey = "Key";

  /**
   * Parsing happens here, so parser and I/O errors propagate and no reader is created.
   */
  public A2AInfoServiceXMLReader(String xml) throws ParserConfigurationException, IOException, SAXException {
    super();

    loadXMLFile(xml);
  }

  /**
   * Get values for nodes with CDATA sections
   * 
   * @param parentNode
   *          The parent node of the XML document
   * @param tagName
   *          The current node we want to get the value of
   * @return The value of the node
   */
  public String getElementCDATAValue(Node parentNode, String tagName) {
    // The tag must exist under this node and its first child must be a CDATA section. Otherwise
    // this throws NullPointerException or ClassCastException; leading whitespace text counts as a
    // first child.
    Element parentElement = (Element) parentNode;

    // Get the current node and retrieve the value of its CDATA section
    CDATASection section = (CDATASection) ((Element) (parentElement.getElementsByTagName(tagName).item(0))).getChildNodes().item(0);

    return section.getData();
  }

  /**
   * Create a node list of all the child elements of a node which have the same name
   * 
   * @param parentNode
   *          The node where we are looking for a list of elements
   * @param tagName
   *          The name of the elements to put in the list
   * @return The list of elements which have the same names
   */
  public NodeList getElementNodeList(Node parentNode, String tagName) {
    // Matches all descendants at any depth, not just direct children, and returns an empty list
    // when there are none.
    Element parentElement = (Element) parentNode;

    // Return the list of all childs having the same name
    return parentElement.getElementsByTagName(tagName);
  }

  /**
   * Gets values for all type nodes (not CDATA)
   * 
   * @param parentNode
   *          The parent node of the element to retrieve
   * @param tagName
   *          The element who's value we want to retrieve
   * @return The value of the element
   */
  public String getElementValue(Node parentNode, String tagName) {
    Element parentElement = (Element) parentNode;

    // Takes the first descendant in document order. Null means the tag is absent; an element that
    // is present but empty has no child, and reading its value then throws.
    Element element = ((Element) parentElement.getElementsByTagName(tagName).item(0));

    // Return null if not found
    if (element == null)
      return null;

    // Get the first child of the element
    Node node = element.getChildNodes().item(0);

    // return the value
    return node.getNodeValue().trim();
  }

  /**
   * Create a node list of all the child elements of the XML document which have the same name
   * 
   * @param tagName
   *          The name of the elements to put in the list
   * @return The list of elements which have the same names
   */
  public NodeList getRootNodeList(String tagName) {
    // Return the list of elements
    return doc.getElementsByTagName(tagName);
  }

  /**
   * Load the portion of the xml
   * 
   * @param xml
   *          xml
   * @throws ParserConfigurationException
   * @throws IOException
   * @throws SAXException
   */
  public void loadXMLFile(String xml) throws ParserConfigurationException, IOException, SAXException {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or load external DTDs
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // This is a Xerces feature name; a parser that does not recognise it makes setFeature throw
    // ParserConfigurationException.
    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

    // Bytes use the platform default charset, while the parser decodes by the declared encoding
    // (UTF-8 when none), so non-ASCII text survives only when the two agree.
    ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());

    // Replaces any previously loaded document; all getters then read this one.
    doc = dBuilder.parse(bais);
    // Merges adjacent text nodes so getElementValue's first child holds the whole text.
    doc.getDocumentElement().normalize();
  }

  /**
   * Writes to standard output, not to log4j.
   */
  public void log(String message) {
    System.out.println(message);
  }
}
