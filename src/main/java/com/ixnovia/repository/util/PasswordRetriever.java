/*
 * Copies roles and users from the SECURITY_ROLES and SECURITY_USERS tables into a repository
 * session's security folders. Roles are read first, both to create them through the security
 * administrator and to map role ids to names. Each user's default role is later looked up in that
 * map and linked from the role's folder. Users become folders under '/.security/users', with the
 * password hash, default role and properties stored as annotations. The hash is copied exactly as
 * read and is never hashed again.
 */
package com.ixnovia.repository.util;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

public class PasswordRetriever {
  private PasswordRetriever() {
  }

  public static void getUsers(Connection conn, RepositoryHandler session) throws SQLException, IOException {
    String sql = "SELECT * FROM SECURITY_ROLES";
    Statement stm = null;
    HashMap roles = new HashMap();
    try {
      stm = conn.createStatement();
      // Closing the statement in finally also closes this result set.
      ResultSet rs = stm.executeQuery(sql);
      while (rs.next()) {
        int roleId = rs.getInt("ID");
        String name = rs.getString("ROLE_NAME");
        boolean admin = rs.getBoolean("ADMIN");
        roles.put(new Integer(roleId), name);
        
        session.getSecurityAdministrator().createRole(name, admin);
      }
    } finally {
      if (stm != null)
        stm.close();
    }

    sql = "SELECT * FROM SECURITY_USERS";
    stm = null;
    try {
      stm = conn.createStatement();
      ResultSet rs = stm.executeQuery(sql);
      while (rs.next()) {
        rs.getInt("ID");
        String name = rs.getString("USER_NAME");
        byte[] hash = readBytesColumn(rs, "PASSWORD");
        // A role id that is absent from the map gives a null default role name.
        Integer roleId = new Integer(rs.getInt("DEFAULT_ROLE"));
        String defaultRole = (String) roles.get(roleId);
        byte[] bytes = readBytesColumn(rs, "USER_PROPERTIES");
        Properties props = new Properties();
        // A null properties column leaves props empty.
        if (bytes != null) {
          ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
          props.load(bis);
        }
        
        createUserNoHash((RepositoryFolder)session.getDocument("/.security"), name, hash, defaultRole, props);
      }
    } catch (NoSuchRoleException e) {
      // A user whose default role has no folder stops the whole import with an unchecked
      // exception.
      throw new RuntimeException(e);
    } finally {
      if (stm != null)
        stm.close();
    }

  }

  private static byte[] readBytesColumn(ResultSet rs, String columnName) throws SQLException, IOException {
    byte[] bytes = new byte[0];
    Blob blob = rs.getBlob(columnName);
    // SQL NULL gives null rather than an empty array.
    if (blob == null) {
      return null;
    }
    // The blob length is narrowed to int and read in one call into an array of that size.
    int blob_length = (int) blob.length();
    bytes = new byte[blob_length];
    blob.getBinaryStream().read(bytes, 0, blob_length);
    return bytes == null ? new byte[0] : bytes;
  }

  public static void createUserNoHash(RepositoryFolder base, String name, byte[] hash, String defaultRole, Properties props) throws IOException, NoSuchRoleException {
    // Example: user 'x' with default role 'r' gets folder 'users/x' under base, with the
    // annotations set there, and a link 'r.link' copied from 'roles/r'.
    RepositoryFolder uf = base.createFolder("users/" + name);

    uf.setAnnotation("com.ixnovia.security.Password", MarshallingUtils.newByteArrayObject(hash));
    uf.setAnnotation("com.ixnovia.security.DefaultRole", MarshallingUtils.newStringObject(defaultRole));
    uf.setAnnotation("com.ixnovia.security.Properties", MarshallingUtils.newDataObject(props));

    createDefaultRoleLink(defaultRole, uf, base);
  }

  private static void createDefaultRoleLink(String defaultRole, RepositoryFolder uf, RepositoryFolder base) throws IOException, NoSuchRoleException {
    try {
      String defaultRoleLink = defaultRole + ".link";
      // An existing link is kept rather than replaced.
      if (uf.getDocument(defaultRoleLink) == null) {
        RepositoryDocument role = base.getDocument("roles/" + defaultRole);
        if (role == null) {
          throw new NoSuchRoleException(defaultRole);
        } else {
          RepositoryUtils.copyLocalLink(role, uf, defaultRoleLink);
        }
      }
    } catch (MarshallingException e) {
      throw new RuntimeException(e);
    }
  }
}
