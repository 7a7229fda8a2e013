package com.hp.cmomc;

import java.util.EventListener;

/**
 * The CMDataListener interface provides an asynchronous notifier when a watched
 * object (property of a model, model of a data model, or table) changes value.
 * Objects which require notification of changes in data must implement the
 * CMDataListener interface.
 * @see CMDataEvent
 */

public interface CMDataListener extends EventListener  {

  /**
   * This method is invoked to signal a change in a property or table.
   * @param evt a CMDataEvent object that describes the specific event
   */

  public void dataChange(CMDataEvent evt);

};
