package com.ixnovia.util.xml.xmlprop;

/**
 * Both ends of one XMLProperties document: where it is read from and where it is written to.
 */
public interface IOManager extends InputManager, OutputManager {
}
