package org.ujac.ui.editor;

import org.syntax.jedit.JEditTextArea;

/**
 * Stand-in for UJAC's editor text area, which no registry serves: the syntax-colouring text
 * area of jedit-syntax, used by ActivityInputTemplateEditor.
 */
public class TextArea extends JEditTextArea {
}
