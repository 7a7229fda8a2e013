package com.hp.cmomc;

import java.util.EventObject;

/**
 * The CMDataEvent provides an asynchronous callback for changes to data.
 * Any object which wishes to listen for updates to the value of an individual
 * property, to a model in a CMDataModel, or to the values for the instances
 * in a table subscribed to by the view, must implement the CMDataListener
 * interface.
 * @see CMDataListener
 */

public class CMDataEvent extends EventObject {

  /**
   * The event source is the view. previousTable and currentTable give the data before and after
   * the change.
   */
  private CMInstanceTable previousTable;
  private CMInstanceTable currentTable;
  private int sequence;
  /**
   * Null unless setException() is called after construction.
   */
  private Exception exception;

  CMDataEvent(CMView in_view, CMInstanceTable in_currentTable,
              CMInstanceTable in_previousTable,
              int in_Sequence)  {
    super(in_view);
    previousTable = in_previousTable;
    currentTable = in_currentTable;
    sequence = in_Sequence;
  }


  int getSequence() {
    return sequence;
  }


  /**
   * Returns the previous state of the data for a particular property or for a
   * table.
   * @return CMInstanceTable for previous state
   */
  
  public CMInstanceTable getPreviousTable() {
    return previousTable;
  }


  /**
   * Returns the current state of the data for a particular property or for a
   * table.
   * @return CMInstanceTable for current state
   */
  
  public CMInstanceTable getCurrentTable() {
    return currentTable;
  }

  
  void setException(Exception in_exception) {
    exception = in_exception;
  }

  
  /**
   * Returns the exception encountered while trying to establish the view, or null
   * if successful.
   * @return exception encountered, if unsuccessful
   */
  
  public Exception getException() {
    return exception;
  }
  
}
