/*
 * Base for database utilities that work on the repository tables. It fills in default names for
 * the main, id and content tables, and opens a JDBC connection from the driver, url, user and
 * password properties. setProps must run before initConnectionFromProperties, which stores the
 * connection for subclasses.
 */
package com.ixnovia.repository.util;

import com.ixnovia.util.db.AbstractStateLessUtility;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

public abstract class AbstractRepositoryStateLessUtility extends AbstractStateLessUtility {
  
  public static final String FAT_TABLE_NAME_KEY = "table.name";
  public static final String FAT_TABLE_NAME_DEFAULT_VALUE = "repository";

  public static final String IDTABLE_NAME_KEY = "idtable.name";
  public static final String IDTABLE_NAME_DEFAULT_VALUE = "repository_ids";

  public static final String CONTENT_TABLE_NAME_KEY = "contenttable.name";
  public static final String CONTENT_TABLE_NAME_DEFAULT_VALUE = "repository_content";
  
  public static Properties getDefaultProperties(Properties props) {
    // Only missing keys are filled; the given Properties object is changed in place and then
    // returned.
    if(props.getProperty("table.name") == null)
      props.setProperty("table.name", "repository");
    
    if(props.getProperty("idtable.name") == null)
      props.setProperty("idtable.name", "repository_ids");
    
    if(props.getProperty("contenttable.name") == null)
      props.setProperty("contenttable.name", "repository_content");
  
    return props;
  }
  
  /* (non-Javadoc)
   * @see com.ixnovia.util.db.AbstractStateLessUtility#setProps(java.util.Properties)
   */
  @Override
  public void setProps(Properties props) {
    // Defaults are applied before the superclass stores the properties.
    super.setProps(getDefaultProperties(props));
  }

  public void initConnectionFromProperties() {
    final Properties props = getProps();
    if (props == null)
      throw new IllegalStateException("properties must be set before initialize connection from properties");

    try {
      String driverClazz = props.getProperty("com.ixnovia.repository.driver");
      // The driver class is loaded by name through this class's loader, instantiated and
      // registered with DriverManager before any connection is requested.
      var clazz = this.getClass().getClassLoader().loadClass(driverClazz);
      Driver driver = (Driver) clazz.newInstance();
      DriverManager.registerDriver(driver);

      final String url = props.getProperty("com.ixnovia.repository.url");
      final String name = props.getProperty("com.ixnovia.repository.dbUser");
      final String pass = props.getProperty("com.ixnovia.repository.dbPassword");
      final Connection connection = DriverManager.getConnection(url, name, pass);

      setConnection(connection);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalStateException(e.getMessage());
    }
  }

}
