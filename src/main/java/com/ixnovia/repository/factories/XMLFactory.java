/*
 * Empty abstract base with no members or behavior.
 */
package com.ixnovia.repository.factories;

public abstract class XMLFactory
{
}
