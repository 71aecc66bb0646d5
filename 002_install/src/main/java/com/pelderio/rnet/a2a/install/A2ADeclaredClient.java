package com.pelderio.rnet.a2a.install;

/**
 * Definition of a2a declared client.
 *
 */
public class A2ADeclaredClient {
	/**
	 * comment holds the site name passed to the constructor and is saved under the .site key.
	 */
	private String      hostName=null,appName=null,
		dealerId=null,clientId=null,comment=null;
    private String charset = null;

    /**
     * Constructor of the declared client.
     * @param host client host name.
     * @param appli client application name.
     * @param dealer client dealer identifier.
     * @param idClient client identifier.
     * @param siteName client site name.
     * @param charset client encoding.
     */
	public A2ADeclaredClient(String host,String appli,
				 String dealer,String idClient, String siteName, String charset) {
		hostName=host;
		appName=appli;
		dealerId=dealer;
		clientId=idClient;
		comment=siteName;
        this.charset = charset;
	}
/**
 * Get client application name.
 *
 * @return a <code>String</code> value.
 */
	public String getApplication() {
       	return appName;
    }
/**
 * Get client encoding.
 *
 * @return a <code>String</code> value.
 */
	public String getCharset() {
        return charset;
    }
/**
 * Get client identifier.
 *
 * @return a <code>String</code> value.
 */
	public String getClientId() {
        return clientId;
	}
/**
 * Get client name definition.
 *
 * @return a <code>String</code> value.
 */
	public String getComment() {
        return comment;
	}
/**
 * Get client dealer id.
 *
 * @return a <code>String</code> value.
 */
	public String getDealerId() {
        return dealerId;
	}
/**
 * Get client host.
 *
 * @return a <code>String</code> value.
 */
	public String getHostName() {
        return hostName;
	}
/**
 * Save declared client to Properties container.
 *
 * @param i a <code>int</code> value.
 */
	public void saveToProps(int i) {
        // Keys are numbered by i, so i = 3 writes client3.name, client3.appli and so on, with
        // hostName stored under .name. Properties rejects null values, so hostName and appName
        // must be set. Optional fields are skipped when null, which leaves any earlier entry under
        // that key unchanged.
        A2AClientManager.clientsProps.put("client"+i + ".name",hostName);
        A2AClientManager.clientsProps.put("client"+i+".appli",appName);
        if(dealerId !=null)
            A2AClientManager.clientsProps.put("client"+i+".dealerId",dealerId);
        if(clientId != null)
            A2AClientManager.clientsProps.put("client"+i+".clientId",clientId);
        if(comment !=null)
            A2AClientManager.clientsProps.put("client"+i+".site",comment);
        if (charset !=null)
            A2AClientManager.clientsProps.put("client"+i+".charset",charset);
	}
/**
 * Modify the client application name.
 *
 * @param string
            This parameter is <code>String</code> value.
 */
	public void setApplication(String string) {
        appName=string;
	}
/**
 * Modify the client encoding.
 *
 * @param string
            This parameter is <code>String</code> value.
 */
	public void setCharset(String string) {
        charset = string;
    }
/**
 * Modify the client identifier.
 *
 * @param string
            This parameter is <code>String</code> value.
 */
	public void setClientId(String string) {
        clientId=string;
	}
/**
 * Modify the client name definition.
 *
 * @param string
            This parameter is <code>String</code> value.
 */
	public void setComment(String string) {
        comment=string;
	}
/**
 * Modify the client dealer id.
 *
 * @param string
            This parameter is <code>String</code> value.
 */
	public void setDealerId(String string) {
        dealerId=string;
	}
/**
 * Modify the client host name.
 *
 * @param string
            This parameter is <code>String</code> value.
 */
	public void setHostName(String string) {
        hostName=string;
	}

}
