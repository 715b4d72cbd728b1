/*
 * A namespace that adds no members; Model extends it.
 */
package com.ixnovia.model;

public interface Package extends Namespace {

}
