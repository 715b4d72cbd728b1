/*
 * A mutable DbAdapterConfiguration in which each instance starts with its own default main,
 * content and id table settings. The pool is either passed to the constructor or set later.
 */
package com.ixnovia.repository.impl.db.adapters;

import com.ixnovia.repository.impl.db.ConnectionPool;

public class DefaultDbAdapterConfiguration implements DbAdapterConfiguration
{
   private ConnectionPool cf;
   private FatTableConfiguration fat = new DefaultFatTableConfiguration();
   private ContentTableConfiguration content = new DefaultContentTableConfiguration();
   private IdTableConfiguration ids = new DefaultIdTableConfiguration();

   /**
    * Leaves the pool null, so setConnectionFactory must supply one before DbAdapter.close reads
    * it.
    */
   public DefaultDbAdapterConfiguration()
   {
   }
   public DefaultDbAdapterConfiguration(ConnectionPool cf)
   {
      this.cf = cf;
   }
   
   public ConnectionPool getConnectionPool()
   {
      return cf;
   }

   public void setConnectionFactory(ConnectionPool cf)
   {
      this.cf = cf;
   }

   public FatTableConfiguration getFatTableConfiguration()
   {
      return fat; 
   }

   /**
    * Each setter swaps the whole settings object, so later changes to a previously fetched one no
    * longer affect this configuration.
    */
   public void setFatTableConfiguration(FatTableConfiguration fat)
   {
      this.fat = fat;
   }

   public ContentTableConfiguration getContentTableConfiguration()
   {
      return content;
   }

   public void setContentTableConfiguration(ContentTableConfiguration content)
   {
      this.content = content;
   }

   public IdTableConfiguration getIdTableConfiguration()
   {
      return ids;
   }

   public void setIdTableConfiguration(IdTableConfiguration ids)
   {
      this.ids = ids;
   } 
   
}
