/*
 * Presents one repository folder and its documents as a Swing table. Row 0 is always the folder
 * itself and rows 1..n are the accepted documents. The columns are Name, Date, Size and then one
 * per requested annotation. Each ColumnDataProvider is both the TableColumn handed to the view
 * through getColumnModel and the source of cell values, sort keys and info text. Rows are kept in
 * model order in the index maps. sortRows builds a view-to-model permutation and its inverse,
 * which getValueAt, isCellEditable and getDocumentIndex consult until clearSort drops them.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.security.SecuritySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CommanderTableModel extends AbstractTableModel {
    private final ColumnDataProvider[] columns;
    /**
     * Name to document, for getDocument. The folder is not entered here, and when two documents
     * share a name the later one in the list replaces the earlier.
     */
    private Map names2documents = new TreeMap();
    /**
     * Document to model row and back again. Row 0 holds the folder, so getRowCount is the number
     * of accepted documents plus one.
     */
    private Map documents2indices = new HashMap();
    private Map indices2documents = new TreeMap();
    /**
     * Maps view row to model row after sortRows, or is null when unsorted. sortedIndexRev is its
     * inverse, mapping model row to view row. Both always keep position 0 mapped to 0.
     */
    private int[] sortedIndex;
    private int[] sortedIndexRev;
    static class ColModel extends DefaultTableColumnModel {}

    private ColModel cm;

    public CommanderTableModel(RepositoryFolder folder, List docList, String[] annotHeaders) {
        List cols = new ArrayList();
        
        // The order of creation here fixes each provider's model index, because ColumnDataProvider
        // takes the next columnCounter value when constructed, so columns[k] has model index k.
        cols.add(new NameColumnDataProvider());
        cols.add(new DateColumnDataProvider());
        cols.add(new SizeColumnDataProvider());
        if (annotHeaders != null) {
            for (int i=0; i<annotHeaders.length; i++) {
                String annotName = annotHeaders[i];
                cols.add(new AnnotationColumnDataProvider(annotName));
            }
        }

        columns = (ColumnDataProvider[]) (ColumnDataProvider[]) cols.toArray(new ColumnDataProvider[cols.size()]);

        // The folder takes row 0 before any document, which lets sortRows leave row 0 in place.
        documents2indices.put(folder, new Integer(0));
        indices2documents.put(new Integer(0), folder);
        if (docList!=null) {
            int i=1;
            for (Iterator iterator = docList.iterator(); iterator.hasNext();) {
                RepositoryDocument doc = (RepositoryDocument) iterator.next();
                // A document is skipped only when it is a SecuritySubject, security is forced and
                // its guard refuses GET_NAME. A skipped document takes no row number, so the rows
                // stay contiguous.
                if (!(doc instanceof SecuritySubject) ||
                        !doc.getRepositoryHandler().getRepositoryAdministrator().isSecurityForced() ||
                        doc.getActivityGuard().allowed(RepositoryDocumentActivity.GET_NAME)) {
                    documents2indices.put(doc, new Integer(i));
                    indices2documents.put(new Integer(i), doc);
                    names2documents.put(doc.getName(), doc);
                    i++;
                }
            }
        }

        initColumnModel();
    }

    /**
     * Sorts by the column at model index col and keeps the folder in row 0. Each document row goes
     * into a TreeSet together with its model row. Example with count 4 and set order rows 3, 1, 2:
     * ascending gives sortedIndex [0,3,1,2], while descending writes to position count-i and gives
     * [0,2,1,3].
     */
    public void sortRows(int col, boolean ascending) {
        int count = getRowCount();
        Set set = new TreeSet();
        for (int i=1; i<count; i++) {
            Comparable c = columns[col].getComparableValue((RepositoryDocument) indices2documents.get(new Integer(i)));
            set.add(new ComparableHolder(i, c));
        }

        sortedIndex = new int[count];
        sortedIndexRev = new int[count];
        sortedIndex[0] = 0;
        sortedIndexRev[0] = 0;
        int i=1;
        for (Iterator iterator = set.iterator(); iterator.hasNext(); i++) {
            ComparableHolder holder = (ComparableHolder) iterator.next();
            sortedIndex[ascending ? i : count-i] = holder.index;
            // Fills in the inverse entry, so getDocumentIndex can turn a document's model row into
            // its current view row.
            sortedIndexRev[holder.index] = ascending ? i : count-i;
        }

        fireTableDataChanged();
    }

    public void clearSort() {
        sortedIndex = null;
        sortedIndexRev = null;
        fireTableDataChanged();
    }

    /**
     * A negative column, such as -1 when nothing is selected, falls back to column 0, the Name
     * column, which yields the document's path.
     */
    public String getDocumentInfo(RepositoryDocument doc, int selectedColumn) {
        if (selectedColumn<0)
            selectedColumn = 0;
        
        return columns[selectedColumn].getDocumentInfo(doc);
    }

    static class ComparableHolder implements Comparable {
        int index;
        Comparable c;

        public ComparableHolder(int index, Comparable c) {
            this.index = index;
            this.c = c;
        }

        /**
         * Orders by value and then by model row. Two holders for different rows never compare as
         * equal, so the TreeSet keeps every row, and rows with equal values keep their model
         * order.
         */
        public int compareTo(Object o) {
            Comparable other = ((ComparableHolder)o).c;
            int result;
            // missing values sort before present ones
            if (c == null || other == null)
                result = c == other ? 0 : (c == null ? -1 : 1);
            else
                result = c.compareTo(other);
            if (result==0)
                result = index < ((ComparableHolder)o).index ? -1 : 1;

            return result;
        }

        public boolean equals(Object obj) {
            if (obj instanceof ComparableHolder && index==((ComparableHolder)obj).index &&
                c == ((ComparableHolder)obj).c)
                return true;
            else
                return false;
        }

        public int hashCode() {
            return index;
        }
    }

    public String getColumnName(int col) {
        return columns[col].getColumnName();
    }

    public int getRowCount() {
        return documents2indices.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    /**
     * row is a view row; when a sort is active it is mapped to the model row before the lookup.
     */
    public Object getValueAt(int row, int col) {
        if (sortedIndex != null)
            row = sortedIndex[row];

        // an annotation column gives null for a document without that annotation (row 0 of a
        // search result); the renderers show it empty
        return columns[col].getValue((RepositoryDocument)indices2documents.get(new Integer(row)));
    }

    public boolean isCellEditable(int row, int col) {
        if (sortedIndex != null)
            row = sortedIndex[row];

        // The provider receives the model row, not the view row.
        return columns[col].isCellEditable(row);
    }

    public void setValueAt(Object value, int row, int col) {
        fireTableCellUpdated(row, col);
    }

    public RepositoryDocument getDocument(String name) {
        return (RepositoryDocument) names2documents.get(name);
    }

    /**
     * Returns the document's current view row. Returns -1 when the document has no row, for
     * example one left out by the security check in the constructor.
     */
    public int getDocumentIndex(RepositoryDocument doc) {
        Integer i = (Integer) documents2indices.get(doc);
        if (i==null)
            return -1;
        if (sortedIndexRev != null)
            return sortedIndexRev[i.intValue()];
        else
            return i.intValue();
    }

    /**
     * Returns the model built by initColumnModel during construction, which holds every provider
     * as a table column in model-index order.
     */
    public TableColumnModel getColumnModel() {
        return cm;
    }

    private void initColumnModel() {
        cm = new ColModel();

        for (int i=0; i<columns.length; i++) {
            ColumnDataProvider column = columns[i];
            cm.addColumn(column);
        }


    }


    /**
     * Source of model indexes. Its initializer runs before the constructor body, so the first
     * provider gets 0.
     */
    int columnCounter = 0;
    public abstract class ColumnDataProvider extends TableColumn {
        final int index;
        final String colName;

        /**
         * Reads a saved width from user preferences, keyed by the column name, and defaults to
         * getPreferredWidth; that is 70 for Date and Size, because their overrides run even during
         * this super call. super.setPreferredWidth is used so that loading does not write the
         * value straight back. Columns with the same name share one stored width.
         */
        protected ColumnDataProvider(String colname) {
            index = columnCounter++;
            colName = colname;
            Preferences prefs = Preferences.userNodeForPackage(ColumnDataProvider.class);
            int pw = prefs.getInt(getColumnName(), getPreferredWidth());
            super.setPreferredWidth(pw);

        }

        public String getColumnName() {
            return colName;
        }

        public abstract Object getValue(RepositoryDocument doc);
        public abstract boolean isCellEditable(int row);
        public abstract Comparable getComparableValue(RepositoryDocument doc);
        public abstract String getDocumentInfo(RepositoryDocument doc);

        /**
         * Stores each new preferred width under the column name, so the next model built restores
         * it. Preferences rejects a key longer than Preferences.MAX_KEY_LENGTH with
         * IllegalArgumentException.
         */
        public void setPreferredWidth(int preferredWidth) {
            super.setPreferredWidth(preferredWidth);
            Preferences prefs = Preferences.userNodeForPackage(ColumnDataProvider.class);
            prefs.putInt(getColumnName(), preferredWidth);
        }

        /**
         * Ties this TableColumn to the model column that supplies its values.
         */
        public int getModelIndex() {
            return index;
        }
    }

    public class NameColumnDataProvider extends ColumnDataProvider {
        public NameColumnDataProvider() {
            super("Name");
        }

        /**
         * Returns the document itself, so the renderer receives the whole document, while sorting
         * uses the name separately.
         */
        public Object getValue(RepositoryDocument doc) {
            return doc;
        }

        public boolean isCellEditable(int row) {
            return false;
        }

        public Comparable getComparableValue(RepositoryDocument doc) {
            return doc.getName();
        }

        public String getDocumentInfo(RepositoryDocument doc) {
            return doc.getPath();
        }
    }

    public class AnnotationColumnDataProvider extends ColumnDataProvider {
        private final String annotName;

        public AnnotationColumnDataProvider(String annotName) {
            super(annotName);
            this.annotName = annotName;
        }

        public Object getValue(RepositoryDocument doc) {
            return doc.getAnnotation(annotName);
        }

        public boolean isCellEditable(int row) {
            return false;
        }

        /**
         * A missing annotation stays null so that ComparableHolder places it first. Other values
         * compare as strings, so "10" sorts before "9".
         */
        public Comparable getComparableValue(RepositoryDocument doc) {
            Object val = getValue(doc);
            return val==null ? null : val.toString();
        }

        public String getDocumentInfo(RepositoryDocument doc) {
            Object val = getValue(doc);
            return  val==null ? null : val.toString();
        }
    }

    public class DateColumnDataProvider extends ColumnDataProvider {
        public DateColumnDataProvider() {
            super("Date");
        }

        public Object getValue(RepositoryDocument doc) {
            return doc.getModificationDate();
        }

        public boolean isCellEditable(int row) {
            return false;
        }

        public int getPreferredWidth() {
            return 70;
        }

        public Comparable getComparableValue(RepositoryDocument doc) {
            return doc.getModificationDate();
        }

        public String getDocumentInfo(RepositoryDocument doc) {
            return doc.getModificationDate().toString();
        }
    }

    public class SizeColumnDataProvider extends ColumnDataProvider {
        public SizeColumnDataProvider() {
            super("Size");
        }

        /**
         * Boxes the size as a Long for the cell value. Sorting uses the same numeric Long, so 9
         * sorts before 10 here, unlike annotation columns.
         */
        public Object getValue(RepositoryDocument doc) {
            return new Long(doc.getSize());
        }

        public boolean isCellEditable(int row) {
            return false;
        }

        public int getPreferredWidth() {
            return 70;
        }

        public Comparable getComparableValue(RepositoryDocument doc) {
            return new Long(doc.getSize());
        }

        public String getDocumentInfo(RepositoryDocument doc) {
            return ""+doc.getSize();
        }
    }
}
