/*
 * Holds default names for the content table and its columns. Each setter replaces a name without
 * any check, so a null or empty value is stored as given.
 */
package com.ixnovia.repository.impl.db.adapters;

public class DefaultContentTableConfiguration implements ContentTableConfiguration
{
   private String tableName = "repository_content"; 
   private String idColumn = "id"; 
   private String contentColumn = "content";
   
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
   public String getContentColumn()
   {
      return contentColumn;
   }
   public void setContentColumn(String name)
   {
      contentColumn = name;
   }
}
