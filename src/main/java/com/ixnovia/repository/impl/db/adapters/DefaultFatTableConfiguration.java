/*
 * Default names for the main repository table and its id, folder, parent id, name, reference,
 * modified and size columns. Any name can be replaced through its setter, with no validation.
 */
package com.ixnovia.repository.impl.db.adapters;

public class DefaultFatTableConfiguration implements FatTableConfiguration
{
   private String tableName = "repository"; 
   private String idColumn = "id"; 
   /**
    * Backs getDirColumn and setDirColumn.
    */
   private String dirColumn = "folder"; 
   /**
    * Read and written by getParentIdColumn and setParentIdColumn.
    */
   private String parentId = "parent_id"; 
   private String nameColumn = "name"; 
   /**
    * Backs getRefColumn and setRefColumn.
    */
   private String refColumn = "ref_id"; 
   /**
    * Backs getModifiedColumn and setModifiedColumn; sizeCol below backs the size column accessors.
    */
   private String modifCol = "modified";
   private String sizeCol = "content_size";
   
   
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
   public String getDirColumn()
   {
      return dirColumn;
   }
   public void setDirColumn(String name)
   {
      dirColumn = name;
   }
   public String getParentIdColumn()
   {
      return parentId;
   }
   public void setParentIdColumn(String name)
   {
      parentId = name;
   }
   public String getNameColumn()
   {
      return nameColumn;
   }
   public void setNameColumn(String name)
   {
      nameColumn = name;
   }
   public String getRefColumn()
   {
      return refColumn;
   }
   public void setRefColumn(String name)
   {
      refColumn = name;
   }
   public String getModifiedColumn()
   {
      return modifCol;
   }
   public void setModifiedColumn(String name)
   {
      modifCol = name;
   }
   public String getSizeColumn()
   {
      return sizeCol;
   }
   public void setSizeColumn(String name)
   {
      sizeCol = name;
   }
}
