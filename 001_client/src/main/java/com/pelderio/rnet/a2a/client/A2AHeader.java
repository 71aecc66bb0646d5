/*
 * Holds one A2A message header as a table of name-to-string values and renders it as an <A2A
 * name="value" ...> tag. Parsing from text is driven by static per-type lists. Mandatory
 * attributes for the type must be present and valid, while optional ones are checked only when
 * present. Each value is checked against its declared kind: any string, integer, or the yes/no
 * boolean. Client request and client response headers built by copying or parsing then get the
 * user id, and requests also the country, from A2A, overriding parsed values; typed getters
 * convert the stored strings on read.
 */
package com.pelderio.rnet.a2a.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class A2AHeader {

    // Attribute names
    public static final String         APPLICATION     = "application";
    public static final String         AUTH_KEY        = "authKey";
    public static final String         AUTH_MESSAGE    = "authMessage";
    public static final String         CACHE           = "cache";
    public static final String         CLIENT_ID         = "clientId";
    public static final String         COUNTRY           = "country";
    public static final String         DEALER_ID       = "dealerId";
    public static final String         EXPIRY          = "expiry";
    public static final String         IDENTIFICATION  = "identification";
    public static final String         KEY             = "key";
    public static final String         PERSISTENT      = "persistent";
    public static final String         PHASE           = "phase";
    public static final String         QUEUE_MANAGER   = "queueManager";
    public static final String         ROUTE_KEY       = "routeKey";
    public static final String         RECIPIENT       = "recipient";
    public static final String         REQUESTER       = "requester";
    public static final String         RETURN_CODE     = "returnCode";
    public static final String         SERVICE_CHARSET = "sCharset";
    public static final String         STOP            = "stop";
    public static final String         TIMEOUT         = "timeout";
    public static final String         SERVICE         = "service";
    public static final String         USER_ID         = "userId";
    public static final String         VERSION         = "version";

    /**
     * Kind codes used only as values in fullAttributeList, where they choose how checkAttribute
     * validates a value.
     */
    private static final Integer       STRING          = new Integer(0);
    private static final Integer       INTEGER         = new Integer(1);
    private static final Integer       BOOLEAN         = new Integer(2);

    /**
     * Name-to-value table, possibly shared with another header through the copying constructor.
     */
    private Hashtable<String, String>  attributes      = null;

    /**
     * Keyed by message type; a type with no entry has no mandatory attributes, and the optional
     * table below works the same way.
     */
    private static final Hashtable<Integer, Vector<String>>
                                 mandatoryAttributes = buildMandatoryAttributes();

    private static final Hashtable<Integer, Vector<String>>
                                 optionalAttributes  = buildOptionalAttributes();

    private int                        type            = -1;

    /**
     * VERSION is absent, so checkAttribute rejects it as unknown.
     */
    private static final Hashtable<String, Integer>
                                 fullAttributeList   = buildFullAttributeList();

    /**
     * Each attribute named in the mandatory and optional lists appears here, so parsing never hits
     * the unknown-attribute error for a listed name.
     */
    private static Hashtable<String, Integer> buildFullAttributeList() {
        Hashtable<String, Integer> fullList = new Hashtable<String, Integer>();
        fullList.put(APPLICATION, STRING);
        fullList.put(AUTH_KEY, STRING);
        fullList.put(AUTH_MESSAGE, STRING);
        fullList.put(CACHE, BOOLEAN);
        fullList.put(CLIENT_ID, STRING);
        fullList.put(COUNTRY, STRING);
        fullList.put(DEALER_ID, INTEGER);
        fullList.put(EXPIRY, INTEGER);
        fullList.put(IDENTIFICATION, BOOLEAN);
        fullList.put(KEY, STRING);
        fullList.put(PERSISTENT, BOOLEAN);
        fullList.put(PHASE, INTEGER);
        fullList.put(QUEUE_MANAGER, STRING);
        fullList.put(RECIPIENT, INTEGER);
        fullList.put(REQUESTER, STRING);
        fullList.put(RETURN_CODE, INTEGER);
        fullList.put(ROUTE_KEY, STRING);
        fullList.put(SERVICE, STRING);
        fullList.put(SERVICE_CHARSET, INTEGER);
        fullList.put(STOP, BOOLEAN);
        fullList.put(TIMEOUT, INTEGER);
        fullList.put(USER_ID, INTEGER);

        return fullList;
    }

    private static Hashtable<Integer, Vector<String>> buildMandatoryAttributes() {
        Hashtable<Integer, Vector<String>> mAttributes = new Hashtable<Integer, Vector<String>>();
        Vector<String> mandatoryAttr = new Vector<String>();

        // header type 0
        mandatoryAttr.addElement(APPLICATION);
        mandatoryAttr.addElement(DEALER_ID);
        mAttributes.put(new Integer(A2AMessage.CLIENT_REQUEST), mandatoryAttr);

        // header type 2
        mandatoryAttr = new Vector<String>();
        mandatoryAttr.addElement(APPLICATION);
        mandatoryAttr.addElement(RECIPIENT);
        mandatoryAttr.addElement(DEALER_ID);
        mandatoryAttr.addElement(SERVICE);
        mandatoryAttr.addElement(COUNTRY);
        mAttributes.put(new Integer(A2AMessage.SERVICE_REQUEST), mandatoryAttr);

        return mAttributes;
    }

    private static Hashtable<Integer, Vector<String>> buildOptionalAttributes() {
        Hashtable<Integer, Vector<String>> oAttributes = new Hashtable<Integer, Vector<String>>();

        // header type 0
        Vector<String> oAttributesClientReq = new Vector<String>();
        oAttributesClientReq.addElement(CACHE);
        oAttributesClientReq.addElement(EXPIRY);
        oAttributesClientReq.addElement(KEY);
        oAttributesClientReq.addElement(PERSISTENT);
        oAttributesClientReq.addElement(REQUESTER);
        oAttributesClientReq.addElement(TIMEOUT);
        oAttributesClientReq.addElement(SERVICE);
        oAttributesClientReq.addElement(IDENTIFICATION);
        oAttributes.put(new Integer(A2AMessage.CLIENT_REQUEST), oAttributesClientReq);

        // header type 1
        Vector<String> oAttributesSvcRsp = new Vector<String>();
        oAttributesSvcRsp.addElement(RETURN_CODE);
        oAttributesSvcRsp.addElement(AUTH_MESSAGE);
        oAttributesSvcRsp.addElement(ROUTE_KEY);
        oAttributes.put(new Integer(A2AMessage.SERVICE_RESPONSE), oAttributesSvcRsp);

        // header type 2
        Vector<String> oAttributesSvcReq = new Vector<String>();
        oAttributesSvcReq.addElement(EXPIRY);
        oAttributesSvcReq.addElement(KEY);
        oAttributesSvcReq.addElement(PERSISTENT);
        oAttributesSvcReq.addElement(REQUESTER);
        oAttributesSvcReq.addElement(STOP);
        oAttributesSvcReq.addElement(TIMEOUT);
        oAttributesSvcReq.addElement(CLIENT_ID);
        oAttributes.put(new Integer(A2AMessage.SERVICE_REQUEST), oAttributesSvcReq);

        return oAttributes;
    }

    /**
     * Rejects null values and names missing from fullAttributeList. Integers must parse with
     * Integer.parseInt, so "12a" or "3000000000" fails, and booleans must be exactly lower-case
     * "yes" or "no", so "Yes" fails; string attributes accept any non-null text.
     */
    private static void checkAttribute(String attribute, String value) throws A2AInvalidHeaderException {
        if (value == null) {
            throw new A2AInvalidHeaderException(attribute + " has a null value");
        }
        Integer type = fullAttributeList.get(attribute);
        if (type == null) {
            throw new A2AInvalidHeaderException("Unknown attribute");
        } else {
            if (type.compareTo(INTEGER) == 0) {
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new A2AInvalidHeaderException("Invalid format: " + attribute + "=\"" + value
                                                        + "\"");
                }
            } else if (type.compareTo(BOOLEAN) == 0) {
                if (value.compareTo("yes") != 0 && value.compareTo("no") != 0) {
                    throw new A2AInvalidHeaderException(
                                                        "Invalid format: "
                                                                + attribute
                                                                + "=\""
                                                                + value
                                                                + "\"");
                }
            }
        }
    }

    /**
     * Starts empty and, unlike the other constructors, adds no constant attributes.
     */
    public A2AHeader(int type) {
        this.type = type;
        attributes = new Hashtable<String, String>();
    }

    /**
     * Shares h's table instead of copying it, so later changes through either header, including
     * the constant attributes added here, appear in both.
     */
    public A2AHeader(int type, A2AHeader h) {
        this.type = type;
        attributes = h.attributes;
        addConstantAttributes();
    }

    /**
     * A parse failure throws before the constants are added; adding them last lets them replace
     * any parsed user id or country.
     */
    public A2AHeader(int type, String stringHeader) throws A2AInvalidHeaderException {
        this.type = type;
        attributes = new Hashtable<String, String>();
        parseHeader(stringHeader, type);
        addConstantAttributes();
    }

    /**
     * Hashtable refuses null values, so A2A.getUserId and A2A.getCountry must return non-null text
     * for these two types.
     */
    private void addConstantAttributes() {
        if (type == A2AMessage.CLIENT_REQUEST) {
            attributes.put(USER_ID, A2A.getUserId());
            attributes.put(COUNTRY, A2A.getCountry());
        }
        if (type == A2AMessage.CLIENT_RESPONSE) {
            attributes.put(USER_ID, A2A.getUserId());
        }
    }

    public String getAttributeValue(String attribute) {
        return attributes.get(attribute);
    }

    /**
     * Only the exact string "yes" gives true; any other stored value, such as "YES", gives false,
     * and an absent attribute gives null.
     */
    public Boolean getAttributeValueAsBoolean(String attribute) {
        String value = attributes.get(attribute);
        if (value == null) {
            return null;
        } else {
            if (value.compareTo("yes") == 0) {
                return new Boolean(true);
            } else {
                return new Boolean(false);
            }
        }
    }

    /**
     * A stored value that is not an integer, which setAttributeValue can store since it does no
     * validation, prints its stack trace and yields null.
     */
    public Integer getAttributeValueAsInteger(String attribute) {
        Integer returnValue = null;
        String value = attributes.get(attribute);
        if (value == null) {
            return null;
        } else {
            try {
                returnValue = new Integer(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();

            }
            return returnValue;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Only the attributes listed for the given type are read from the text, and any others there
     * are ignored. A mandatory one for which A2AUtils.getAttributeValue yields null fails
     * checkAttribute and aborts the parse; for example, a service request without a country throws
     * before any optional attribute is read.
     */
    private void parseHeader(String stringHeader, int type) throws A2AInvalidHeaderException {

        String attribute;
        String value;

        Vector<String> mandatoryAttr = mandatoryAttributes.get(new Integer(type));
        if (mandatoryAttr != null) {
            for (int i = 0; i < mandatoryAttr.size(); i++) {
                attribute = mandatoryAttr.elementAt(i);
                value = A2AUtils.getAttributeValue(stringHeader, attribute);
                checkAttribute(attribute, value);
                attributes.put(attribute, value);
            }
        }

        Vector<String> optionalAttr = optionalAttributes.get(new Integer(type));
        if (optionalAttr != null) {
            for (int i = 0; i < optionalAttr.size(); i++) {
                attribute = optionalAttr.elementAt(i);
                value = A2AUtils.getAttributeValue(stringHeader, attribute);
                if (value != null) {
                    checkAttribute(attribute, value);
                    attributes.put(attribute, value);
                }
            }
        }
    }

    /**
     * The null check avoids the NullPointerException that Hashtable.remove throws for a null key.
     */
    public void removeAttribute(String attributeName) {
        if (attributeName != null) {
		
			attributes.remove(attributeName);
        }
    }

    /**
     * Returns the previous value or null; a null value is dropped rather than stored, since
     * Hashtable rejects nulls, and the value is not checked against its declared kind.
     */
    public String setAttributeValue(String attribute, String value) {
        if (value != null) {
            return attributes.put(attribute, value);
        } else {
            return null;
        }
    }

    /**
     * Attributes come out in Hashtable enumeration order, not insertion order; for example, a
     * table holding dealerId 42 and application x renders as <A2A dealerId="42" application="x">
     * or with the two swapped.
     */
    @Override
    public String toString() {
        Enumeration<String> e = null;
        StringBuffer sb = new StringBuffer("<A2A");
        String property = null;
        String value = null;
        for (e = attributes.keys(); e.hasMoreElements();) {
            property = e.nextElement();
            value = attributes.get(property);
            if (value != null) {
                sb.append(" ");
                sb.append(property);
                sb.append("=\"");
                sb.append(value);
                sb.append("\"");
            }
        }
        sb.append(">");
        return sb.toString();
    }
}
