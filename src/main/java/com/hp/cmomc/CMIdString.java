package com.hp.cmomc;

/**
 * Provides a class to create and identify a new Id for a value
 */
public class CMIdString
{

   /**
    * Holds a copy of the text given to the constructor; toString returns it as it is.
    */
   String idString;
    /**
     * Creates a new CMIdString and initializes with a value
     */
    public CMIdString (String s)
    {
        idString = new String (s); 
    }

    /**
     * Returns a string representation of this Id String
     * @return the string that was passed into this object
     */
    public String toString ()
    { return idString; }
}
