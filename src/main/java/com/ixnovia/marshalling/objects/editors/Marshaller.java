/*
 * Declares an empty JDialog subclass with no behaviour of its own.
 */
package com.ixnovia.marshalling.objects.editors;

import javax.swing.JDialog;

public class Marshaller extends JDialog {
}
