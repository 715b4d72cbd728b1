/*
 * Swing dialog that shows an AnnotationsEditor panel for an Annotated object. Its owner is the
 * window that contains a given component, and it is centred over that window. The object being
 * edited can be swapped later without building a new dialog.
 */
package com.ixnovia.metadata;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class AnnotationsDialog extends JDialog {

   private AnnotationsEditor editor;
   
   public AnnotationsDialog(Frame owner, Annotated a, boolean modal) throws HeadlessException {
      super(owner, "Annotations ", modal);
      init(a);
      setLocationRelativeTo(owner);
   }

   public AnnotationsDialog(Dialog owner, Annotated a, boolean modal) throws HeadlessException {
      super(owner, "Annotations ", modal);
      init(a);
      setLocationRelativeTo(owner);         
   }
   
   private void init(Annotated a) {
      editor = new AnnotationsEditor(a);
      // The editor's panel becomes the whole content pane, so pack then sizes the dialog to fit
      // that panel.
      setContentPane(editor.getMainPanel());
      editor.getCloseButton().addActionListener(new ActionListener() {
         // The close button only hides the dialog, so it can be shown again after setAnnotated.
         // Closing the window from its frame disposes it instead.
         public void actionPerformed(ActionEvent e) {
            setVisible(false);
         }      
      });
      pack();      
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
   }
   
   public static AnnotationsDialog createDialog(Component c, Annotated a) {
      return createDialog(c, a, false);
   }
   
   /**
    * A null window passes the Frame cast as a null owner. Any other window that is not a Dialog
    * must be a Frame, or the cast throws ClassCastException.
    */
   public static AnnotationsDialog createDialog(Component c, Annotated a, boolean modal) {
      Window w = SwingUtilities.windowForComponent(c);
      if (w instanceof Dialog) {
         return new AnnotationsDialog((Dialog)w, a, modal);
      } 
      return new AnnotationsDialog((Frame)w, a, modal);
   }
   
   public void setAnnotated(Annotated a) {
      editor.setAnnotated(a);
      // The title gains the new object's toString; the constructors set only the bare prefix.
      setTitle("Annotations "+a.toString());      
   }
   
   public Annotated getAnnotated() {
      return editor.getAnnotated();
   }
}
