/*
 * Describes how a string value is to be edited and builds Swing editors for it. Each built-in
 * style (choice list, text field, text area, date picker) makes its HandlerFactory in its
 * constructor. That factory builds a SwingHandler that owns one component, reads and writes the
 * value as text, and reports edits to registered ChangeListeners. Styles are stored on objects as
 * annotations under EDIT_STYLE_NS, and getStyle reads them back, falling back to a 60 by 20 area.
 * The built-in factories throw UnsupportedOperationException when asked for an HTML handler.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.metadata.Annotated;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.util.ui.CalendarDialog;
import com.ixnovia.util.ui.SmartJSwingInitializer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StringObjectEditStyles {

	/**
	 * Same text as Style.EDIT_STYLE_NS, so annotations written by either class are found by both
	 * getStyle methods.
	 */
	public static final String EDIT_STYLE_NS = "com.ixnovia.marshalling.objects.editStyle";

	public interface ObjectHandler {
		String getString();

		void setString(String value);
	}

	public interface SwingHandler extends ObjectHandler {
		Component getComponent();
		
		public interface ChangeListener {
			void valueChanged(String sourceValue);
		} 

		void addListener(ChangeListener listener);

		void removeListener(ChangeListener listener);
	}

	public abstract static class AbstractSwingHandler
	implements SwingHandler {
		/**
		 * Kept in registration order; a listener added twice is notified twice, and removeListener
		 * drops only one copy.
		 */
		protected final List listeners = new ArrayList();
		@Override
		public void addListener(ChangeListener l) {
			listeners.add(l);
		}
		@Override
		public void removeListener(ChangeListener l) {
			listeners.remove(l);
		}
		/**
		 * Runs synchronously in registration order; a listener that adds or removes listeners
		 * during the call can make the iterator throw ConcurrentModificationException.
		 */
		protected void fireChange(String s) {
			for (Iterator it = listeners.iterator(); it.hasNext(); ) {
				ChangeListener l = (ChangeListener)it.next();
				l.valueChanged(s);
			}
		}
	}

	public interface HTMLHandler extends ObjectHandler {

	}

	public interface HandlerFactory {
		SwingHandler newSwingHandler();

		HTMLHandler newHTMLHandler();
	}

	// AbstractStyle
	public static abstract class AbstractStyle extends Style {

		/**
		 * Package-private so that subclass constructors can set it; the no-argument constructors
		 * leave it null.
		 */
		HandlerFactory fact;

		protected AbstractStyle() {
		}

		protected AbstractStyle(HandlerFactory fact) {
			this.fact = fact;
		}

		@Override
		public Object annotate(Object annotated) {
			return AnnotatedObjectFactory.annotate(annotated, this, EDIT_STYLE_NS);
		}

		public HandlerFactory getHandlerFactory() {
			return fact;
		}
	}

	// ChoiceStyle
	public static class ChoiceStyle extends AbstractStyle {
		/**
		 * Its key is what getString returns, and its value is the label that toString shows in the
		 * combo box; equality and hashing use the key alone.
		 */
		public static class ChoiceItem {
			String key;
			String value;
			public ChoiceItem() {}
			public ChoiceItem(String key, String value) {
				this.key = key;
				this.value = value;
			}
			public ChoiceItem(String value) {
				this.key = value;
				this.value = value;
			}
			public String getKey() {
				return key;
			}
			public String getValue() {
				return value;
			}
			public String toString() {
				return value;
			}
			public int hashCode() {
				return key.hashCode();
			}
			/**
			 * Also matches any other object whose toString equals the key: for key "k",
			 * item.equals("k") is true while "k".equals(item) is false; a null argument throws
			 * NullPointerException.
			 */
			public boolean equals(Object other) {
				if (other instanceof ChoiceItem) {
					return key.equals(((ChoiceItem)other).key);
				}
				return key.equals(other.toString());
			}
			/**
			 * Follows the map's iteration order, so a HashMap gives no fixed option order; keys
			 * and values pass through toString, so a null key or value throws
			 * NullPointerException.
			 */
			private static ChoiceItem[] getFromMap(Map map) {
				ChoiceItem[] items = new ChoiceItem[map.size()];
				Iterator it = map.entrySet().iterator();
				int i = 0;
				while (it.hasNext()) {
					Map.Entry me = (Map.Entry)it.next();
					items[i] = new ChoiceItem(me.getKey().toString(), me.getValue().toString());
					i++;
				}
				return items;
			}
			/**
			 * The element 7 becomes key and label "7"; a null element throws NullPointerException.
			 */
			private static ChoiceItem[] getFromCollection(Collection col) {
				ChoiceItem[] items = new ChoiceItem[col.size()];
				Iterator it = col.iterator();
				int i = 0;
				while (it.hasNext()) {
					Object obj = it.next();
					items[i] = new ChoiceItem(obj.toString(), obj.toString());
					i++;
				}
				return items;
			}
		}

		public static class ChoiceSwingHandler extends AbstractSwingHandler
		implements ActionListener {
			public JComboBox cb;
			
			public ChoiceSwingHandler(ChoiceStyle chs) {
				cb = new JComboBox(chs.getOptions());
				cb.addActionListener(this);
				if (!chs.isEditable()) {
					cb.setEditable(false);
				}
			}

			public Component getComponent() {
				return cb;
			}

			public String getString() {
				// Returns the selected option's key; with nothing selected, getSelectedItem is
				// null and this throws NullPointerException.
				return ((ChoiceItem)cb.getSelectedItem()).getKey().toString();
			}

			public void setString(String s) {
				// The combo box compares this probe with its options through ChoiceItem.equals, so
				// only the key matters: setString("k") selects the option keyed "k", and while the
				// box is not editable an unknown key leaves the selection as it was.
				cb.setSelectedItem(new ChoiceItem(s));
			}
			
			public void actionPerformed(ActionEvent e) {
				// Like getString, listeners receive the key, which differs from the label when
				// the style was built from a map.
				Object sel = cb.getSelectedItem();
				fireChange(sel instanceof ChoiceItem ? ((ChoiceItem)sel).getKey() : sel.toString());
			}

		}

		public static class ChoiceHandlerFactory 
		implements HandlerFactory {
			ChoiceStyle chs;
			
			public ChoiceHandlerFactory() {}
			
			public ChoiceHandlerFactory(ChoiceStyle chs) {
				this.chs = chs;
			}

			public SwingHandler newSwingHandler() {
				return new ChoiceSwingHandler(chs);
			}

			public HTMLHandler newHTMLHandler() {
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Set by the Map or Collection constructor; the no-argument constructor leaves both this
		 * field and the handler factory null.
		 */
		ChoiceItem[] options;

		public ChoiceStyle() {
		}

		public ChoiceStyle(Map options) {
			this.options = ChoiceItem.getFromMap(options);
			// The factory keeps a reference to this style, so handlers read isEditable when they
			// are built, not when the style is made.
			this.fact = new ChoiceHandlerFactory(this);
		}

		public ChoiceStyle(Collection options) {
			this.options = ChoiceItem.getFromCollection(options);
			this.fact = new ChoiceHandlerFactory(this);
		}

		public ChoiceItem[] getOptions() {
			return options;
		}
	}

	// FieldStyle
	public static class FieldStyle extends AbstractStyle {
		public static class FieldSwingHandler extends AbstractSwingHandler
			implements DocumentListener {
			JTextField tf;
			
			public FieldSwingHandler(FieldStyle fs) {
				if (fs.isPassword()) {
					// Password mode and field length are read only here, so setPassword must be
					// called before the handler is built.
					tf = new JPasswordField(fs.getFieldLength());
				}
				else {
					tf = new JTextField(fs.getFieldLength());
				}
				// Every edit re-sends the full text, so setString notifies listeners too;
				// replacing "a" with "b" fires a removal and then an insert, so listeners see ""
				// and then "b".
				tf.getDocument().addDocumentListener(this);
				if (!fs.isEditable()) {
					tf.setEditable(false);
				}
			}

			public Component getComponent() {
				return tf;
			}
			
			public String getString() {
				return tf.getText();
			}

			public void setString(String s) {
				tf.setText(s);
			}
			
		    public void insertUpdate(DocumentEvent e) {
		    	fireChange(tf.getText());
		    }
		    
		    public void removeUpdate(DocumentEvent e) {
		    	fireChange(tf.getText());
		    }
		    
		    public void changedUpdate(DocumentEvent e) {
		    	fireChange(tf.getText());
		    }
		}

		public static class FieldHandlerFactory
		implements HandlerFactory {
			
			FieldStyle fs;

			public FieldHandlerFactory() {}

			public FieldHandlerFactory(FieldStyle fs) {
				this.fs = fs;
			}

			public SwingHandler newSwingHandler() {
				return new FieldSwingHandler(fs);
			}

			public HTMLHandler newHTMLHandler() {
				throw new UnsupportedOperationException();
			}
		}

		int fieldLength;
		boolean psw;
		
		public FieldStyle() {
		}
		
		public FieldStyle(int fieldLength) {
			this.fieldLength = fieldLength;
			this.fact = new FieldHandlerFactory(this);
		}
		
		public int getFieldLength() {
			return fieldLength;
		}

		public void setPassword(boolean isPassword) {
			psw = isPassword;
		}
		
		public boolean isPassword() {
			return psw;
		}
	}

	// AreaStyle
	public static class AreaStyle extends FieldStyle {

		public static class AreaSwingHandler extends AbstractSwingHandler
			implements DocumentListener {
			public JTextArea ta;
			public JScrollPane sp;
			public AreaSwingHandler(AreaStyle as) {
				ta = new JTextArea(as.getHeight(), as.getFieldLength());
				ta = new JTextArea();
				ta.getDocument().addDocumentListener(this);
				ta.setLineWrap(true);
				ta.setWrapStyleWord(true);
				if (!as.isEditable()) {
					ta.setEditable(false);
				}
				sp = new JScrollPane(ta);
				// Assumes about 8 pixels per column and 12 per row, so the default 60 by 20 area
				// asks for 480 by 240 pixels.
				sp.setPreferredSize(new Dimension(as.getFieldLength() * 8, as.getHeight() * 12));
			}
			public Component getComponent() {
				return sp;
			}
			public String getString() {
				return ta.getText();
			}
			public void setString(String s) {
				ta.setText(s);
				ta.setLineWrap(true);
				ta.setWrapStyleWord(true);
			}
		    public void insertUpdate(DocumentEvent e) {
		    	fireChange(ta.getText());
		    }
		    
		    public void removeUpdate(DocumentEvent e) {
		    	fireChange(ta.getText());
		    }
		    
		    public void changedUpdate(DocumentEvent e) {
		    	fireChange(ta.getText());
		    }
		}

		public static class AreaHandlerFactory
		implements HandlerFactory {
			AreaStyle as;

			public AreaHandlerFactory() {}

			public AreaHandlerFactory(AreaStyle as) {
				this.as = as;
			}

			public SwingHandler newSwingHandler() {
				return new AreaSwingHandler(as);
			}

			public HTMLHandler newHTMLHandler() {
				throw new UnsupportedOperationException();
			}
		}
		
		int height;

		public AreaStyle() {
		}
		
		public AreaStyle(int fieldLength, int height) {
			// Sets the inherited field directly because FieldStyle(int) would install a
			// FieldHandlerFactory; the implicit FieldStyle() call leaves the factory for this
			// constructor to set.
			this.fieldLength = fieldLength;
			this.height = height;
			this.fact = new AreaHandlerFactory(this);
		}

		public int getHeight() {
			return height;
		}
	}

	// CalendarStyle
	public static class CalendarStyle extends AbstractStyle {

		public static class CalendarSwingHandler extends AbstractSwingHandler {
			public JPanel panel;
			JTextField dateField;

			public CalendarSwingHandler(final CalendarStyle cs) {
				SmartJSwingInitializer.register();
				panel = new JPanel();
				panel.setLayout(new FlowLayout(FlowLayout.LEADING));
				// The field starts with the initial date in the style's format and is sized in
				// columns to the length of that text.
				String dateString = cs.getFormat().format(cs.getInitDate());
				dateField = new JTextField(
						dateString,
				dateString.length());
				if (!cs.isEditable()) {
					dateField.setEditable(false);
				}
				JLabel dateLabel = new JLabel("Date:");
				JButton setDateBtn = new JButton("...");
				setDateBtn.addActionListener(
						new ContextGroupAction() {
							// On OK the chosen date is formatted, written to the field and sent to
							// listeners; this is the only path that notifies them, because the
							// date field has no document listener.
							public void actionPerformedInternal(ActionEvent e) {
								CalendarDialog dlg = CalendarDialog.newDialog(CalendarSwingHandler.this.panel, "Set date/time");
								dlg.setVisible(true);
								if (dlg.isOk()) {
									String newDateString = cs.getFormat().format(dlg.getDate());
									CalendarSwingHandler.this.setString(newDateString);
									CalendarSwingHandler.this.fireChange(newDateString);
								}
							}
						}
				);
				// A non-editable style locks both the text field and the picker button.
				if (!cs.isEditable()) {
					setDateBtn.setEnabled(false);
				}
				panel.add(dateLabel);
				panel.add(dateField);
				panel.add(setDateBtn);
			}
				
			public Component getComponent() {
				return panel;
			}

			public String getString() {
				return dateField.getText();
			}
			
			public void setString(String s) {
				dateField.setText(s);
			}

		}

		public static class CalendarHandlerFactory
		implements HandlerFactory {
			CalendarStyle cs;

			public CalendarHandlerFactory() {}

			public CalendarHandlerFactory(CalendarStyle cs) {
				this.cs = cs;
			}
				
			public SwingHandler newSwingHandler() {
				return new CalendarSwingHandler(cs);
			}

			public HTMLHandler newHTMLHandler() {
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Holds the construction time unless a constructor supplies a date; a null date fails with
		 * NullPointerException when a handler formats it.
		 */
		Date initDate = new Date();
		String pattern;

		public CalendarStyle() {
		}

		public CalendarStyle(Date initDate) {
			this.initDate = initDate;
			this.fact = new CalendarHandlerFactory(this);
		}

		public CalendarStyle(Date initDate, String pattern) {
			this.initDate = initDate;
			this.pattern = pattern;
			this.fact = new CalendarHandlerFactory(this);
		}

		public Date getInitDate() {
			return initDate;
		}

		public DateFormat getFormat() {
			// Returns a new SimpleDateFormat on each call; with no pattern it uses the default
			// locale's short date and time form, and a malformed pattern throws
			// IllegalArgumentException here.
			return pattern == null ? new SimpleDateFormat() : new SimpleDateFormat(pattern);
		}
	}

	// CustomStyle
	public static class CustomStyle extends AbstractStyle {

		public CustomStyle() {
		}

		public CustomStyle(HandlerFactory fact) {
			this.fact = fact;
		}
	}

	/**
	 * For example, a plain String gets a new 60 by 20 AreaStyle, an object annotated with a
	 * FieldStyle gets that same instance back, and one annotated with a base Style gets a new
	 * AreaStyle carrying its title and editable flag. An annotation that is not a Style throws
	 * ClassCastException.
	 */
	public static AbstractStyle getStyle(Object object) {
		if (!(object instanceof Annotated)) {
			return newAreaStyle(60, 20);
		}
		Object annot = ((Annotated)object).getAnnotation(EDIT_STYLE_NS);
		if (annot == null) {
			return newAreaStyle(60, 20);
		}
		if (annot instanceof AbstractStyle) return (AbstractStyle)annot;			
		Style s = new AreaStyle(60, 20);
		return (AbstractStyle)((Style)annot).copyTo(s);
	}

	public static FieldStyle newFieldStyle(int fieldLength) {
		return new FieldStyle(fieldLength);
	}

	public static AreaStyle newAreaStyle(int fieldLength, int height) {
		return new AreaStyle(fieldLength, height);
	}

	public static ChoiceStyle newChoiceStyle(Map options) {
		return new ChoiceStyle(options);
	}

	public static ChoiceStyle newChoiceStyle(Collection options) {
		return new ChoiceStyle(options);
	}

	public static ChoiceStyle newChoiceStyle(Object[] options) {
		return new ChoiceStyle(Arrays.asList(options));
	}

	public static CalendarStyle newCalendarStyle(Date initDate) {
		return new CalendarStyle(initDate);
	}

	public static CustomStyle newCustomStyle(HandlerFactory fact) {
		return new CustomStyle(fact);
	}
}
