package com.pelderio.rnet.a2a.client;

import org.apache.log4j.Logger;

/**
 * Runnable object to handle authentication and route protocols.
 */

public class A2ASecurityProtocols implements Runnable 
{
	private static Logger log = Logger.getLogger(A2ASecurityProtocols.class.getName());
	
	public static final int AUTHENTICATION = 0;
	public static final int ROUTE = 1;
	public static final int ALL = 2;
	private int action;
	/**
	 * Both retry delays are in milliseconds, so 60 * 1000 gives 60000, which is one minute.
	 */
	private static final int AUTH_SLEEP = (60 * 1000); //60 seconds
	private static final int ROUTE_SLEEP = (60 * 1000); //60 seconds

    /**
     * Construction of a security protocol object.
     * 
     * @param action: All or Authentication or Route.
     *  
     */
    
    public A2ASecurityProtocols(int action)
    {
    	super();
    	this.action = action;
    }
    
    /**
     * Do the authentication protocol and stores the authentication key and message in the A2A singleton
     * 
     * @return: true if the authentication protocol ended successfully, false otherwise.
     */
    
    private boolean processAuthenticationProtocol()
    {
    	log.info("Start authentication protocol");
    	A2AMQExchange exchange = null;
    	
    	// Building the A2A request message
    	A2AMessage request = new A2AMessage(A2AMessage.CLIENT_REQUEST);
    	request.setAttributeValue("service", A2A.props.getMainProp("autService"));
    	request.setAttributeValue("dealerId", A2A.getDealerId());
    	request.setAttributeValue("userId",A2A.getUserId());
        request.setAttributeValue("application", "security");
        request.setAttributeValue("country", A2A.getCountry());
    	// Phase 1 asks the server for the authMessage that phase 2 returns encrypted.
    	request.setAttributeValue("phase", "1");
        try
        {
    		// Open the A2A exchange
    		exchange = new A2AMQExchange();

    		// Post the request to the server
        	log.debug("Post the phase 1 request to the server");
        	exchange.sendClientRequest(request);

        	log.debug("Get the response");

        	// Get the response
        	A2AMessage response = exchange.getServiceResponse();
        	
        	log.debug("Authentication message received");
        	
        	// Encrypting of the authentication message
        	
        	String authenticationMessage = response.getAttributeValue("authMessage");
        	
           	log.debug("Encrypt the authentication message with the certificate private key");
        	
           	String authenticationMessageEncrypted = A2A.encryptMessageWithPrivateKey(authenticationMessage);

           	log.debug("Authentication key generated ");
			       	
			log.debug("Done");
			
        	// Update the request for the next phase
        	
        	request.setAttributeValue("phase", "2");
        	// The same request and exchange are reused, and phase is overwritten to "2".
        	request.setAttributeValue("authMessage", authenticationMessage);
        	request.setAttributeValue("authKey", authenticationMessageEncrypted);
        	request.setAttributeValue("version", A2A.getVersion());
    
        	// Post the request to the server

        	log.debug("Post the phase 2 request to the server");
        	exchange.sendClientRequest(request);
        	                
        	// Get the response
        	
        	A2AMessage responseHeartbeat = exchange.getServiceResponse();
            String returnCode = responseHeartbeat.getAttributeValue("returnCode");

            // Only the return code "0000" counts as success. The key and message are stored only
            // then, so a failed attempt keeps the previous values.
            if ((returnCode != null) && (returnCode.compareTo("0000") == 0))
            {
            	A2A.setAuthKey(authenticationMessageEncrypted);
            	A2A.setAuthMessage(authenticationMessage);
            	return(true);
            }
            return (false);
        } catch(A2AMQException e)
		{
			log.error("Error processing authentication protocol, A2AMQException: " + e.getMessage() );
			return(false);
      	} catch (A2AException e)
		{
			log.error("Error processing authentication protocol, A2AException: " + e.getMessage() );
			return(false);
		} catch (Exception e) 
		{
			log.error("Error processing authentication protocol", e);
			return(false);
		} finally
		{
			// The exchange is ended on every path, including the early returns.
			if (exchange != null)
			{
				exchange.end();
			}
		}
	}

    /**
     * Do the route protocol and stores the route key in the A2A singleton.
     * 
     * @return: true if the route protocol ended successfully, false otherwise.
     */
    
    private boolean processRouteProtocol() 
    {
    	log.info("Start route protocol");
    	A2AMQExchange exchange = null;

    	// Building the request message

    	A2AMessage request = new A2AMessage(A2AMessage.CLIENT_REQUEST);
    	request.setAttributeValue("service", A2A.props.getMainProp("routeService"));
    	request.setAttributeValue("dealerId", A2A.getDealerId());
    	request.setAttributeValue("userId",A2A.getUserId());
        request.setAttributeValue("application", "security");
        request.setAttributeValue("country", A2A.getCountry());
    	// These are the values stored by the authentication protocol. With ALL, run completes
    	// authentication before this starts.
    	request.setAttributeValue("authMessage", A2A.getAuthMessage());
    	request.setAttributeValue("authKey", A2A.getAuthKey());

    	try
        {

    		// Open the A2A exchange
    		
    		exchange = new A2AMQExchange();

    		// Post the request to the server
        	
        	log.debug("Post the route request to the server");
        	exchange.sendClientRequest(request);

        	log.debug("Get the response");

        	// Get the response
        	
        	A2AMessage response = exchange.getServiceResponse();

        	String routeKey = response.getAttributeValue("routeKey");
        	if (routeKey == null)
        	{
            	log.error("The route protocol failed");
            	return(false);
         	} else
            {
            	// The route key is stored as UTF-8 bytes, which getStopMessage later uses as a
            	// correlation id.
            	A2A.setRouteKey(routeKey.getBytes("UTF8"));
            	log.debug("The route protocol ended successfully");
            	return(true);
           }

        } catch(A2AMQException e)
		{
			log.error("Error processing route protocol, A2AMQException: " + e.getMessage() );
			return(false);
		} catch (A2AException e)
		{
			log.error("Error processing route protocol, A2AGetConnectionException: " + e.getMessage() );
			return(false);
		} catch (Exception e) 
		{
			log.error("Error processing route protocol", e);
			return(false);
		} finally
		{
			if (exchange != null)
			{
				exchange.end();
			}
		}
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    
    public void run()
    {
    	// return if the application is interrupted
    	try
    	{
    		// With ALL, the route loop starts only after authentication succeeds. A stop or
    		// interrupt during authentication skips the route step entirely.
    		if ((action == AUTHENTICATION) || (action == ALL))
			{
	    		while (true) // loop until success
	    		{
	    			// A stop request is noticed before and after each attempt. During the sleep,
	    			// only a thread interrupt ends the wait early.
	    			if (A2A.stopService())
	    			{
	    				return;
	    			}
	    			boolean couldDoAuthProtocol = processAuthenticationProtocol();
	    			if (couldDoAuthProtocol)
	    			{
    					log.info("Authentication protocol ended successfully");
	    				break;
	    			}
	    			// return if the application is interrupted
	    			if (A2A.stopService())
	    			{
	    				return;
	    			}
	    			log.info("Authentication protocol failed, try again later");
	    			try
	    			{
	    				Thread.sleep(AUTH_SLEEP);
	    			} catch (InterruptedException e)
	    			{
	    				log.debug("Thread " + Thread.currentThread().getName() + " has been interrupted");
	    				return;
	    			}
	    		}
			}
			if ((action == ROUTE) || (action == ALL))
			{
	    		while (true) // loop until success
	    		{
	    			// return if the application is interrupted

	    			if (A2A.stopService())
	    			{
	    				return;
	    			}
	    			boolean couldDoRouteProtocol = processRouteProtocol();
	    			if (couldDoRouteProtocol)
	    			{
    					log.info("Route protocol ended successfully");
	    				break;
	    			}

	    			// return if the application is interrupted
	    			
	    			if (A2A.stopService())
	    			{
	    				return;
	    			}

	    			log.info("Route protocol failed, try again later");
	    			try
	    			{
	    				Thread.sleep(ROUTE_SLEEP);
	    			} catch (InterruptedException e)
	    			{
	    				log.debug("Thread " + Thread.currentThread().getName() + " has been interrupted");
	    				return;
	    			}
	    		}
			}
    	} catch (Exception e)
		{
			// An unexpected exception ends the thread with no further retries.
			log.error("Error processing security protocols", e);
			return;
		}
    }
	
 }
