package com.hp.cmomc;

/**
  * This class represents the where clause argument.
  */
class CMPropertyWhereArg extends CMWhereArg {
   String tableName;
   String propertyName;
   CMQueryTable queryTable;
   int propertyIndex;
   boolean validated = false;

   CMPropertyWhereArg(String name) {
      super(name);
      // Only the first '.' splits the name. Example: "a.b.c" gives table "a" and property "b.c".
      int i = name.indexOf('.');
      if (i == -1) {
         propertyName = name;
      }
      else {
         tableName = name.substring(0, i);
         propertyName = name.substring(i + 1);
      }
   }

   /*
    * This is used to determine which table the property belongs to.  It
    * also determines the index within that table.
    */
   void validate(CMQueryTable[] queryTable, CMContext context, CMWhereArg lvalueArg)
         throws CMBadSyntaxException 
   {
      // The result is cached, so later calls with other tables have no effect.
      if (validated) {
         return;
      }
      validated = true;
      // Index 0 stays in place only when there is no table prefix and exactly one table.
      int i = 0;                        // only possible with single table

      if (tableName != null) {
         // find the table matching the name
         for (i = 0;  i < queryTable.length;  i++) {
            if (queryTable[i].name.equals(tableName)) {
               break;
            }
         }
         // If no table name matched, the loop ran to the end and i equals the array length.
         if (i == queryTable.length) {
            throw new CMBadSyntaxException
                  ("Syntax error in where clause: \"" + 
                  tableName + "\" does not appear to be a valid table name");
         }
      } else if (queryTable.length != 1) {
         throw new CMBadSyntaxException
               ("Syntax error in where clause: table name required for " +
               "property \"" + propertyName + "\"");
      } else {
         tableName = queryTable[0].name;
      }
      // at this point, we've identified the table.  Now verify the fact
      // that the property exists in the table, and get the index
      this.queryTable = queryTable[i];
      propertyIndex = this.queryTable.table.getTablePropertyIndex(propertyName);
      if (propertyIndex == -1) {
         throw new CMBadSyntaxException
            ("Syntax error in where clause: \"" + propertyName +
             "\" is not in table \"" + tableName + "\"");
      }
   }

   CMType getType() {
      if (queryTable == null) {
         // Before validate has run there is no table, so the type is left open.
         return null;      // this means that the ValueArg gets to decide the 
                           // value
      }
      return queryTable.table.getTableProperty(propertyIndex).getValue().getType();
   }

   /**
    * Go through the queryTables for a value of this property.
    */
   CMValue getValue() {
      // getValue is only valid after validate has set queryTable; an empty table gives null.
      if (queryTable.table.size() == 0) {
         return null;   // no rows in the table
      }
      return queryTable.table.getPropertyAt(propertyIndex).getValue();
   }
}
