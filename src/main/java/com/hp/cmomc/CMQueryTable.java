package com.hp.cmomc;

/**
 * Contains a particular table, and the sources it came from;
 */
class CMQueryTable  {
  
  /**
   * Holds the stages a table passes through; the fields start null and are filled in elsewhere.
   */
  String name;
  CMInstanceTable table;
  CMInstanceTable preTrimTable;
  CMInstanceTable reducedTable;
  CMInstanceTable trimmedTable;
  
  CMQueryTable(String name) {
    this.name = name;
  }
}
