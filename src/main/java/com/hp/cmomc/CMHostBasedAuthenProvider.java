package com.hp.cmomc;

/**
 * Provider that identifies the user only by the local user.name property; it asks for no prompts.
 */
public class CMHostBasedAuthenProvider implements CMAuthenProvider {

    String name;
    int status;
    public static String HOSTBASED_AUTHEN_NAME = "Host-Based Authentication";

    public CMHostBasedAuthenProvider(){
        name  = new String(CMHostBasedAuthenProvider.HOSTBASED_AUTHEN_NAME);
        // Status 1 is the only state in which getAuthentication accepts a call.
        status = 1;
    }
    
    public java.lang.String getName()
    {
        return this.name;
    }

    public com.hp.cmomc.CMNameValuePair[] getPrompts()
    { 
        return null;
    }

    public java.lang.String getPromptValue(java.lang.String name)
    {
        return null;
    }


    public void setPromptValue(java.lang.String name,java.lang.String value)
	throws  CMNameNotFoundException
    {
        // Any prompt name is rejected, since getPrompts offers none.
        throw new CMNameNotFoundException ("Host-Based Authentication does not require any prompts");
    }

    public int getStatus()
    {
        return this.status;
    }


    public void resetStatus()
    {
        // Brings status back to 1 so a new exchange can begin.
        this.status = 1;
    }

    /**
     * The first call (null token) returns the user name pair. Later calls read "status" from the
     * server token, store it and return null.
     */
    public java.lang.String getAuthentication(java.lang.String incomingToken)
        throws CMBadStatusException, CMBadTokenException
    {
        String outgoingToken = null;
        String returnedStatus;
        int tempStatus;
        // Once the server has set some other status, further calls fail until resetStatus.
        if(this.status != 1)
        {
            throw new CMBadStatusException ("Expected status=" + 
                                            CMAuthenStatus.statusToString (1) +
                                            ", current status=" + 
                                            CMAuthenStatus.statusToString (this.status));
        }
        if(incomingToken == null)
        {
            //first authen message to be formulated
            //send username

            outgoingToken = new String ("username=" + 
                                        System.getProperty("user.name") + ";" +
                                        "realusername=" + 
                                        System.getProperty("user.name"));
            return outgoingToken;
        }
        else
        {
            returnedStatus = CMNameValuePair.getValueInPairs (CMNameValuePair.parseNameValuePairs(incomingToken), "status");
            if(returnedStatus == null)
            {
                //incoming token is unknown to us.
                throw new CMBadTokenException ("OM Authentication Provider failed to return a status");
            }
            tempStatus = CMAuthenStatus.statusFromString(returnedStatus);
            // A status string that statusFromString maps to 0 is rejected and the stored status is
            // left as it was.
            if(tempStatus == 0)
            {
                throw new CMBadStatusException ("OM Authentication Provider returned an unknown status: " +
                                                returnedStatus);
            }
            else
            {
                //set the new status
                this.status = tempStatus;
            }
        }
        return outgoingToken;
    }

    public void setOmVersion(java.lang.String omVersion)
    {
    };

}
