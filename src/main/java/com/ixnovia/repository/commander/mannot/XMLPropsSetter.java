/*
 * A modal dialog that edits the XMLProperties stored in the annotation documents of several
 * repository documents at once, applying the same edit to every (document, namespace) pair in the
 * cross product of docs and nss. Construction builds the Swing tree, wires listeners and starts a
 * background rebuild that lists the union of property names found in all pairs. Picking a single
 * property fills the editor and the offer combo, while Store, Clear, Remove and Add loop over
 * every pair and then rebuild the list. Long work runs in Task threads that share the timeMeter
 * progress bar and disable the controls until they finish. Checked failures are nested exception
 * types with Diag callbacks and inner Runtime wrappers.
 */
package com.ixnovia.repository.commander.mannot;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.SecurityUtils;
import com.ixnovia.util.Base64;
import com.ixnovia.util.trauma.RuntimeTrauma;
import com.ixnovia.util.trauma.Trauma;
import com.ixnovia.util.xml.xmlprop.IOManager;
import com.ixnovia.util.xml.xmlprop.InputManager;
import com.ixnovia.util.xml.xmlprop.OutputManager;
import com.ixnovia.util.xml.xmlprop.XMLProperties;
import com.ixnovia.util.xml.xmlprop.XMLPropertiesDriver;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.xml.sax.SAXException;

/**
 * The component fields are created by $$$setupUI$$$ and must exist before init wires listeners to
 * them.
 */
public class XMLPropsSetter extends JDialog {
  private JPanel mainPanel;
  private JRadioButton propsType;
  private JRadioButton scalarType;
  private JRadioButton arrayType;
  private JButton hashBtn;
  private JButton storeBtn;
  private JButton cancelBtn;
  private JEditorPane editor;
  private JPanel timeMeterPanel;
  private JComboBox addPropCombo;
  /**
   * RepositoryDocument objects, used as the outer loop of every bulk operation; progress totals
   * multiply its size by nss.size().
   */
  final Collection docs;
  /**
   * Namespace strings; each selects one annotation document of a repository document through
   * getAnnotationDocument.
   */
  final Collection nss;
  private JButton clearBtn;
  private JButton addPropBtn;
  /**
   * Created once in init and shared by every Task; loops bracket their work with start, step and
   * stop, and Cancel calls breakIt on it.
   */
  TimeMeter timeMeter;
  /**
   * Property name to PropertyInitializer map, copied by the constructor so later changes to the
   * caller's map are not seen; its keys fill addPropCombo.
   */
  final Map propInitializers;
  private JButton removeBtn;
  private JButton insertPropsBtn;
  private JComboBox offerCombo;
  private JList propList;

  /**
   * Base for background work started with new Thread(task).start(): run turns the listed controls
   * off, calls doTask, and turns them back on in finally, so they come back even when doTask
   * throws.
   */
  abstract class Task implements Runnable {
    public final void run() {
      enableControls(false);
      try {
        doTask();
      }
      catch (TimeMeter.Break br) {
        System.out.println("MultiAnnotator interrupted");
      }
      finally {
        enableControls(true);
      }
    }

    /**
     * cancelBtn, editor and propList are not in this list, so Cancel stays clickable while a task
     * runs.
     */
    private void enableControls(boolean enable) {
      propsType.setEnabled(enable);
      scalarType.setEnabled(enable);
      arrayType.setEnabled(enable);
      hashBtn.setEnabled(enable);
      storeBtn.setEnabled(enable);
      addPropCombo.setEnabled(enable);
      clearBtn.setEnabled(enable);
      addPropBtn.setEnabled(enable);
      removeBtn.setEnabled(enable);
      insertPropsBtn.setEnabled(enable);
      offerCombo.setEnabled(enable);
    }

    /**
     * Body of the task; it runs on the new thread, not on the Swing event thread.
     */
    abstract void doTask();
  }

  /**
   * $$$setupUI$$$ must run first because init attaches listeners to the components it creates, and
   * docs and nss are assigned before init because init starts a thread that reads them.
   */
  public XMLPropsSetter(Dialog owner, Collection nss, Collection docs, boolean initialize, Map propInitializers)
      throws CannotGetListOfPropertiesInXML,
             CannotGetAnnotationDocument,
             CannotInitializeAnnotDoc {
    super(owner, "XMLProperties multisetter", true);
    $$$setupUI$$$();
    this.docs = docs;
    this.nss = nss;
    this.propInitializers = new HashMap(propInitializers);
    init(initialize);
  }
  /**
   * Same as the Dialog constructor; createDialog chooses between the two from the owner's window.
   */
  public XMLPropsSetter(Frame owner, Collection nss, Collection docs, boolean initialize, Map propInitializers)
      throws CannotGetListOfPropertiesInXML,
             CannotGetAnnotationDocument,
             CannotInitializeAnnotDoc {
    super(owner, "XMLProperties multisetter", true);
    $$$setupUI$$$();
    this.docs = docs;
    this.nss = nss;
    this.propInitializers = new HashMap(propInitializers);
    init(initialize);
  }

  /**
   * Sets up the meter, radios, listeners and models, then starts the first rebuildModel on a
   * background Task and packs; that rebuild may still be running when the constructor returns.
   */
  private void init(final boolean initialize)
      throws CannotGetListOfPropertiesInXML,
             CannotGetAnnotationDocument,
             CannotInitializeAnnotDoc {
    setContentPane(mainPanel);
    timeMeter = new TimeMeter();
    timeMeterPanel.setLayout(new BorderLayout());
    timeMeterPanel.add(timeMeter, BorderLayout.CENTER);

    // The group keeps at most one radio selected; the code elsewhere tests each radio in turn and
    // relies on that.
    ButtonGroup radios = new ButtonGroup();
    radios.add(scalarType);
    radios.add(arrayType);
    radios.add(propsType);

    // Switching the view re-renders the selected property in the new form through refreshEditor.
    scalarType.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshEditor();
      }
    });
    arrayType.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshEditor();
      }
    });
    propsType.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshEditor();
      }
    });


    // Store runs on a Task thread: the selected radio picks setValue, setArray or setProps, and
    // each of those confirms, writes, and drives its own meter span.
    storeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new Thread(new Task() {
          @Override
          void doTask() {
            if (scalarType.isSelected())
              setValue();
            if (arrayType.isSelected())
              setArray();
            if (propsType.isSelected())
              setProps();
            try {
              // Rebuilding with false lists any names the store added without creating or clearing
              // annotation documents; checked failures are rethrown as their unchecked Runtime
              // wrappers because doTask cannot throw checked exceptions.
              rebuildModel(false);
            }
            catch (XMLPropsSetter.CannotGetListOfPropertiesInXML e) {
              throw e.new Runtime();
            }
            catch (XMLPropsSetter.CannotGetAnnotationDocument e) {
              throw e.new Runtime();
            }
            catch (XMLPropsSetter.CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
              throw cannotInitializeAnnotDoc.new Runtime();
            }
          }
        }).start();
      }
    });

    cancelBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Asks the shared meter to break, the only shown way a running Task ends early, then hides
        // the dialog without disposing it.
        timeMeter.breakIt();
        setVisible(false);
      }
    });

    hashBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Replaces the editor text with the Base64 form of SecurityUtils.hash of that text;
        // nothing is stored until Store is pressed.
        byte[] hash = SecurityUtils.hash(editor.getText());
        editor.setText(Base64.encodeBytes(hash));
      }
    });

    // clearProps and removeProps confirm on the event thread and then do their writing on a Task
    // thread.
    clearBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearProps();
      }
    });
    removeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeProps();
      }
    });

    // addProp checks the name on the event thread and does the writing on a Task thread.
    addPropBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addProp();
      }
    });
    // Insert only changes the editor text and stores nothing.
    insertPropsBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        insertOffered();
      }
    });

    // The names come from the HashMap key set, so their order is unspecified; the combo is
    // editable, so other names can be typed too.
    addPropCombo.setModel(new DefaultComboBoxModel(new Vector(propInitializers.keySet())));
    // Starts with an empty OfferModel; refreshOfferCombo replaces the model whenever a single
    // property is selected.
    offerCombo.setModel(new OfferModel());

    // Several properties can be selected so the bulk actions can hit them together, but the three
    // view refreshers below act only when exactly one row is selected.
    propList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    propList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // The preferred view is chosen first so refreshEditor renders the value in that view;
        // setSelected on a radio fires no ActionEvent, so refreshEditor has to be called here.
        selectPreferredView();
        refreshOfferCombo();
        refreshEditor();
      }
    });



    // The first rebuild uses the caller's initialize flag; on failure the stack trace is printed
    // and propList keeps its previous model.
    new Thread(new Task() {
      @Override
      void doTask() {
        try {
          rebuildModel(initialize);
        }
        catch (CannotGetListOfPropertiesInXML cannotGetListOfPropertiesInXML) {
          cannotGetListOfPropertiesInXML.printStackTrace();
        }
        catch (CannotGetAnnotationDocument cannotGetAnnotationDocument) {
          cannotGetAnnotationDocument.printStackTrace();
        }
        catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
          cannotInitializeAnnotDoc.printStackTrace();
        }
      }
    }).start();

    // Sizes the dialog from the preferred sizes, including the 600 by 400 split pane.
    pack();
  }

  /**
   * Only a single selected property with an initializer changes the type. SCALAR selects scalar,
   * ARRAY selects array, and any other value selects properties.
   */
  private void selectPreferredView() {
    int[] selRows = propList.getSelectedIndices();
    if (selRows.length != 1)
      return;
    String selProp = (String)propList.getModel().getElementAt(selRows[0]);
    PropertyInitializer pinit = (PropertyInitializer)propInitializers.get(selProp);
    // A property without a registered initializer leaves the current radio as it is.
    if (pinit == null)
      return;
    int type = pinit.getPreferredType();
    switch (type) {
    case PropertyInitializer.SCALAR:
      scalarType.setSelected(true);
      break;
    case PropertyInitializer.ARRAY:
      arrayType.setSelected(true);
      break;
    default:
      propsType.setSelected(true);
      break;
    }
  }

  /**
   * Copies one offered value set into the editor in the current view; the user still has to press
   * Store to write it.
   */
  private void insertOffered() {
    int sel = offerCombo.getSelectedIndex();
    // A negative index means the combo has no entries, for example after a property without an
    // initializer was selected.
    if (sel < 0) {
      JOptionPane.showMessageDialog(mainPanel,
                                    "There is no value available",
                                    "No property choice",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    Properties props = ((OfferModel)offerCombo.getModel()).getProps(sel);
    // These checks are sequential, not else-if: with more than one entry the scalar branch
    // switches to properties, and the properties branch below then renders every pair. For example
    // {a=1, b=2} ends as a=1 and b=2 on two lines. With exactly one entry its value is shown, and
    // with none the editor keeps its text.
    if (scalarType.isSelected()) {
      if (props.size() > 1) {
        propsType.setSelected(true);
      }
      else if (props.size() == 1) {
        editor.setText((String)props.values().iterator().next());
      }
    }
    // Keys are dropped and the values are written one per line, in the iteration order of the
    // Properties hash table.
    if (arrayType.isSelected()) {
      Collection vals = props.values();
      StringBuffer sb = renderAsArray((String[])vals.toArray(new String[vals.size()]));
      editor.setText(sb.toString());
    }
    if (propsType.isSelected()) {
      StringBuffer sb = renderAsProps(props);
      editor.setText(sb.toString());
    }
  }

  /**
   * Rebuilds the offer combo for a single selected property; with zero or several selected rows
   * the combo keeps its current model.
   */
  private void refreshOfferCombo() {
    int[] selRows = propList.getSelectedIndices();
    if (selRows.length != 1)
      return;
    String selProp = (String)propList.getModel().getElementAt(selRows[0]);
    PropertyInitializer pinit = (PropertyInitializer)propInitializers.get(selProp);
    // An unregistered property gets an empty model, so insertOffered reports that no value is
    // available.
    if (pinit == null) {
      offerCombo.setModel(new OfferModel());
      return;
    }
    Map offer = null;
    try {
      // Asks the initializer for the value sets it offers; a failure is printed and leaves an
      // empty model.
      offer = pinit.offerProperties();
    }
    catch (PropertyInitializer.Trauma trauma) {
      trauma.printStackTrace();
      offerCombo.setModel(new OfferModel());
    }
    // A null or empty offer also yields an empty model; only a non-empty map is wrapped in
    // OfferModel.
    if (offer == null || offer.isEmpty()) {
      offerCombo.setModel(new OfferModel());
      return;
    }
    offerCombo.setModel(new OfferModel(offer));
  }

  /**
   * Fills the editor from a single annotation, so it acts only with exactly one document, one
   * namespace and one selected row; otherwise the editor keeps its text, and Store applies that
   * text to every pair.
   */
  private void refreshEditor() {
    if (docs.size() != 1 || nss.size() != 1)
      return;
    int[] selRows = propList.getSelectedIndices();
    if (selRows.length != 1)
      return;
    RepositoryDocument doc = (RepositoryDocument)docs.iterator().next();
    String ns = (String)nss.iterator().next();
    XMLProperties props = null;
    try {
      // false means a missing annotation document is not created here.
      props = getXMLProps(doc, ns, false);
    }
    catch (CannotGetAnnotationDocument e) {
      // A list listener cannot throw checked exceptions, so these failures are rethrown through
      // their Runtime wrappers.
      throw e.new Runtime();
    }
    catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
      throw cannotInitializeAnnotDoc.new Runtime();
    }

    String selProp = (String)propList.getModel().getElementAt(selRows[0]);
    try {
    String value;
      timeMeter.setMessage("", false);
      if (scalarType.isSelected()) {
        value = null;
        try {
          // A property holding several values makes getValue throw MoreValuesInProperty; the radio
          // then switches to properties, and the propsType branch below renders it in this same
          // call.
          value = props.getValue(selProp);
          editor.setText(value);
        }
        catch (XMLProperties.MoreValuesInProperty moreValuesInProperty) {
          propsType.setSelected(true);
        }
      }
      if (arrayType.isSelected()) {
        String[] arr = null;
        // Each element becomes one line of the editor text.
        arr = props.getArray(selProp);
        StringBuffer sb = renderAsArray(arr);
        editor.setText(sb.toString());
      }
      if (propsType.isSelected()) {
        Properties p = props.getProperties(selProp);
        StringBuffer sb = renderAsProps(p);
        editor.setText(sb.toString());
      }
    }
    catch (XMLProperties.CannotBrowse cannotBrowse) {
      cannotBrowse.printStackTrace();
    }
  }

  /**
   * Writes one key=value line per entry, each ending in a newline, in hash table order; setProps
   * reads this text back with Properties.load.
   */
  private StringBuffer renderAsProps(Properties p) {
    StringBuffer sb = new StringBuffer();
    for (Iterator iterator = p.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
    }
    return sb;
  }

  /**
   * Joins the elements with newlines and adds no trailing newline: ["x","y"] gives x, newline, y,
   * and an empty array gives an empty string. setArray splits on line breaks, so an element
   * containing a line break would come back as two elements.
   */
  private StringBuffer renderAsArray(String[] arr) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < arr.length; i++) {
      String s = arr[i];
      sb.append(s);
      if (i < arr.length - 1)
        sb.append('\n');
    }
    return sb;
  }

  private void addProp() {
    // The combo is editable, so the selected item may be text typed by the user rather than an
    // initializer key.
    final String newPropName = (String)addPropCombo.getSelectedItem();
    if (newPropName == null || "".equals(newPropName)) {
      JOptionPane.showMessageDialog(mainPanel,
                                    "Enter new property name",
                                    "No property name specified",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    new Thread(new Task() {
      @Override
      void doTask() {
        // One step per (document, namespace) pair, labelled with the document name and the
        // namespace in brackets; for example 3 docs and 2 namespaces give 6 steps.
        timeMeter.start(docs.size() * nss.size(), "");
        try {
          for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
            RepositoryDocument doc = (RepositoryDocument)iterator.next();
            for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
              String ns = (String)iterator1.next();
              timeMeter.step(doc.getName() + '[' + ns + ']');
              XMLProperties props = getXMLProps(doc, ns, false);
              // Pairs without an annotation document are skipped, because getXMLProps with false
              // never creates one.
              if (props == null)
                continue;
              PropertyInitializer pi = (PropertyInitializer)propInitializers.get(newPropName);
              // A registered initializer fills the new property itself; for any other name an
              // empty string value is written.
              if (pi != null) {
                try {
                  pi.initialize(props, newPropName);
                }
                catch (PropertyInitializer.Trauma trauma) {
                  // The failure is wrapped with the document path, namespace and property name and
                  // rethrown unchecked, which stops the loop; pairs handled before it keep their
                  // change.
                  throw new CannotInitializeProperty(doc.getPath(), ns, newPropName, trauma).new Runtime();
                }
              }
              else {
                props.setValue(newPropName, "");
              }
            }
          }
          // Rebuilds the list so the new name appears.
          rebuildModel(false);
        }
        catch (CannotGetAnnotationDocument e) {
          throw e.new Runtime();
        }
        catch (XMLProperties.TraumaBase traumaBase) {
          throw traumaBase.new Runtime();
        }
        catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
          throw cannotInitializeAnnotDoc.new Runtime();
        }
        catch (CannotGetListOfPropertiesInXML cannotGetListOfPropertiesInXML) {
          throw cannotGetListOfPropertiesInXML.new Runtime();
        }
        finally {
          timeMeter.stop("");
        }
      }
    }).start();
  }

  /**
   * Diag handler that Trauma.diag in rebuildModel can call for an invalid XMLProps structure; it
   * holds the document and namespace so the message can name them.
   */
  final class InvalidStructureDiag implements XMLPropertiesDriver.InvalidStructure.Diag {
    RepositoryDocument doc;
    String ns;

    InvalidStructureDiag(RepositoryDocument doc, String ns) {
      this.doc = doc;
      this.ns = ns;
    }

    /**
     * Shows an error naming the document path and namespace, then returns TRUE; rebuildModel
     * compares the diag result with FALSE, so TRUE makes it return without touching the list.
     */
    public Object invalidStructure(XMLPropertiesDriver.InvalidStructure trauma, Object _ctx, SAXException cause) {
      JOptionPane.showMessageDialog(mainPanel,
                                    "Document " + doc.getPath() + " does not contain XMLProps data in " + ns + " annotation",
                                    "Invalid XMLProps data",
                                    JOptionPane.ERROR_MESSAGE);
      return Boolean.TRUE;
    }
  }

  /**
   * Collects property names from every pair into a TreeSet, so the list is sorted and each name
   * appears once: a document with x and y plus one with y and z lists x, y, z. The list model is
   * replaced only after every pair was read, and the meter is stopped in finally.
   */
  final void rebuildModel(boolean initialize)
      throws CannotGetListOfPropertiesInXML,
             CannotGetAnnotationDocument,
             CannotInitializeAnnotDoc {
    Set propNamesUsed = new TreeSet();
    timeMeter.start(docs.size() * nss.size(), "");
    try {
      for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
        RepositoryDocument doc = (RepositoryDocument)iterator.next();
        for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
          String ns = (String)iterator1.next();
          // The step has no label; instead the message shows the percentage that the meter
          // computes.
          timeMeter.step("");
          timeMeter.setMessage("Rebuilding properties list: " + timeMeter.getProcents() + "%", false);
          // When initialize is true, the annotation document is created when missing and cleared
          // before it is read.
          XMLProperties props = getXMLProps(doc, ns, initialize);
          // Pairs with no annotation document add no names.
          if (props == null)
            continue;
          Map all;
          try {
            all = props.getAllProperties();
          }
          catch (XMLProperties.CannotBrowse cannotBrowse) {
            // diag returns the supplied FALSE default when no handler takes the error, and that
            // case becomes a checked exception. When InvalidStructureDiag has already shown a message, the rebuild
            // stops without replacing the list model.
            if (Trauma.diag(cannotBrowse, new InvalidStructureDiag(doc, ns), Boolean.FALSE, true) == Boolean.FALSE)
              throw new CannotGetListOfPropertiesInXML(doc.getPath(), ns, cannotBrowse);
            else
              // the user has already been told; the list is left unchanged
              return;
          }
          propNamesUsed.addAll(all.keySet());
        }
      }
      // A new model is installed in a single call, so a failed rebuild leaves the previous list
      // visible.
      propList.setModel(new XMLPropsModel(new ArrayList(propNamesUsed)));
    }
    finally {
      timeMeter.stop("");
    }
  }

  /**
   * Finds the owner's window and picks the matching constructor. The owner must sit in a Dialog or
   * a Frame; with no window ancestor, w is null and the Frame constructor gets a null owner.
   */
  public static XMLPropsSetter createDialog(Component owner, Collection nss, Collection docs, boolean initialize, Map propInitializers)
      throws CannotGetListOfPropertiesInXML,
             CannotGetAnnotationDocument,
             CannotInitializeAnnotDoc {
    Window w = SwingUtilities.windowForComponent(owner);
    if (w instanceof Dialog)
      return new XMLPropsSetter((Dialog)w, nss, docs, initialize, propInitializers);
    else
      return new XMLPropsSetter((Frame)w, nss, docs, initialize, propInitializers);
  }

  /**
   * Returns an XMLProperties bound to the annotation document of doc for ns, or null when there is
   * none and initialize is false; callers skip the pair on null.
   */
  final XMLProperties getXMLProps(RepositoryDocument doc, String ns, boolean initialize)
      throws CannotGetAnnotationDocument,
             CannotInitializeAnnotDoc {
    final RepositoryDocument adoc;
    try {
      // The first call never creates a document; only when it finds none and initialize is true
      // does a second call with true create it.
      RepositoryDocument pre = doc.getAnnotationDocument(ns, false);
      if (pre == null && initialize) {
        adoc = doc.getAnnotationDocument(ns, true);
      }
      else {
        adoc = pre;
      }
    }
    catch (IOException e) {
      // The IOException is kept as the cause so diag can hand it to a
      // CannotGetAnnotationDocument.Diag.
      throw new CannotGetAnnotationDocument(e);
    }

    if (adoc == null)
      return null;

    // Each openReader or openWriter call opens a new UTF-8 stream on adoc; IOExceptions become
    // IMTrauma or OMTrauma subclasses because those are the only exceptions the methods may throw.
    IOManager ioman = new IOManager() {
      public Reader openReader() throws InputManager.IMTrauma {
        try {
          return new InputStreamReader(adoc.getInputStream(), "UTF-8");
        }
        catch (IOException e) {
          throw new CannotOpenAnnotInputStream(e);
        }
      }
      public Writer openWriter() throws OutputManager.OMTrauma {
        try {
          return new OutputStreamWriter(adoc.getOutputStream(), "UTF-8");
        }
        catch (IOException e) {
          throw new CannotOpenAnnotOutputStream(e);
        }
      }
    };

    XMLProperties props = new XMLProperties(ioman);
    // With initialize, clear() runs whether the document was just created or already existed, so
    // an initializing rebuild starts every reachable annotation from a cleared state.
    if (initialize) {
      try {
        props.clear();
      }
      catch (XMLProperties.TraumaBase e) {
        throw new CannotInitializeAnnotDoc(e);
      }
    }
    return props;
  }

  /**
   * Returns the names of all selected rows as a HashSet, in unspecified order, or shows an error
   * and returns null when nothing is selected; every caller stops on null.
   */
  private Collection checkSelection() {
    Set sel = new HashSet();
    int[] selRows = propList.getSelectedIndices();
    for (int i = 0; i < selRows.length; i++) {
      int selRow = selRows[i];
      sel.add(propList.getModel().getElementAt(selRow));
    }
    if (sel.isEmpty()) {
      JOptionPane.showMessageDialog(mainPanel,
                                    "Enter property name",
                                    "No property name specified",
                                    JOptionPane.ERROR_MESSAGE);
      return null;
    }
    return sel;
  }

  /**
   * Writes the editor text as the scalar value of every selected property in every pair. Runs
   * inside the Store task after a confirmation, and steps the meter once per property per visited
   * pair: 2 docs, 1 namespace and 3 properties give 6 steps.
   */
  private void setValue() {
    Collection props = checkSelection();
    if (props == null)
      return;

    if (JOptionPane.showConfirmDialog(mainPanel,
                                      "Are you sure? All selected properties will be rewritten.",
                                      "Confirmation",
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }

    try {
      timeMeter.start(docs.size() * nss.size() * props.size(), "");
      for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
        RepositoryDocument doc = (RepositoryDocument)iterator.next();
        for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
          String ns = (String)iterator1.next();
          XMLProperties xmlProperties = getXMLProps(doc, ns, false);
          if (xmlProperties == null)
            continue;
          for (Iterator iterator2 = props.iterator(); iterator2.hasNext();) {
            String prop = (String)iterator2.next();
            // The same editor text goes to every property; reading getText inside the loop is why
            // the controls stay disabled during the task.
            xmlProperties.setValue(prop, editor.getText());
            timeMeter.step(doc.getName() + "[" + ns + "]");
          }
        }
      }
    }
    catch (CannotGetAnnotationDocument e) {
      throw e.new Runtime();
    }
    catch (XMLProperties.TraumaBase traumaBase) {
      throw traumaBase.new Runtime();
    }
    catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
      throw cannotInitializeAnnotDoc.new Runtime();
    }
    finally {
      timeMeter.stop("");
    }
  }

  /**
   * Splits the editor text into lines and writes that array to every selected property in every
   * pair, after a confirmation.
   */
  private void setArray() {
    Collection props = checkSelection();
    if (props == null)
      return;

    if (JOptionPane.showConfirmDialog(mainPanel,
                                      "Are you sure? All selected properties will be rewritten.",
                                      "Confirmation",
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }


    // readLine splits on \n, \r or \r\n and adds no empty element for a trailing newline: "a\nb\n"
    // gives ["a","b"], and empty text gives an empty array.
    LineNumberReader rd = new LineNumberReader(new StringReader(editor.getText()));
    ArrayList al = new ArrayList();
    try {
      String line;
      while ((line = rd.readLine()) != null) {
        al.add(line);
      }
    }
    catch (IOException e) {
      throw new CannotParseArrayFromEditorContent(e).new Runtime();
    }
    // The array is parsed once, before the loop, so every pair receives the same elements.
    String[] arr = (String[])al.toArray(new String[al.size()]);

    try {
      timeMeter.start(docs.size() * nss.size() * props.size(), "");
      for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
        RepositoryDocument doc = (RepositoryDocument)iterator.next();
        for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
          String ns = (String)iterator1.next();
          XMLProperties xmlProperties = getXMLProps(doc, ns, false);
          if (xmlProperties == null)
            continue;
          for (Iterator iterator2 = props.iterator(); iterator2.hasNext();) {
            String prop = (String)iterator2.next();
            xmlProperties.setArray(prop, arr);
            timeMeter.step(doc.getName() + "[" + ns + "]");
          }
        }
      }
    }
    catch (CannotGetAnnotationDocument e) {
      throw e.new Runtime();
    }
    catch (XMLProperties.TraumaBase traumaBase) {
      throw traumaBase.new Runtime();
    }
    catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
      throw cannotInitializeAnnotDoc.new Runtime();
    }
    finally {
      timeMeter.stop("");
    }
  }

  /**
   * Parses the editor text as properties and merges it into each selected property of every pair,
   * after a confirmation.
   */
  private void setProps() {
    Collection selProps = checkSelection();
    if (selProps == null)
      return;

    if (JOptionPane.showConfirmDialog(mainPanel,
                                      "Are you sure? All selected properties will be rewritten.",
                                      "Confirmation",
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }

    Properties props = new Properties();
    try {
      // The text is read as characters, so no charset conversion changes it.
      props.load(new StringReader(editor.getText()));
    }
    catch (IOException e) {
      throw new CannotParsePropsFromEditorContent(e).new Runtime();
    }

    try {
      timeMeter.start(docs.size() * nss.size() * selProps.size(), "");
      for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
        RepositoryDocument doc = (RepositoryDocument)iterator.next();
        for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
          String ns = (String)iterator1.next();
          XMLProperties xmlProperties = getXMLProps(doc, ns, false);
          if (xmlProperties == null)
            continue;
          for (Iterator iterator2 = selProps.iterator(); iterator2.hasNext();) {
            String selProp = (String)iterator2.next();
            // Existing entries are kept and entries from the editor override equal keys: stored
            // {a=1,b=2} plus editor b=3 and c=4 gives {a=1,b=3,c=4}. Keys absent from the editor
            // are never removed here.
            Properties orig = xmlProperties.getProperties(selProp);
            if (orig != null) {
              orig.putAll(props);
            }
            else {
              // A property without stored properties receives the parsed set directly.
              orig = props;
            }
            xmlProperties.setProperties(selProp, orig);
            timeMeter.step(doc.getName() + "[" + ns + "]");
          }
        }
      }
    }
    catch (CannotGetAnnotationDocument e) {
      throw e.new Runtime();
    }
    catch (XMLProperties.TraumaBase traumaBase) {
      throw traumaBase.new Runtime();
    }
    catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
      throw cannotInitializeAnnotDoc.new Runtime();
    }
    finally {
      timeMeter.stop("");
    }
  }

  /**
   * After a confirmation on the event thread, a Task writes an empty array to each selected
   * property in every pair and then rebuilds the list.
   */
  private void clearProps() {
    final Collection props = checkSelection();
    if (props == null)
      return;

    if (JOptionPane.showConfirmDialog(mainPanel,
                                      "Are you sure? All selected properties will be cleared.",
                                      "Confirmation",
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }

    new Thread(new Task() {
      @Override
      void doTask() {
        try {
          timeMeter.start(docs.size() * nss.size() * props.size(), "");
          for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
            RepositoryDocument doc = (RepositoryDocument)iterator.next();
            for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
              String ns = (String)iterator1.next();
              XMLProperties xmlProperties = getXMLProps(doc, ns, false);
              if (xmlProperties == null)
                continue;
              for (Iterator iterator2 = props.iterator(); iterator2.hasNext();) {
                String prop = (String)iterator2.next();
                // Clearing writes a zero-length array, while removeProps writes a null scalar.
                xmlProperties.setArray(prop, new String[0]);
                timeMeter.step(doc.getName() + "[" + ns + "]");
              }
            }
          }
          rebuildModel(false);
        }
        catch (CannotGetAnnotationDocument e) {
          throw e.new Runtime();
        }
        catch (XMLProperties.TraumaBase traumaBase) {
          throw traumaBase.new Runtime();
        }
        catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
          throw cannotInitializeAnnotDoc.new Runtime();
        }
        catch (CannotGetListOfPropertiesInXML cannotGetListOfPropertiesInXML) {
          throw cannotGetListOfPropertiesInXML.new Runtime();
        }
        finally {
          timeMeter.stop("");
        }
      }
    }).start();
  }

  /**
   * After a confirmation on the event thread, a Task writes a null value through setValue to each
   * selected property in every pair, then rebuilds the list.
   */
  private void removeProps() {
    final Collection props = checkSelection();
    if (props == null)
      return;

    if (JOptionPane.showConfirmDialog(mainPanel,
                                      "Are you sure? All selected properties will be cleared.",
                                      "Confirmation",
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }

    new Thread(new Task() {
      @Override
      void doTask() {
        try {
          timeMeter.start(docs.size() * nss.size() * props.size(), "");
          for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
            RepositoryDocument doc = (RepositoryDocument)iterator.next();
            for (Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
              String ns = (String)iterator1.next();
              XMLProperties xmlProperties = getXMLProps(doc, ns, false);
              if (xmlProperties == null)
                continue;
              for (Iterator iterator2 = props.iterator(); iterator2.hasNext();) {
                String prop = (String)iterator2.next();
                xmlProperties.setValue(prop, null);
                timeMeter.step(doc.getName() + "[" + ns + "]");
              }
            }
          }
          rebuildModel(false);
        }
        catch (CannotGetAnnotationDocument e) {
          throw e.new Runtime();
        }
        catch (XMLProperties.TraumaBase traumaBase) {
          throw traumaBase.new Runtime();
        }
        catch (CannotInitializeAnnotDoc cannotInitializeAnnotDoc) {
          throw cannotInitializeAnnotDoc.new Runtime();
        }
        catch (CannotGetListOfPropertiesInXML cannotGetListOfPropertiesInXML) {
          throw cannotGetListOfPropertiesInXML.new Runtime();
        }
        finally {
          timeMeter.stop("");
        }
      }
    }).start();
  }



  /**
   * Checked failure to reach an annotation document. Like each exception type below, it offers a
   * Diag callback that diag invokes with the typed cause, and an inner Runtime that can be thrown
   * where checked exceptions are not allowed.
   */
  public static class CannotGetAnnotationDocument extends Exception {
    public interface Diag {

      Object cannotGetAnnotationDocument(CannotGetAnnotationDocument trauma, Object diagCtx, IOException cause);
    }

    public CannotGetAnnotationDocument(IOException cause) {
      super("", cause);
    }


    /**
     * Casts the cause back to IOException; the only constructor stores an IOException, so the cast
     * holds.
     */
    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotGetAnnotationDocument(this, diagCtx, (IOException)getCause());
    }

    /**
     * Created as e.new Runtime(); the trauma field lets a catcher get back the checked exception
     * and its cause.
     */
    public final class Runtime extends RuntimeTrauma {
      public CannotGetAnnotationDocument trauma = CannotGetAnnotationDocument.this;
    }
  }

  /**
   * Extends InputManager.IMTrauma so the IOManager openReader in getXMLProps may throw it.
   */
  public static class CannotOpenAnnotInputStream extends InputManager.IMTrauma {
    public interface Diag {

      Object cannotOpenAnnotDocStream(CannotOpenAnnotInputStream trauma, Object diagCtx, IOException cause);
    }

    public CannotOpenAnnotInputStream(IOException cause) {
      super("", cause);
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotOpenAnnotDocStream(this, diagCtx, (IOException)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotOpenAnnotInputStream trauma = CannotOpenAnnotInputStream.this;
    }
  }

  /**
   * Extends OutputManager.OMTrauma so the IOManager openWriter in getXMLProps may throw it.
   */
  public static class CannotOpenAnnotOutputStream extends OutputManager.OMTrauma {
    public interface Diag {

      Object cannotOpenAnnotOutputStream(CannotOpenAnnotOutputStream trauma, Object diagCtx, IOException cause);
    }

    public CannotOpenAnnotOutputStream(IOException cause) {
      super("", cause);
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotOpenAnnotOutputStream(this, diagCtx, (IOException)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotOpenAnnotOutputStream trauma = CannotOpenAnnotOutputStream.this;
    }
  }




  /**
   * Thrown by rebuildModel when reading the names of one pair fails and no Diag handled it;
   * carries the document path and namespace, which also form the message.
   */
  public static class CannotGetListOfPropertiesInXML extends Exception {
    public interface Diag {

      Object cannotGetListOfPropertiesInXML(CannotGetListOfPropertiesInXML trauma, Object diagCtx, String doc, String ns,
                                            XMLProperties.CannotBrowse cause);
    }

    final String doc;
    final String ns;

    public CannotGetListOfPropertiesInXML(String doc, String ns, XMLProperties.CannotBrowse cannotBrowse) {
      super("namespace=" + ns + " doc=" + doc, cannotBrowse);
      this.doc = doc;
      this.ns = ns;
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotGetListOfPropertiesInXML(this, diagCtx, doc, ns, (XMLProperties.CannotBrowse)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotGetListOfPropertiesInXML trauma = CannotGetListOfPropertiesInXML.this;
    }
  }

  /**
   * Wraps an IOException raised while setArray splits the editor text into lines.
   */
  public static class CannotParseArrayFromEditorContent extends Exception {
    public interface Diag {

      Object cannotParseArrayFromEditorContent(CannotParseArrayFromEditorContent trauma, Object diagCtx, IOException cause);
    }

    public CannotParseArrayFromEditorContent(IOException ioe) {
      super("", ioe);
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotParseArrayFromEditorContent(this, diagCtx, (IOException)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotParseArrayFromEditorContent trauma = CannotParseArrayFromEditorContent.this;
    }
  }

  /**
   * Wraps an IOException raised by Properties.load while setProps parses the editor text.
   */
  public static class CannotParsePropsFromEditorContent extends Exception {
    public interface Diag {

      Object cannotParsePropsFromEditorContent(CannotParsePropsFromEditorContent trauma, Object diagCtx, IOException cause);
    }

    public CannotParsePropsFromEditorContent(IOException ioe) {
      super("", ioe);
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotParsePropsFromEditorContent(this, diagCtx, (IOException)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotParsePropsFromEditorContent trauma = CannotParsePropsFromEditorContent.this;
    }
  }

  /**
   * Wraps a failure of clear() while getXMLProps initializes an annotation document.
   */
  public static class CannotInitializeAnnotDoc extends Exception {
    public interface Diag {

      Object cannotInitializeAnnotDoc(CannotInitializeAnnotDoc trauma, Object diagCtx, XMLProperties.TraumaBase cause);
    }

    public CannotInitializeAnnotDoc(XMLProperties.TraumaBase cause) {
      super("", cause);
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotInitializeAnnotDoc(this, diagCtx, (XMLProperties.TraumaBase)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotInitializeAnnotDoc trauma = CannotInitializeAnnotDoc.this;
    }
  }

  /**
   * Thrown by addProp when a PropertyInitializer fails; the message lists the document path,
   * namespace and property name.
   */
  public static class CannotInitializeProperty extends Exception {

    public interface Diag {

      Object cannotInitializeProperty(CannotInitializeProperty trauma, Object diagCtx, String doc, String namespace,
                                      String property, PropertyInitializer.Trauma cause);
    }

    final String doc;
    final String namespace;
    final String property;

    public CannotInitializeProperty(String doc, String namespace, String property, PropertyInitializer.Trauma cause) {
      super("doc=" + doc + " ns=" + namespace + " prop=" + property, cause);
      this.doc = doc;
      this.namespace = namespace;
      this.property = property;
    }

    public Object diag(Diag diag, Object diagCtx) {
      return diag.cannotInitializeProperty(this, diagCtx, doc, namespace, property, (PropertyInitializer.Trauma)getCause());
    }

    public final class Runtime extends RuntimeTrauma {
      public CannotInitializeProperty trauma = CannotInitializeProperty.this;
    }
  }

  /**
   * Builds the dialog's component tree.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // The main panel has two rows: the split pane with the property list on the left and the
    // editors on the right, and below it the panel that init fills with the meter.
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JSplitPane splitPane1 = new JSplitPane();
    // A negative location lets the split pane place its divider from the components' preferred
    // sizes.
    splitPane1.setDividerLocation(-1);
    mainPanel.add(splitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(600, 400), null, 0, false));
    final JPanel panel1 = new JPanel();
    // Right side, rows 0 to 5: suggested values label, offer combo with Insert, value editor
    // label, editor, type radios, action buttons.
    panel1.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1));
    splitPane1.setRightComponent(panel1);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    scalarType = new JRadioButton();
    // Scalar is the starting view, which refreshEditor and Store use until the user or
    // selectPreferredView changes it.
    scalarType.setSelected(true);
    scalarType.setText("Scalar");
    panel2.add(scalarType, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    propsType = new JRadioButton();
    propsType.setText("Properties");
    panel2.add(propsType, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    arrayType = new JRadioButton();
    arrayType.setText("Array");
    panel2.add(arrayType, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    // Button row, columns 0 to 5: Hash, a spacer, Store, Clear, Remove, Cancel.
    panel3.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    hashBtn = new JButton();
    hashBtn.setText("Hash");
    panel3.add(hashBtn, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panel3.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    storeBtn = new JButton();
    storeBtn.setText("Store");
    panel3.add(storeBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    cancelBtn = new JButton();
    cancelBtn.setText("Cancel");
    panel3.add(cancelBtn, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    clearBtn = new JButton();
    clearBtn.setText("Clear");
    panel3.add(clearBtn, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    removeBtn = new JButton();
    removeBtn.setText("Remove");
    panel3.add(removeBtn, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    panel1.add(scrollPane1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    editor = new JEditorPane();
    scrollPane1.setViewportView(editor);
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel4.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    offerCombo = new JComboBox();
    panel5.add(offerCombo, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
    insertPropsBtn = new JButton();
    insertPropsBtn.setText("Insert");
    panel5.add(insertPropsBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    final Spacer spacer3 = new Spacer();
    panel5.add(spacer3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("Value editor:");
    panel1.add(label1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel label2 = new JLabel();
    label2.setText("Suggested values:");
    panel1.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    splitPane1.setLeftComponent(panel6);
    final JPanel panel7 = new JPanel();
    // Left side, rows 0 to 4: suggested properties label, add combo with Add, properties label,
    // property list, and a spacer that takes the remaining height.
    panel7.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel6.add(panel7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JScrollPane scrollPane2 = new JScrollPane();
    scrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane2.setOpaque(true);
    panel7.add(scrollPane2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    propList = new JList();
    propList.setVisibleRowCount(25);
    scrollPane2.setViewportView(propList);
    final JPanel panel8 = new JPanel();
    panel8.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel7.add(panel8, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel9 = new JPanel();
    panel9.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel8.add(panel9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    addPropCombo = new JComboBox();
    // Editable so names without an initializer can be typed; addProp stores those with an empty
    // value.
    addPropCombo.setEditable(true);
    panel9.add(addPropCombo, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(220, -1), null, 0, false));
    addPropBtn = new JButton();
    addPropBtn.setText("Add");
    panel9.add(addPropBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    final Spacer spacer4 = new Spacer();
    panel9.add(spacer4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    final Spacer spacer5 = new Spacer();
    panel7.add(spacer5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JLabel label3 = new JLabel();
    label3.setText("Properties:");
    panel7.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel label4 = new JLabel();
    label4.setText("Suggested properties:");
    panel7.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    // Left empty here; init gives it a BorderLayout and puts the meter in its center.
    timeMeterPanel = new JPanel();
    mainPanel.add(timeMeterPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // This is the same panel that init installs as the content pane.
    return mainPanel;
  }
}
