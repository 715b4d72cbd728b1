/*
 * Names the main repository table and seven of its columns as get/set pairs: id, folder, parent
 * id, name, reference, modified and size. This lets a schema with other names be described to an
 * adapter.
 */
package com.ixnovia.repository.impl.db.adapters;

public interface FatTableConfiguration
{
   public String getTableName();
   public void setTableName(String name);
   public String getIdColumn();
   public void setIdColumn(String name);
   public String getDirColumn();
   public void setDirColumn(String name);
   public String getParentIdColumn();
   public void setParentIdColumn(String name);
   public String getNameColumn();
   public void setNameColumn(String name);
   public String getRefColumn();
   public void setRefColumn(String name);
   public String getModifiedColumn();
   public void setModifiedColumn(String name);   
   public String getSizeColumn();
   public void setSizeColumn(String name);   
}
