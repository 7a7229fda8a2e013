package com.hp.cmomc;

import java.util.EventListener;

/**
 * The CMConnectionListener interface provides an asynchronous notifier for connection
 * status changes.  It is invoked when the connection goes down or comes back up.
 * @see CMConnectionEvent
 */

public interface CMConnectionListener extends EventListener  {

  /**
   * This method is invoked to generate a notification of the geographic unit's
   * connection status.
   * @param evt a CMConnectionEvent object that describes the specific event
   */
  public void connectionStatusChanged(CMConnectionEvent evt);


  /**
   * This method returns the number of views that are affected
   * when the geographic unit has been disconnected for a period
   * of time.  The application may opt to return 0 if no special
   * handling will be invoked on connect.
   * @param c the CMConnection object that was disconnected
   */
  public int getNumAffectedViews(CMConnection c);

};
