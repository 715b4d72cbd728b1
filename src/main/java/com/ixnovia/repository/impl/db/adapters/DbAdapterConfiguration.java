/*
 * Bundles what an adapter reads: a connection pool, set through setConnectionFactory and read
 * through getConnectionPool, plus the main, content and id table naming settings, each of which
 * can be replaced.
 */
package com.ixnovia.repository.impl.db.adapters;

import com.ixnovia.repository.impl.db.ConnectionPool;

public interface DbAdapterConfiguration
{
   public ConnectionPool getConnectionPool();

   public void setConnectionFactory(ConnectionPool cf);
   
   public FatTableConfiguration getFatTableConfiguration();
   
   public void setFatTableConfiguration(FatTableConfiguration fat);
   
   public ContentTableConfiguration getContentTableConfiguration();

   public void setContentTableConfiguration(ContentTableConfiguration content);

   public IdTableConfiguration getIdTableConfiguration();

   public void setIdTableConfiguration(IdTableConfiguration ids);
   
}
