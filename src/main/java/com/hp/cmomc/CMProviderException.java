package com.hp.cmomc;

/**
 * The CMProviderException is a subclass of CMException. It is thrown from the
 * underlying instance provider with an additional errno field.
 * The errno is intended to further specify the error case.
 * 
 * @see CMException#getMessage
 */
public class CMProviderException extends CMException {
   /**
    * This defaults to 0 and is set only by the constructor.
    */
   private int errno = 0;

   /**
    * Create a CMProviderException and associates the specified message and
    * error number to it.
    * 
    * @param errmsg the error message 
    * @param errno the error number
    * @param log the log instance
    */
   CMProviderException(String errmsg, int errno, CMLog log) {
      // The message and log are handled by CMException; only the errno is stored here.
      super(errmsg, log);
      this.errno = errno;
   }
   
   /**
    * Returns the error number associated with this exception.
    * 
    * @return the error number associated with this exception
    */
   public int getErrno() {
      return errno;
   }
}
