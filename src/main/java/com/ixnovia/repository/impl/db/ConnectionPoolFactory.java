/*
 * Supplies connection pools and a key that identifies the connection source behind them.
 */
package com.ixnovia.repository.impl.db;

public interface ConnectionPoolFactory {

    public ConnectionPool createPool();
    public Object getConnectionUUID();
}
