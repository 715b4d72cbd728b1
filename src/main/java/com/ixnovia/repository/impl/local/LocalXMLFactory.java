/*
 * Gives the local repository package its own XMLFactory type, with no behaviour added.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.factories.XMLFactory;

public class LocalXMLFactory extends XMLFactory {
}
