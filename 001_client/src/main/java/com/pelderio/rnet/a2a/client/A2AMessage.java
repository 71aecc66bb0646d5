package com.pelderio.rnet.a2a.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The A2AMessage object represents an A2A message (request or response).
 */

public class A2AMessage 
{
    private A2AHeader header;
    private byte[] correlationId;
    private byte[] messageId;
    private String content;

    static final public String HEADER = "<A2A";
    static final public String FOOTER = "</A2A>";
    static final public String outDirAndExt = "out";
    static final public String inDirAndExt = "in";
    static final public String dateFormat = "yyyyMMdd_HHmmssSSS";
    static final public int CLIENT_REQUEST = 0;
    static final public int SERVICE_RESPONSE = 1;
    static final public int SERVICE_REQUEST = 2;
    static final public int CLIENT_RESPONSE = 3;
    static final public int STOP_MESSAGE_EXPIRY = 100;
    private int type;
    
    /**
     * method to construct the error message to be sent to to the MQ
     * in case of an exception on the client side.
     * <p>
     * @param: A2A client request message
     * @param: client return code
     * @return: A2A message to be sent to the MQ
     */

    public static A2AMessage getClientErrorResponse(A2AMessage clientRequest, String clientReturnCode)
    {
    	// Copy the client request header in the new message
    	A2AMessage errorMessage = new A2AMessage(A2AMessage.CLIENT_RESPONSE);
    	// The error response shares the request's header object rather than copying it, so the
    	// return code and user id written below also show up on clientRequest's header.
    	errorMessage.setHeader(clientRequest.getHeader());
    	
      	// Set the client return code in the message header
    	errorMessage.setReturnCode(clientReturnCode);
    	
      	// Set the user id as sent in the message
    	errorMessage.setUserId();

    	// Set the correlation Id
    	errorMessage.setCorrelationId(clientRequest.getMessageId());

    	// Return this as the response
    	return (errorMessage);
    }
 
    /**
     *Method to create a stop message
     *<p>
     */

    public static A2AMessage getStopMessage() 
    {
    	// Create a header 
    	A2AHeader header = new A2AHeader(A2AMessage.SERVICE_REQUEST);
    	// The stop=yes attribute is what isStopMessage checks, and the same dealer id goes in both
    	// dealerId and recipient.
    	header.setAttributeValue("application",A2A.props.getMainProp("testClient.appli"));
    	header.setAttributeValue("dealerId",A2A.getDealerId());
    	header.setAttributeValue("recipient",A2A.getDealerId());
    	header.setAttributeValue("country",A2A.getCountry());
    	header.setAttributeValue("service", A2A.props.getMainProp("testClient.service"));
    	header.setAttributeValue("stop","yes");
    	// The expiry is written as the text "100".
    	header.setAttributeValue("expiry",(new Integer(A2AMessage.STOP_MESSAGE_EXPIRY)).toString());
    	    	   
    	// Create the message
    	A2AMessage message = new A2AMessage(A2AMessage.SERVICE_REQUEST,header);
    	 	  
    	// The correlation id is the route key that processRouteProtocol stored, as UTF-8 bytes.
    	message.setCorrelationId(A2A.getRouteKey());
    	return(message);    
    }

    /**
     * Only setHasNoFooter clears this flag, and nothing sets it back.
     */
    private boolean hasFooter = true;

	/**
	 * Content stays null until setContent is called.
	 */
	public A2AMessage(int type)
	{
		super();
		this.type=type;
		this.header = new A2AHeader(type);
	}

	/**
	 * Unlike the three-argument constructor, this one builds a new A2AHeader from the given header
	 * instead of storing that reference.
	 */
	public A2AMessage(int type, A2AHeader header)
	{
		super();
		this.type=type;
		this.header = new A2AHeader(type,header);
	}

	/**
	 * The given header reference is kept as is, and may be null.
	 */
	public A2AMessage(int type, A2AHeader header, String content) 
	{
        super();
		this.type=type;
		this.header = header;
		this.content = content;
	}
	
    /**
     * The header is parsed from text, and an invalid header raises A2AInvalidHeaderException.
     */
    public A2AMessage(int type, String headerStr, String content) throws A2AInvalidHeaderException
    {
        super();
		this.type=type;
		this.content = content;
		header = new A2AHeader(type, headerStr);
	}

    /**
     * Checks if the header contains a "cache" property
     * 
     * @return - the cache property
     */
    public boolean doFindInCache()
    {
		/* only client requests are checked
         */
		if ((type == CLIENT_REQUEST) && (getAttributeValueAsBoolean("cache") != null) && (getAttributeValueAsBoolean("cache").booleanValue() == true))
        	return(true);
        // Reached for any type other than CLIENT_REQUEST, a missing cache attribute, or cache set
        // to false.
        return(false);
    }

	/**
	 * Method to dump the message.
	 * <p>
	 * @param writer: writer to dump the message.
	 * @param indent: indent string to be used before the message. 
	 * <p>
	 * @throws IOException
	 */

	public void dump(BufferedWriter writer, String indent) throws IOException
	{
	    // The oid is the identity hash, which is not guaranteed unique.
	    writer.write(indent + "<A2Message oid=\"" + hashCode() + "\">");
	    writer.newLine(); 
	    // This is the content length in characters, not in bytes.
	    writer.write(indent + "\t" + "<contentLength>" + content.length() + "</contentLength>"); 
	    writer.newLine(); 

        if (messageId != null)
        {
            // Each id line is written only when that id is set.
            writer.write(indent + "\t" + "<messageId>" + A2AUtils.formatMsgID(messageId) + "</messageId>"); 
	        writer.newLine(); 
        }

        if (correlationId != null)
        {
	        writer.write(indent + "\t" + "<correlationId>" + A2AUtils.formatMsgID(correlationId) + "</correlationId>"); 
	        writer.newLine(); 
        }
        if (this.header != null)
        {
	        writer.write(indent + "\t" + "<header>" + this.header.toString() + "</header>"); 
	        writer.newLine(); 
        }
	    // No newline follows the closing tag, so the caller adds one if needed.
	    writer.write(indent + "</A2Message>"); 
	            
 	}

 	/**
 	 * Method to get an attribute value.
 	 * 
 	 * @param name: the attribute name.
 	 * 
 	 * @return: attribute value.
 	 */
 	
 	public String getAttributeValue(String name)
	{
		// The header is null only after setHeader(null) or after construction with a null header,
		// and every getter then returns null.
		if (header != null)
		    return(header.getAttributeValue(name));
		return (null);	
	}
 	
 	public Boolean getAttributeValueAsBoolean(String name)
 	{
		if (header != null)
	    	return(header.getAttributeValueAsBoolean(name));
		return (null);	
	}
 	
 	public Integer getAttributeValueAsInteger(String name)
 	{
		if (header != null)
	    	return(header.getAttributeValueAsInteger(name));
		return (null);	
	}
 	
    public String getContent() 
    {
        return content;
    }

    public byte[] getCorrelationId() 
    {
        return correlationId;
    }

    /**
     * Method to get the header object.
     * 
     * @return: the header object.
     */
    
    public A2AHeader getHeader()
    {
        return(this.header);
     }

    /**
     * Method to get the header as a string.
     * 
     * @return: the header in string format.
     */
    
    public String getHeaderAsString()
    {
		if (this.header != null)
		    return(this.header.toString());
		return (null);	
    }

	public byte[] getMessageId() 
	{
        return messageId;
    }

	public int getType() 
	{
		return this.type;
	}

    /**
     * Method to get the footer flag.
     * 
     * @return: the footer flag.
     */
    
    public boolean hasFooter()
    {
        return (hasFooter);
    }

	
	/**
	 * To be called only on a service response.
	 * <p>
	 * @return: true if the return code of the message is "0000".
	 */
	
	public boolean isCorrectResponse()
	{
		// Only the exact text "0000" counts as success, and a missing returnCode counts as
		// failure.
		if ((header != null) && 
			((header.getAttributeValue("returnCode") != null)) &&
			(header.getAttributeValue("returnCode").compareTo("0000") == 0))
				return (true);
		return (false);
        
	}

	public boolean isIdentificationMessage()
	{
		// Only the exact value "yes" counts; "YES" or "true" do not.
		String value = header.getAttributeValue("identification");
		if ((value != null) && (value.compareTo("yes") == 0))
	    	return(true);
		return(false);
	}

	public boolean isPersistent()
 	{
		if ((getAttributeValueAsBoolean("persistent") != null) && (getAttributeValueAsBoolean("persistent").booleanValue() == true))
        	return(true);
        return(false);
	}

	public boolean isStopMessage()
	{
		// A null header or a missing stop attribute gives false.
		if ((header != null) && (header.getAttributeValueAsBoolean("stop") != null) && (header.getAttributeValueAsBoolean("stop").booleanValue() == true))
			return(true);
        return(false);
	}

    /**
     * Method to remove an attribute from the message header.
     * 
     * @param name: The attribute name.
     * 
     */
    
    public void removeAttribute(String name)
    {
    	if (header != null)
    		header.removeAttribute(name);
	}

 	/**
 	 * Method to set an attribute.
 	 */
	
	public void setAttributeValue(String name, String value)
	{
		// The header is created on demand here, so setting an attribute always succeeds.
		if (header == null)
		    header = new A2AHeader(type);
		header.setAttributeValue(name, value);
	}

    public void setContent(String content) 
    {
        this.content = content;
    }

	public void setCorrelationId(byte[] correlationId) 
	{
        this.correlationId = correlationId;
    }

    /**
     * Method to specify that the message has no footer 
     * when formatting it before sending it.
     */
    
    public void setHasNoFooter()
    {
	    hasFooter = false;
    }

    /**
     * Method to set the header of the message.
     * 
     * @param header: the message header.
     */
    
    public void setHeader(A2AHeader header)
    {
        this.header = header;
    }

	public void setMessageId(byte[] messageId) 
	{
        this.messageId = messageId;
    }

    /**
     * Method to set the return code into the header.
     * 
     * @param code: the return code.
     */
    
    public void setReturnCode(String code)
    {
    	// Unlike setAttributeValue, this does nothing when there is no header.
    	if (header != null)
    		header.setAttributeValue("returnCode", code);
	}

	/**
	 * An echo response contains a transport header that is 
	 * a copy (ideally) of the request header.
	 * The request header may have to be modified in order to 
	 * integrates the response contents and details.
	 * <p>
	 * @param a2aHeader: the request header.
	 * @param returnCode of the echo response.
	 */
	
	public void setServiceResponseToClientHeader(A2AHeader a2aHeader, String returnCode)
	{
		// The given header is changed in place and then stored, not copied, so the caller's header
		// loses its auth attributes too.
		a2aHeader.removeAttribute("authMessage");
		a2aHeader.removeAttribute("authKey");
		a2aHeader.setAttributeValue("returnCode",returnCode);
		this.header = a2aHeader;
	}

	/**
	 * Insertion of an userId into the message header.
	 * Used for the client response in case of an exception (incorrect authentication key...).
	 * <p>
	 */
	
	public void setUserId()
	{
		// A header must already exist.
		header.setAttributeValue("userId", A2A.getUserId());
	}
	
    /**
     * Method to store the A2A message on disk.
     * <p>
     * @param client: the client whose index is used in the file name.
     * <p>
     * @return a reference to the file where the message has been stored.
     *           
     * @throws IOException
     */
	
    public File store(A2AClient client) throws IOException
    {
    	// Compute the name of the file used to store the message
    	String inOrOut = null;
		// Client-side types go to "out" and service-side types to "in". The same word serves as
		// both the directory name and the file extension.
		if ((type == A2AMessage.CLIENT_REQUEST) || (type == A2AMessage.CLIENT_RESPONSE))
	    		inOrOut = A2AMessage.outDirAndExt;
		if ((type == A2AMessage.SERVICE_REQUEST) || (type == A2AMessage.SERVICE_RESPONSE))
	    		inOrOut = A2AMessage.inDirAndExt; 
		// A2AProperties.loadServices creates <messageStoreBaseDir>/<service>/in and /out for each
		// configured service; this method does not create directories.
		String storeDirPath = A2A.props.getMainProp("messageStoreBaseDir") + File.separator + getAttributeValue("service") + File.separator + inOrOut;
		File storeDir = new File(storeDirPath);
		// This gives a name such as client3.<yyyyMMdd_HHmmssSSS>.out.
		String fileName = "client" +  client.getIndex() + "." + A2AUtils.formatTime(A2AMessage.dateFormat) + "." + inOrOut;
	    File storeFile = new File(storeDir,fileName);
	    FileOutputStream outStream = new FileOutputStream(storeFile);
	    // The file is written as UTF-8 whatever the platform default is.
	    OutputStreamWriter fileWriter = new OutputStreamWriter(outStream, "UTF8");
	    // FOOTER is always appended here, and hasFooter is not consulted.
	    String contentData = header.toString() + this.content + FOOTER;     	
	    try
	    {
	        fileWriter.write(contentData);
	        fileWriter.flush();
	    }
	    finally
	    {
	        fileWriter.close();
	    }
	    return(storeFile);
    }

    /**
     * Method to get the message size in characters.
     * <p>
     * @return: the message size in characters.
     */
    
    public int getSize()
    {
		// The size is counted in characters and matches the stored layout. For example, a
		// 40-character header plus 100 characters of content plus the 6 characters of "</A2A>"
		// gives 146.
		return(header.toString().length() + content.length() + FOOTER.length());
    }
}
