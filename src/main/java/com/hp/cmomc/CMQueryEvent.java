package com.hp.cmomc;

/**
 * Event carrying the query result tables from before and after a change.
 */
public class CMQueryEvent extends CMEvent {
  /**
   * The tables are not kept as fields; the getters read them back as the "previousTable" and
   * "currentTable" properties of the event instance.
   */
  CMQueryEvent(Object source, CMInstance previousTable,
	       CMInstance currentTable)
  {
    super(source, previousTable, currentTable);
  }

  /** 
   * Return the instance table holding the query result before this event.
   * @return the instance table before the event occurred
   */
  public CMInstanceTable getPreviousTable() {
    return (CMInstanceTable)eventInstance.getPropertyValue("previousTable");
  }

  /**
   * Return the instance table holding the query result after this event.
   * @return the instance table after the event occurred
   */
  public CMInstanceTable getCurrentTable() {
    return (CMInstanceTable)eventInstance.getPropertyValue("currentTable");
  }

}
