/*
 * Builds connection pools whose connections come from a DataSource looked up by its JNDI name.
 */
package com.ixnovia.repository.impl.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceConnectionPoolFactory implements ConnectionPoolFactory, Serializable {

    private final String dataSource;

    public DataSourceConnectionPoolFactory(String dataSource) {
        this.dataSource = dataSource;
    }

    public ConnectionPool createPool() {
        return new ConnectionPool() {
            // A new InitialContext and lookup happen for every connection the pool creates. A
            // naming failure is rethrown as RuntimeException, not as SQLException.
            protected Connection create() throws SQLException {
                try {
                    Context initCtx = new InitialContext();
                    DataSource ds = (DataSource) initCtx.lookup(dataSource);
                    return ds.getConnection();
                } catch(NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * The JNDI name serves as the identity key, so two factories with equal names report equal
     * keys.
     */
    public Object getConnectionUUID() {
        return dataSource;
    }
}
