package com.pelderio.rnet.a2a.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * The parent class of the client threads A2AClientRequestListener and
 * A2AClientRequestHandler. It stores the request and the response in A2AMessage
 * objects and defines all the functions that allow to read the data arriving
 * from the client and send the data to the client.
 */
public abstract class A2AClientHandler extends Thread {

    // logging
	private Logger log = Logger.getLogger(A2AClientHandler.class.getName());

    // client object
    protected A2AClient client = null;

    // the A2AMessage containing the request arriving from the client
    protected A2AMessage request = null;

    // the A2AMessage containing the response sent to the client
    protected A2AMessage response = null;

    // the incoming connection
    protected A2AClientConnection connection = null;

    // the StringBuffer used to read and store the messages arriving from the
    // client
    protected StringBuffer sb = null;

    // the reader on the incoming socket
    protected BufferedReader reader = null;

    // the writer on the outmgoing socket
    protected BufferedWriter writer = null;

    // the Boolean that indicate wheter A2A has to finish messages sent on the
    // socket with a CRLF
    boolean sendCRLF = false;

    /**
     * Used both to detect a CRLF before an incoming footer and to end each outgoing part when
     * sendCRLF is set.
     */
    private static final String CRLF = "\r\n";

    /**
     * Initialize a StringBuffer used for the communications with the client.
     * 
     * @param threadGroup
     *            ThreadGroup - the thread group to include with this thread
     * @param name
     *            String - the name of the thread
     */
    public A2AClientHandler(ThreadGroup threadGroup, String name) {
        super(threadGroup, name);

        // Holds text read but not yet consumed; whatever follows a complete message stays here for
        // the next call.
        sb = new StringBuffer();
    }

    /**
     * Build an A2AMessage object from a file.
     * 
     * @param inFile
     *            File - the file containing the data
     * @param source
     *            int - the source of the message (0 = client, 1 = service)
     * @return A2AMessage - the A2AMessage object buit from the file
     * @exception IOException
     *                if an error occurs during the reading of the file
     * @exception A2AException
     *                if the footer is missing
     */
    protected A2AMessage buildA2AMessage(File inFile, int source)
            throws IOException, A2AException {
        // file length with integer precision
        int fLength = (new Long(inFile.length())).intValue();

        // the reader on the file
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(inFile), "UTF8"));

        // the file's text, kept apart from the handler's socket buffer
        StringBuffer sb = new StringBuffer();

        // a buffer for the read operation
        char buffer[] = new char[fLength];

        // the number of chars read from the file
        int nbBytes = -1;

        // read the file and store content; a read of length zero returns 0, so an empty file
        // ends the loop at once
        try {
            while ((nbBytes = reader.read(buffer, 0, fLength)) > 0) {
                // The whole file is appended to sb; header and content are then cut from sb
                // starting at index 0.
                sb.append(buffer, 0, nbBytes);
            }
        } finally {
            reader.close();
        }

        int headerStart = 0;
        // With contentStart = 1 the content start below works out to header.length(), the index
        // just past ">": for "<A2A s=\"x\">" (11 chars) content begins at 11.
        int contentStart = headerStart + 1;

        // get the header
        // the header ends when the first ">" is encountered
        int headerEnd = sb.indexOf(">");
        // With no ">" indexOf gives -1, so headerEnd becomes 0 and the header is empty.
        headerEnd++; // include the ">"

        String header = sb.substring(headerStart, headerEnd);

        // get the end of the message (footer)
        String footer = "</A2A>";
        // The footer is searched only after the header, and the content stops at its first
        // occurrence.
        int contentEnd = sb.indexOf(footer, headerEnd);

        if (contentEnd == -1) {
            // the footer is missing
            throw new A2ANoFooterException();
        }

        // get the content
        String contentString = sb.substring(contentStart + header.length() - 1,
                contentEnd);

        // return the A2AMessage
        return new A2AMessage(source, header, contentString);
    }

    /**
     * Extract a message from the StringBuffer. In case of successful retrieving
     * of a message, the first message is removed from the StringBuffer.
     * 
     * @return String - the message extracted
     */
    private String extractMessageFromBuffer() {
        // the position of the beginning of the <A2A> tag
        int tagPos = -1;

        // the position of the end of the </A2A> tag
        int endTagPos = -1;
        
        int messageEnd = -1;
        
        String msg = null;

        // look for a complete message
        if (sb.length() > 0) {
            // Text before "<A2A" is dropped once a message is extracted, since only what follows
            // messageEnd is kept.
            tagPos = sb.indexOf("<A2A");
        
        
            if (tagPos != -1) {
                endTagPos = sb.indexOf("</A2A>");
                if (endTagPos != -1) {
                    messageEnd = endTagPos + "</A2A>".length();
                } else { // we haven't found its footer yet
                    // Returning null leaves sb untouched so the next read appends to the partial
                    // message.
                    return null;
                }
            } else {
                // there is no header yet
                return null;
            }
    
            // the find was successful if we're here
    
            // check if the message contains a CRLF at the end
            if ((sb.substring(endTagPos - CRLF.length(), endTagPos))
                    .compareTo(CRLF) == 0) {
                // remove the CRLF
                sendCRLF = true;
                // A CRLF right before the footer marks a client that ends its lines with CRLF;
                // sendCRLF then stays true for later replies, and the two characters after the
                // footer are consumed with this message only when they are already buffered.
                if (sb.length() >= (messageEnd + CRLF.length())) {
                    messageEnd += CRLF.length();
                }
            }
    
            
            // Example: sb "<A2A s=\"x\">hi\r\n</A2A>\r\n<A2A" gives msg up to and including the
            // CRLF after the footer and leaves "<A2A" in sb.
            msg = sb.substring(tagPos, messageEnd);
            if (messageEnd < sb.length()) {
                // The remainder is kept so messages sent back to back are returned by later calls
                // without another socket read.
                sb = new StringBuffer(sb.substring((messageEnd)));
            } else {
                sb = new StringBuffer();
            }
        } 
        return msg;
    }

    /**
     * Read the message sent by the client. Wait until the A2A footer has been
     * received and forward the A2AMessage built to the thread calling the
     * method.
     * 
     * @param source
     *            int - indicates the source of the data that will be stored in
     *            the A2AMessage (value used in case the data is for A2A and
     *            needed only for its own processing)
     * @return A2AMessage - the A2AMessage built from the data received if the
     *         footer has been reached, null if the client has nothing more to
     *         send
     * @throws IOException
     *             if an error occurs during the reading of the socket
     * @throws A2AInvalidHeaderException
     *             if the header of the incoming message is not valid
     */
    protected A2AMessage readA2AMessage(int source) throws IOException,
            A2AInvalidHeaderException {
        // the position of the end of the header
        int tagPos = -1;

        String msg = null;

        log.debug("Read the client message");
        // A complete message may already be buffered from an earlier read; reading the socket
        // first would block while it waits.
        msg = extractMessageFromBuffer();
        
        if (msg == null) {
            
            // the read operation blocks until data is coming from the client
            char[] buffer = new char[A2A.messageBufferSize];

            // the number of chars read from the socket
            int nbBytes = -1;

            // read blocks until data arrives; -1 means the client closed the stream, and any
            // partial message is left in sb.
            while ((nbBytes = reader.read(buffer, 0, A2A.messageBufferSize)) != -1) {
                // store the data read in the StringBuffer
                log.debug("Data received");
                sb.append(buffer, 0, nbBytes);
                msg = extractMessageFromBuffer();
                if (msg != null) {
                    break;
                } else {
                    // the footer has not been reached, we loop again on the incoming
                    // socket
                    log.debug("Footer not reached");
                }
            }
        }

        // check if the client has nothing more to send
        if (msg == null) {
            // Null reaches the caller only at end of stream with no complete message buffered.
            return null;
        }
        // if we are here we have received the footer
        // we will have to extract the header and the content from the data we
        // have received
        // the header starts at 0 and ends at tagPos
        tagPos = msg.indexOf(">");

        // Unlike buildA2AMessage, the header here stops before ">"; content ends at the first
        // footer, so a CRLF before the footer stays in the content.
        String header = msg.substring(0, tagPos);
        String content = msg.substring(tagPos + 1, msg.indexOf("</A2A>"));

        // get the message sent by the client and return it

        A2AMessage returnValue = new A2AMessage(source, header, content);

        log.debug("Correct message received");
        return returnValue;
    }

    /**
     * Write a message to the client.
     * 
     * @param outMessage
     *            A2AMessage - the message to send
     * @exception IOException
     *                if an error occurs during the writing of the data
     */
    protected void writeMessageToClient(A2AMessage outMessage)
            throws IOException {
        // the content of the response message
        String contentString = null;

        // the header of the response message
        String headerString = null;

        // the footer of the response message
        String footer = "</A2A>";

        log.debug("Sending message to client");
        // get the header of the response message
        headerString = outMessage.getHeaderAsString();

        // get the content string
        contentString = outMessage.getContent();

        // With sendCRLF the layout is header CRLF content CRLF footer CRLF; without it the parts
        // are joined directly.
        writer.write(headerString);
        // add a CRLF if necessary
        if (sendCRLF) {
            writer.write(CRLF);
        }
        // A null content gives header then footer, with one CRLF between them when sendCRLF is
        // set.
        if (contentString != null) {
            writer.write(contentString);
            // add a CRLF if necessary
            if (sendCRLF) {
                writer.write(CRLF);
            }
        }
        writer.write(footer);
        if (sendCRLF) {
            writer.write(CRLF);
        }
        // The writer is buffered, so without flush the reply may stay in the buffer.
        writer.flush();
        log.debug("Message sent");
    }
}
