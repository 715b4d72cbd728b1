/*
 * Default names for the id table, its last_id id column and its TABLE_NAME column, each
 * replaceable through a setter without checks.
 */
package com.ixnovia.repository.impl.db.adapters;

public class DefaultIdTableConfiguration implements IdTableConfiguration
{
   private String tableName = "repository_ids"; 
   private String idColumn = "last_id"; 
   /**
    * Kept in upper case, unlike the other default column names.
    */
   private String tableNameColumn = "TABLE_NAME"; 
   
   public String getTableName()
   {
      return tableName;
   }
   public void setTableName(String name)
   {
      tableName = name;
   }
   public String getIdColumn()
   {
      return idColumn;
   }
   public void setIdColumn(String name)
   {
      idColumn = name;
   }
   public String getTableNameColumn()
   {
      return tableNameColumn;
   }
   public void setTableNameColumn(String name)
   {
      tableNameColumn = name;
   } 
}
