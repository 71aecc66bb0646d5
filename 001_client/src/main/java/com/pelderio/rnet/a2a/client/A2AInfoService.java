package com.pelderio.rnet.a2a.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers the info service: each element of the request's content (property, file, encoded file,
 * application, service, log and registry elements, read by A2AInfoServiceXMLReader) comes back
 * under its own name with the request's values, then status OK and the value asked for, or status
 * K0 and a comment when it could not be read. Paths are relative to the A2A root.
 */
public class A2AInfoService {
  private Logger log = Logger.getLogger(A2AInfoService.class.getName());
  private A2AMessage request = null;

  /** the elements answered, in the order of the reply */
  private static final String[] elements = { A2AInfoServiceXMLReader.propertyRoot, A2AInfoServiceXMLReader.fileRoot,
      A2AInfoServiceXMLReader.UUEfileRoot, A2AInfoServiceXMLReader.applicationRoot, A2AInfoServiceXMLReader.serviceRoot,
      A2AInfoServiceXMLReader.logRoot, A2AInfoServiceXMLReader.regRoot };

  public A2AInfoService(A2AMessage request) {
    this.request = request;
  }

  /**
   * The response has the request's header and, in the request's root element, one answer for each
   * element asked for. If the content cannot be read, the response holds only status K0 and why.
   */
  public A2AMessage getResponse() {
    A2AMessage response = new A2AMessage(A2AMessage.CLIENT_RESPONSE);
    response.setHeader(request.getHeader());

    StringBuffer content = new StringBuffer();
    try {
      A2AInfoServiceXMLReader reader = new A2AInfoServiceXMLReader(request.getContent());
      String root = reader.doc.getDocumentElement().getNodeName();
      content.append("<" + root + ">");
      for (int i = 0; i < elements.length; i++) {
        NodeList nodes = reader.getRootNodeList(elements[i]);
        for (int j = 0; j < nodes.getLength(); j++)
          content.append(getAnswer(reader, elements[i], nodes.item(j)));
      }
      content.append("</" + root + ">");
    } catch (Exception e) {
      log.error("Could not read the info request", e);
      content = new StringBuffer(element("status", "K0") + element("comment", e.toString()));
    }
    response.setContent(content.toString());
    return response;
  }

  /**
   * Answer one element: its own name and values, then the value it asks for
   */
  private String getAnswer(A2AInfoServiceXMLReader reader, String name, Node node) {
    StringBuffer answer = new StringBuffer("<" + name + ">");
    NodeList values = node.getChildNodes();
    for (int i = 0; i < values.getLength(); i++)
      if (values.item(i).getNodeType() == Node.ELEMENT_NODE)
        answer.append(element(values.item(i).getNodeName(), values.item(i).getTextContent().trim()));

    try {
      String value = null;
      if (name.equals(A2AInfoServiceXMLReader.propertyRoot)) {
        // the key's value in that property file
        String key = reader.getElementValue(node, A2AInfoServiceXMLReader.propertyKey);
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(
            new File(reader.A2ARoot, reader.getElementValue(node, A2AInfoServiceXMLReader.propertyFilename)));
        props.load(in);
        in.close();
        value = props.getProperty(key);
        if (value == null)
          throw new A2AException("No property " + key);
      } else if (name.equals(A2AInfoServiceXMLReader.fileRoot)) {
        File file = new File(new File(reader.A2ARoot, reader.getElementValue(node, A2AInfoServiceXMLReader.filelocation)),
            reader.getElementValue(node, A2AInfoServiceXMLReader.filename));
        value = new String(Files.readAllBytes(file.toPath()));
      } else if (name.equals(A2AInfoServiceXMLReader.UUEfileRoot)) {
        File file = new File(new File(reader.A2ARoot, reader.getElementValue(node, A2AInfoServiceXMLReader.UUEfilelocation)),
            reader.getElementValue(node, A2AInfoServiceXMLReader.UUEfilename));
        value = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
      } else if (name.equals(A2AInfoServiceXMLReader.applicationRoot)) {
        // the settings of applications.properties, as the service loaded them
        String application = reader.getElementValue(node, A2AInfoServiceXMLReader.applicationname);
        if (A2A.props.getApplicationProperty(application, "mutualized") == null)
          throw new A2AException("Unknown application " + application);
        value = "mutualized=" + A2A.props.getApplicationProperty(application, "mutualized") + "\ndown="
            + A2A.props.getApplicationProperty(application, "down") + "\nmultiple="
            + A2A.props.getApplicationProperty(application, "multiple");
      } else if (name.equals(A2AInfoServiceXMLReader.serviceRoot)) {
        // the service's settings file, config/<service>.properties
        value = new String(Files.readAllBytes(new File(new File(reader.A2ARoot, "config"), reader.getElementValue(node,
            A2AInfoServiceXMLReader.servicename) + ".properties").toPath()));
      } else if (name.equals(A2AInfoServiceXMLReader.logRoot)) {
        // Type is the log file; each entry starts with its time (ISO8601) and is kept when that time,
        // cut to the length of Begin and End, lies between them. A line without a time (a stack
        // trace) goes with the entry before it.
        String begin = reader.getElementValue(node, A2AInfoServiceXMLReader.logBegin);
        String end = reader.getElementValue(node, A2AInfoServiceXMLReader.logEnd);
        BufferedReader in = new BufferedReader(new FileReader(new File(reader.A2ARoot, reader.getElementValue(node,
            A2AInfoServiceXMLReader.logType))));
        StringBuffer lines = new StringBuffer();
        boolean inside = false;
        String line = null;
        while ((line = in.readLine()) != null) {
          if (line.length() > 0 && Character.isDigit(line.charAt(0)))
            inside = line.compareTo(begin) >= 0
                && line.substring(0, Math.min(line.length(), end.length())).compareTo(end) <= 0;
          if (inside)
            lines.append(line + "\n");
        }
        in.close();
        value = lines.toString();
      } else if (name.equals(A2AInfoServiceXMLReader.regRoot)) {
        // the value of that name under the A2A key, read as A2A reads its current version
        Process registryReader = Runtime.getRuntime().exec("bin\\reg query HKLM\\Software\\Renault\\A2A /v "
            + reader.getElementValue(node, A2AInfoServiceXMLReader.regKey));
        A2AStreamReader stdReader = new A2AStreamReader(registryReader.getInputStream());
        stdReader.start();
        registryReader.waitFor();
        stdReader.join();
        String readerResult = stdReader.getResult();
        int typeIndex = readerResult.indexOf("REG_SZ");
        if (typeIndex == -1)
          throw new A2AException("Not found in registry");
        value = readerResult.substring(typeIndex + "REG_SZ".length()).trim();
      }
      answer.append(element("status", "OK") + element("value", value));
    } catch (Exception e) {
      log.error("Could not answer the info element " + name, e);
      answer.append(element("status", "K0") + element("comment", e.toString()));
    }
    return answer.append("</" + name + ">").toString();
  }

  /**
   * An element holding its text in a CDATA section
   */
  private static String element(String name, String text) {
    return "<" + name + "><![CDATA[" + text + "]]></" + name + ">";
  }
}
