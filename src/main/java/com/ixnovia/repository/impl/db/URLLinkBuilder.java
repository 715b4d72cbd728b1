/*
 * Turns the properties of a repository URL configuration into a database repository configuration
 * whose sessions use DbRepositoryHandler. build picks one of two connection modes: a named data
 * source when the ds property is present, otherwise a JDBC url and driver, plus a database user
 * and password that fall back to defaults. The adapter class name and any user credentials apply
 * in both modes. Factory creates one builder per URL configuration.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.url.RepositoryURLConfig;
import com.ixnovia.repository.factories.url.URLLinkBuilderFactory;
import com.ixnovia.security.UserCredentials;

import java.util.Properties;

public class URLLinkBuilder implements com.ixnovia.repository.factories.url.URLLinkBuilder
{
   public static class Factory implements URLLinkBuilderFactory
   {
      
      public com.ixnovia.repository.factories.url.URLLinkBuilder createBuilder(RepositoryURLConfig urlConfig)
      {
         return new URLLinkBuilder(urlConfig);
      }
   }

   /**
    * Thrown from build, which has no throws clause, so it is unchecked. It is raised when the
    * adapter class cannot be loaded.
    */
   public static class CannotLoadDbAdapterClass extends com.ixnovia.repository.factories.url.URLLinkBuilder.Trauma
   {
      private static final long serialVersionUID = 1L;

      public CannotLoadDbAdapterClass(Throwable cause)
      {
         super(cause);
      }
   }

   private final RepositoryURLConfig urlConfig;
   /**
    * Maps short driver names to full driver class names; the table is shared by all builders.
    */
   private static Properties driverAliases = new Properties();
   static {
      driverAliases.setProperty("sybase", "com.sybase.jdbc2.jdbc.SybDriver");
      driverAliases.setProperty("oracle", "oracle.jdbc.driver.OracleDriver");
   }

   public URLLinkBuilder(RepositoryURLConfig urlConfig)
   {
      this.urlConfig = urlConfig;
   }

   public RepositoryConfiguration build(RepositoryConfiguration lastBuilt)
   {
      DefaultDbRepositoryConfiguration conf = new DefaultDbRepositoryConfiguration();
      conf.setSessionClassName(DbRepositoryHandler.class.getName());
      
      // If the adapter property is absent, the SQL-92 adapter class is used.
      String adapter = urlConfig.getProperties().getProperty("adapter", "com.ixnovia.repository.impl.db.adapters.Sql92Adapter");
      try
      {
         conf.setAdapter(adapter);
      }
      catch (ClassNotFoundException e)
      {
         throw new CannotLoadDbAdapterClass(e);
      }
      
      String dataSource = urlConfig.getProperties().getProperty("ds");
      // A data source takes precedence, and url, driver, dbu and dbp are then not read at all.
      if(dataSource != null)
      {
         conf.setDatasource(dataSource);
      }
      else
      {
         String url = urlConfig.getProperties().getProperty("url");
         conf.setUrl(url);
         String driver = urlConfig.getProperties().getProperty("driver");
         // Example: driver=sybase becomes its mapped class name. A value that is not a key, such
         // as a full class name, passes through unchanged, and an absent driver stays null.
         if(driver != null && driverAliases.containsKey(driver))
         {
            driver = driverAliases.getProperty(driver);
         }
         conf.setDriver(driver);
         String dbusr = urlConfig.getProperties().getProperty("dbu", "dba");
         conf.setDbUser(dbusr);
         String dbpsw = urlConfig.getProperties().getProperty("dbp", "sql");
         conf.setDbPassword(dbpsw);
      }

      String user = urlConfig.getProperties().getProperty("user");
      String psw = urlConfig.getProperties().getProperty("psw");
      String role = urlConfig.getProperties().getProperty("role");
      // Credentials are attached when any one of the three is given; the missing ones stay null
      // inside them.
      if(user != null || psw != null || role != null)
      {
         UserCredentials cred = new UserCredentials(user, psw, role);
         conf.setCredentials(cred);
      }
      
      return conf;
   }
}
