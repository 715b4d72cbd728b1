/*
 * Adds nothing to XMLFactory and inherits all of its behaviour unchanged.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.repository.factories.XMLFactory;

public class DbXMLFactory extends XMLFactory {
}
