package com.hp.cmomc;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Implements local-host authentication.
 * <p>
 * The local-host authentication goes through three steps:
 * <dl><dt><i>Initial</i></dt>
 * <dd>No token is sent yet.
 * </dd>
 * <dt><i>Key file name</i></dt>
 * <dd>The OM Authentication Provider returns a status and, if it can
 * authenticate for the local-host, the path to a key file.
 * This method reads the key from that file for use in the next step.
 * </dd>
 * <dt><i>Final</i></dt>
 * <dd>The key has been sent; the provider returns the final status.
 * </dd>
 * </dl>
 */

public class CMLocalHostAuthenProvider implements CMAuthenProvider
{
    
    
    /**
     * Copied from the static at construction, so later changes to LOCALHOST_AUTHEN_NAME do not
     * rename existing providers.
     */
    String name = LOCALHOST_AUTHEN_NAME;
    int status = CMAuthenStatus.CONTINUE;
    /**
     * States run INIT, WAIT_KEY, WAIT_RESULT, DONE. WAIT_KEY jumps straight to DONE when the
     * provider reports anything but CONTINUE.
     */
    int state = INIT;
    static final int INIT = 1;
    static final int WAIT_KEY = 2;
    static final int WAIT_RESULT = 3;
    static final int DONE = 4;
    public static String LOCALHOST_AUTHEN_NAME = "Local-Host Authentication";

    
    /**
     * Get the name of the method of authentication supported 
     * by this provider.
     */
    public String getName()
    {
        return name;
    }
 
 
    /**
     * There are no prompts.
     */
    public CMNameValuePair [] getPrompts()
    {
        // Returns null, not an empty array.
        return null;
    }

    /**
     * There are no prompts.
     */
    public String getPromptValue (String name)
    {
        return null;
    }

    /**
     * There are no prompts.
     */
    public void setPromptValue (String name, String value)
        throws CMNameNotFoundException
    {
        throw new CMNameNotFoundException("Local-Host Authentication does not require any prompts");
    }
    
 
 
     /**
     * Get the status of authentication. Once an instance is authenticated
     * or failed, you have to call resetStatus() in order to 
     * reset its status.
     * 
     * @return int authentication status
     * 
     * @see #resetStatus
     */
    public int getStatus()  
    {
        return status;
    }
 

    /**
     * Reset the status and start again from the initial step.
     * 
     * @see #getStatus
     */
    public void resetStatus()
    {
    	status = CMAuthenStatus.CONTINUE;
    	state = INIT;
    }
    
    
    
     /**
     * Performs the next step of the local-host authentication.
     * 
     * @param token The name-value pairs returned by the OM Authentication Provider.
     * 
     * @return The token to send next, or null if there is none.
     * 
     * @exception CMBadStatusException Bad authentication status
     * @exception CMBadTokenException Bad authentication token
     */
    public String getAuthentication(String token)
    	throws CMBadStatusException, CMBadTokenException
    {
        String reply = null;	// Token result
        
        // Double check that we are in sync with provider
        if (status != CMAuthenStatus.CONTINUE) {
            throw new CMBadStatusException("Expected status=" 
                            + CMAuthenStatus.statusToString(CMAuthenStatus.CONTINUE)
                            + ", current status="
                            + CMAuthenStatus.statusToString(status));
        }

        switch (state) {
        // Init
        case INIT:
            // The first call ignores its token.
            reply = "NO_TOKEN";
            state = WAIT_KEY;
            break;
        
        // Key

        case WAIT_KEY:
            String rootKey = "NOT_ROOT";
            
            // Make sure the token includes the status
            CMNameValuePair[] nvPairs = CMNameValuePair.parseNameValuePairs(token);
            String reportedStatusStr = CMNameValuePair.getValueInPairs(nvPairs, "status");
            if (reportedStatusStr == null) {

            	throw new CMBadTokenException("OM Authentication Provider failed to"
                        + " return a status");
            }
            int reportedStatus = CMAuthenStatus.statusFromString(reportedStatusStr);
            if (reportedStatus == CMAuthenStatus.UNKNOWN) {
                throw new CMBadStatusException("OM Authentication Provider returned an"
                        + " unknown status: " + reportedStatusStr);
            }
            
            // If the status returned is CONTINUE, read the key file
            if (reportedStatus == CMAuthenStatus.CONTINUE) {
            	
            	// The token must name the key file
            	String fname = CMNameValuePair.getValueInPairs(nvPairs, "path");
                if (fname == null) {
                    throw new CMBadTokenException("OM Authentication Provider failed to"
                            + " return a path");
                }
                
                StringBuffer key = new StringBuffer();
                CMMOFReader mr = null;
                
                // Try to read the contents of the file named in the token.
                try {
                    // A missing key file is not an error: the reply becomes "key=NOT_ROOT".
                    mr = new CMMOFReader(new FileReader(fname));
                } 
                catch(FileNotFoundException ex) {
                    // Without the key file, report that the caller is not root
                    rootKey = "NOT_ROOT";
                    mr = null;
                }
                
                // The file exists, so read the key.
                if (mr != null) 
                {
                    try {
                        // The end of the file also ends the key.
                        if (!mr.readToken(key, CMMOFReader.WHITESPACE_STR, null) && key.length() == 0) {
                            mr.close();
                            throw new CMBadTokenException("Unable to read key from file "
                                    + fname + " generated by the "
                                    + "OM Authentication Provider");
                        }
                        mr.close();
                        rootKey = key.toString();
                    }
                    catch(IOException ex) {
                        throw new CMBadTokenException("Unable to read file " + fname
                                + " generated by the "
                                + "OM Authentication Provider");
                    }
                }
                           
           		// Compose the token for final and set next state
                reply = "key=" + rootKey;
                state = WAIT_RESULT;
            }
            
            else {
           		// A non-CONTINUE report ends the exchange with a null reply, and the stored status
           		// makes the next call throw.
           		state = DONE;
            }
            status = reportedStatus;
            break;    
        
        // Final
        case WAIT_RESULT:
   	               
            CMNameValuePair[] finalPairs = CMNameValuePair.parseNameValuePairs(token);
            String finalStatusStr = CMNameValuePair.getValueInPairs(finalPairs, "status");
            if (finalStatusStr == null) {
                throw new CMBadTokenException("OM Authentication Provider failed to"
                        + " return a status");
            }
            int finalStatus = CMAuthenStatus.statusFromString(finalStatusStr);
            if (finalStatus == CMAuthenStatus.UNKNOWN) {
                throw new CMBadStatusException("OM Authentication Provider returned an"
                        + " unknown status: " + finalStatusStr);
            }
            
            // A final CONTINUE status leaves status at CONTINUE in state DONE, so later calls fall
            // through to default and return null.
            status = finalStatus;
            state = DONE;
            break;   
            
        // Done or otherwise
        default:
        	break;
        }
        
        return reply;
    }

    public void setOmVersion (String version)
    {
    }
    
}
