/*
 * A final class with no members that does not extend DbAdapter.
 */
package com.ixnovia.repository.impl.db.adapters;

public final class Db2Adapter
{
}
