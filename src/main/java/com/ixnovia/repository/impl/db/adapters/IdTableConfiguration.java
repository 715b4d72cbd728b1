/*
 * Names an id table together with its id column and table-name column, each readable and
 * replaceable.
 */
package com.ixnovia.repository.impl.db.adapters;

public interface IdTableConfiguration
{
   public String getTableName();
   public void setTableName(String name);
   public String getIdColumn();
   public void setIdColumn(String name);
   public String getTableNameColumn();
   public void setTableNameColumn(String name);
}
