package com.ixnovia.repository.util;

import com.ixnovia.util.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Drops all repository-related tables depending on database
 * 
 * Properties file read is called "manager.properties" and should 
 * reside in the CURRENT "USER DIR".
 */
public class DropRepositoryTables extends AbstractRepositoryStateLessUtility {

	private static final String SCRIPT_PATH = "com/ixnovia/repository/util/scripts/";

	/**
	 * Picks "<driver>-drops.sql" from the scripts folder. Driver "x.y.Driver" reads
	 * "com/ixnovia/repository/util/scripts/x.y.Driver-drops.sql".
	 */
	public String getSQLString() {
		final Properties props = getProps();
		if (props == null)
			throw new IllegalStateException("properties must be set before !");

		final String driver = props.getProperty("com.ixnovia.repository.driver");
		try {
			final String path = SCRIPT_PATH + driver + "-drops.sql";
			return GetScriptHelper.getSQLString(path, props);
		} catch (IOException e) {
			// A missing script reaches the caller as IllegalArgumentException from
			// GetScriptHelper, not through this catch.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static void usage() {
		System.out.println("DropRepositoryTablesUtility [drop]");
		System.out.println("assumes 'manager.properties' in "
				+ System.getProperty("user.dir"));
	}

	/**
	 * Drops all repository tables on specified database from the 'manager.properties' file in user.dir
	 * @param args [drop]
	 */
  public static void main(String[] args) {
		// Only the single argument "drop" runs, with surrounding whitespace allowed. Anything else
		// prints usage.
		if (args.length == 1 && args[0].trim().equals("drop")) {

			DropRepositoryTables rep = new DropRepositoryTables();
			rep.loadDefaultProperties();
			rep.initConnectionFromProperties();

			try {
				rep.perform(rep.getConnection());
			} catch (SQLException e) {
				Log.err(e);
			}
			finally {
        // The connection is closed whether or not perform succeeded.
        Connection con = rep.getConnection();
        if(con != null) {
          try {
            con.close();
          } catch (SQLException e1) {
            e1.printStackTrace();
          }
        }
			}
			// Also reached after an SQLException, since that is only logged.
			System.out.println("Repository tables has been droped ");
		} else
			usage();
	}

}
