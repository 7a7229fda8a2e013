/*
 * Supplies username and password credentials for one login exchange and tracks its status. A
 * caller fills the two prompts through setPromptValue, sets the server version with setOmVersion,
 * then calls getAuthentication with a null challenge to get the credential string, and calls it
 * again with the server's reply to record the resulting status. Once that status leaves CONTINUE,
 * further getAuthentication calls throw until resetStatus is called.
 */
package com.hp.cmomc;

public class CMUserPasswordAuthenProvider implements CMAuthenProvider 
{
    String name;
    /**
     * Two prompts, Username and Password, looked up by name; getPrompts hands out this same array,
     * so changes made through it reach the provider.
     */
    CMNameValuePair prompts[];
    /**
     * Starts at CONTINUE; getAuthentication works only in that state.
     */
    int status;
    String omVersion;
    
    public static String USERPASSWORD_AUTHEN_NAME = "User-Password Authentication";    
    public static String USERPASSWORD_ENCRYPT_SGAPI = "ENCRYPT SGAPI";
    /**
     * Static, so these flags are shared by every instance and changed by getAuthentication on any
     * of them.
     */
    public static boolean sgapi = false;
    public static String USERPASSWORD_ENCRYPT_SGAPI2 = "ENCRYPT SGAPI2";
    public static boolean sgapi2 = true;
    public static int CRYPT_KEY = 197496;
    
    public CMUserPasswordAuthenProvider() {
    	name = USERPASSWORD_AUTHEN_NAME;
    	prompts = new CMNameValuePair[2];
    	prompts[0] = new CMNameValuePair("Username");
    	prompts[1] = new CMNameValuePair("Password");
    	status = CMAuthenStatus.CONTINUE;
    	omVersion = null;
    }
    
    public String getName() {    
        return name;
    }
    
    public CMNameValuePair[] getPrompts() {
        return prompts;
    }
    
    public String getPromptValue(String prompt) {
    	return CMNameValuePair.getValueInPairs(prompts, prompt);
    }
    
    public void setPromptValue(String prompt, String value) 
	    throws CMNameNotFoundException {
    	CMNameValuePair.setValueInPairs(prompts, prompt, value);
    }
    
    public int getStatus() {
        return status;
    }
    
    public void resetStatus() {
    	status = CMAuthenStatus.CONTINUE;
    }
    
    public String getAuthentication(String challenge) 
	    throws CMBadStatusException, CMBadTokenException {
        if ( status != CMAuthenStatus.CONTINUE ) {
            throw new CMBadStatusException(
                    "Expected status=" + 
                    CMAuthenStatus.statusToString(CMAuthenStatus.CONTINUE) +
                    ", current status=" +
                    CMAuthenStatus.statusToString(status));
        }
        if ( challenge == null ) {
        	// omVersion must be set beforehand, since a null value throws NullPointerException
        	// here. Version A.01.00 gets the prompt values unchanged; any other version gets the
        	// password passed through CMCrypt with CRYPT_KEY, plus the encrypt token and the local
        	// account name from the user.name system property.
        	if ( omVersion.equals("A.01.00") ) {
                sgapi = true;
                sgapi2 = true;
        		return "username=" + getPromptValue("Username") +
                		";password=" + getPromptValue("Password");
        	} else {
	        	// The encrypt token tells the provider that the password
	        	// is encrypted in a manner similar to SGAPI.
	        	sgapi = true;
        		String pw = CMCrypt.encrypt_encode(getPromptValue("Password"), CRYPT_KEY);
            	return "username=" + getPromptValue("Username") +
                		";password=" + pw +
                		";encrypt=" + USERPASSWORD_ENCRYPT_SGAPI +
                		";realusername=" + System.getProperty("user.name");
        	}
        }
        else {
            // A non-null challenge is the server's reply: its status value must be present and
            // known, it becomes the new status, and the method returns null.
            CMNameValuePair response_tokens[] =
            CMNameValuePair.parseNameValuePairs(challenge);
            String resultStr =
            CMNameValuePair.getValueInPairs(response_tokens, "status");
	        if ( resultStr == null ) 
	        	throw new CMBadTokenException(
	        			"OM Authentication Provider failed to return a status");
	        int result = CMAuthenStatus.statusFromString(resultStr);
	        if ( result == CMAuthenStatus.UNKNOWN ) {
	        	throw new CMBadStatusException(
	        			"OM Authentication Provider returned an unknown status: " + 
	        			resultStr);
	        }
	        status = result;
	        return null;
        }
    }

	/**
	 * Must be called before the first getAuthentication call with a null challenge, which reads
	 * this value.
	 */
	public void setOmVersion(String omVersion) {
		this.omVersion = omVersion;
	}    
}
