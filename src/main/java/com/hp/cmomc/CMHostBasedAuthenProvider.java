package com.hp.cmomc;

/**
 * Provider that identifies the user only by the local user.name property; it asks for no prompts.
 */
public class CMHostBasedAuthenProvider implements CMAuthenProvider {

    String name;
    int status;
    public static String HOSTBASED_AUTHEN_NAME = "Host-Based Authentication";

    public CMHostBasedAuthenProvider(){
        name  = HOSTBASED_AUTHEN_NAME;
        // CONTINUE is the only status in which getAuthentication accepts a call.
        status = CMAuthenStatus.CONTINUE;
    }
    
    public String getName()
    {
        return this.name;
    }

    public CMNameValuePair[] getPrompts()
    { 
        return null;
    }

    public String getPromptValue(String name)
    {
        return null;
    }


    public void setPromptValue(String name,String value)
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
        // Brings status back to CONTINUE so a new exchange can begin.
        this.status = CMAuthenStatus.CONTINUE;
    }

    /**
     * The first call (null token) returns the user name pair. Later calls read "status" from the
     * server token, store it and return null.
     */
    public String getAuthentication(String incomingToken)
        throws CMBadStatusException, CMBadTokenException
    {
        String outgoingToken = null;
        String returnedStatus;
        int tempStatus;
        // Once the server has set some other status, further calls fail until resetStatus.
        if(this.status != CMAuthenStatus.CONTINUE)
        {
            throw new CMBadStatusException ("Expected status=" + 
                                            CMAuthenStatus.statusToString (CMAuthenStatus.CONTINUE) +
                                            ", current status=" + 
                                            CMAuthenStatus.statusToString (this.status));
        }
        if(incomingToken == null)
        {
            //first authen message to be formulated
            //send username

            outgoingToken = "username=" + 
                            System.getProperty("user.name") + ";" +
                            "realusername=" + 
                            System.getProperty("user.name");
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
            // A status string that statusFromString maps to UNKNOWN is rejected and the stored status is
            // left as it was.
            if(tempStatus == CMAuthenStatus.UNKNOWN)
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

    public void setOmVersion(String omVersion)
    {
    };

}
