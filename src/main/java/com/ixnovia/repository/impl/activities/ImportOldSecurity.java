/*
 * Imports user and role definitions read through a pooled database connection into the given
 * repository session. execute borrows a connection, turns off auto-commit and passes the
 * connection and session to PasswordRetriever.getUsers. It then returns the plain bytes "OK", and
 * the connection is closed on every path. It takes no input and declares no output and no
 * marshalling.
 */
package com.ixnovia.repository.impl.activities;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.db.ConnectionPool;
import com.ixnovia.repository.util.PasswordRetriever;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

public class ImportOldSecurity implements ExecutableActivity {

  /**
   * Pool that provides one connection for each execute call.
   */
  private final ConnectionPool cf;
  /**
   * Handed to PasswordRetriever.getUsers together with the connection.
   */
  private final RepositoryHandler session;

  public ImportOldSecurity (ConnectionPool conn, RepositoryHandler session) {
    this.cf = conn;
    this.session = session;
  }

  public InputStream getInputTemplate(Active target) {
    return null;
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#execute(com.ixnovia.active.Active, java.io.InputStream)
   */
  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
    // It is declared outside the try so that finally can close it. It stays null if getConnection
    // throws, and the null check covers that case.
    Connection con = null;
    try {
      con = cf.getConnection();
      // Blob columns are read inside a transaction (PostgreSQL refuses large objects in auto-commit).
      con.setAutoCommit(false);
      // All of the reading happens in this call. Any exception it throws is wrapped below, and the
      // connection is still closed.
      PasswordRetriever.getUsers(con, session);
      // These are plain bytes in the platform default charset, not a marshalled stream, which
      // matches requiresMarshalling returning false.
      return new ByteArrayInputStream("OK".getBytes());
    }
    catch(Exception e) {
      throw new ExecutableActivityException(e);
    }
    finally {
      try {
        if(con != null)
          con.close();
      }
      catch(SQLException e) {
        // A failure to close is only logged, so it never replaces the value or exception from the
        // try block.
        Log.err(e);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getName()
   */
  public String getName() {
    return "Import Old Security";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getDescription()
   */
  public String getDescription() {
    return "Imports old users and roles definitions.";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getId()
   */
  public String getId() {
    return "com.ixnovia.security.ImportOldSecurity";
  }

  /**
   * No input, no declared output and no marshalling; execute still returns "OK" bytes.
   */
  public boolean requiresInput(Active target) {
    return false;
  }
  
  public boolean producesOutput(Active target) {
    return false;
  }
  
  public boolean requiresMarshalling() {
    return false;
  }

  public ActivityTool getActivityTool(Component parentComponent,
      ActivityEditor activityEditor) {
    return null;
  }

}
