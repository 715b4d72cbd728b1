/*
 * Base for database adapters that keep a tree of folders and documents addressed by int ids. It
 * also holds a static lookup from JDBC driver class name to the adapter class that serves that
 * driver. Subclasses receive a DbAdapterConfiguration and read its connection pool and table
 * settings through the protected field. They implement the abstract tree, naming, content and
 * timestamp operations, while close releases the pool for all of them.
 */
package com.ixnovia.repository.impl.db.adapters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class DbAdapter 
{
   /**
    * Both listed drivers map to Sql92Adapter, and a driver is supported only when its exact class
    * name is a key here.
    */
   final static Map driver2adapterMap = new HashMap();
   static 
   {
      driver2adapterMap.put("oracle.jdbc.OracleDriver", Sql92Adapter.class);
      driver2adapterMap.put("com.sybase.jdbc2.jdbc.SybDriver", Sql92Adapter.class);
   }
   
   public static Class getAdapterClass(String driverClass)
   throws UnsupportedDriverException
   {
      // A null or misspelled driver name is not a key, so it yields UnsupportedDriverException
      // rather than a null class.
      if( ! driver2adapterMap.containsKey(driverClass))
         throw new UnsupportedDriverException("Unsupported driver " + driverClass);
      return (Class) driver2adapterMap.get(driverClass);
   }
   
   /**
    * Shared with subclasses; the pool it returns is the one close shuts.
    */
   protected final DbAdapterConfiguration ac;

   public DbAdapter(DbAdapterConfiguration ac)
   {
      this.ac = ac;
   }


   public DbAdapterConfiguration getConfiguration()
   {
      return ac;
   }

   public void close()
   {
      try
      {
         // A pool must have been set in the configuration before this runs. The checked
         // SQLException is rethrown as a RuntimeException, so close declares no exceptions.
         ac.getConnectionPool().close();
      }
      catch (SQLException e)
      {
         throw new RuntimeException(e);
      }
   }

   public abstract void format(int id) throws SQLException, IOException;

   public abstract int getRoot() throws SQLException, IOException;

   public abstract int createRoot(int id) throws SQLException, IOException;

   public abstract int getDocument(int folderId) throws SQLException, IOException;

   public abstract int getDocument(int folderId, String name) throws SQLException, IOException;
   
   public abstract int[] getChildrenIds(int folderId) throws SQLException, IOException;
   
   public abstract int getParent(int id) throws SQLException, IOException;

   public abstract String getName(int id) throws SQLException, IOException;

   public abstract void setName(int id, String name) throws SQLException, IOException;

   public abstract long getSize(int id) throws SQLException, IOException;

   public abstract int createDocument(int folderId, String name) throws SQLException, IOException;

   public abstract int createFolder(int folderId, String name) throws SQLException, IOException;

   public abstract void deleteDocument(int id) throws SQLException, IOException;
   

   public abstract void deleteDocuments(int folderId) throws SQLException, IOException;

   public abstract boolean isDirectory(int id) throws SQLException, IOException;

   public abstract boolean isDirectory(int folderId, String name) throws SQLException, IOException;
   
   public abstract boolean exists(int folderId, String name) throws SQLException, IOException;

   public abstract void writeBuffer(int id, byte[] buffer) throws SQLException, IOException;
   
   public abstract byte[] readBuffer(int id) throws SQLException, IOException;
   
   public abstract void updateModifiedTimestamp(int id, long timestamp) throws IOException, SQLException;
   
   public abstract InputStream getInputStream(int id) throws SQLException, IOException;
   public abstract OutputStream getOutputStream(int id) throws IOException, SQLException;

   public abstract Date getDate(int id) throws SQLException, IOException;

   /**
    * Unlike the other operations, this one declares only SQLException.
    */
   public abstract void deleteTree(int id) throws SQLException;
}
