/*
 * Shows the current relation's records as a read-only, sortable Swing table in a dialog, with a
 * text field that filters rows by regular expression. run() builds the filter field, then
 * makeTableData() flattens the relation's vectors into a string matrix and column metadata, and
 * showDialog() calls setJTable() to wrap that matrix in a model, sorter and renderers. The fields
 * table, columnLabels, primaryType, rightAlign and variableMode are shared state, so
 * makeTableData() must run before setJTable(). setJTable() builds a new sorter each time, and the
 * filter listener always reads the current one. myStop() hides the dialog and drops the data.
 */
package TAD;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Runs as a thread; the instance is registered in env.dataTableText, which myStop() clears.
 */
public class DataTableText extends Thread{
    
    // constants
    
    final int STR = 0;
    final int INT = 1;
    final int DBL = 2;
    
    // definition
    
    TRAD env;
    Utility util;
    MyJDialog dFrame;
    DataDialog dataDialog;
    String title;
    /**
     * Display strings indexed [row][column], one row per ID label; every cell is non-null after
     * makeTableData(), and missing values appear as "NA".
     */
    String[][] table;
    String[] columnLabels;
    JTable jtbl;
    JTextField jtf;
    /**
     * Rebuilt on every setJTable() call; the filter field's listener reads this field at each
     * event, so it always filters the sorter currently attached to jtbl.
     */
    TableRowSorter<TableModel> sorter;
    RowFilter rowFilter;
    
    
    /**
     * Per-column sort category (STR, INT or DBL), used to pick the comparator each column sorts
     * with.
     */
    int primaryType[];
    boolean rightAlign[];
    /**
     * Per-column source kind (1 ID, 2 auxiliary, 3 main, 4 weight), used to pick the vector for
     * each cell and to index the header colour array.
     */
    int variableMode[];
    
    
    /**
     * Row limit for the shortened view; the constructor replaces it with env.maxlinesDt unless no
     * relation is selected.
     */
    int maxlines = 80;
    
    
    DataTableText(TRAD env) {
        
        this.env = env;
        util = env.util;
        
        // With no relation selected, jtbl stays null; run() makes the same check and stops, so the
        // table is never used.
        if (env.currentRelationId == null) return;
        
        maxlines = env.maxlinesDt;
        
        jtbl = new JTable();
        new CopyPasteJTableAdapter(jtbl, true);
        
    }
    
    /**
     * Hides and forgets the dialog, releases the row arrays, and unregisters this viewer from env
     * so a later request starts from scratch.
     */
    public void myStop() {
        
        if (dFrame != null) {
            dFrame.setVisible(false);
            dFrame = null;
        }
        
        
        if (table != null) {
            for (int i = 0; i < table.length; ++i) {
                table[i] = null;
            }
            table = null;
        }
        
        env.dataTableText = null;
    }
    
    
    
    
    
    @Override
    public void run() {
        
        // Same guard as the constructor, since jtbl and maxlines are set only when a relation
        // exists.
        if (env.currentRelationId == null) return;
        
        title = env.rel.getTitle();
        
        // record filter
        
        jtf = new JTextField(15);
        jtf.setToolTipText(env.dict.get("record filter"));
        
        // All three document events re-run the search, so every edit of the field re-applies the
        // filter to the whole model.
        jtf.getDocument().addDocumentListener(new DocumentListener() {
            
            @Override
            public void insertUpdate(DocumentEvent event) {
                search(jtf.getText());
            }
            
            @Override
            public void removeUpdate(DocumentEvent event) {
                search(jtf.getText());
            }
            
            @Override
            public void changedUpdate(DocumentEvent event) {
                search(jtf.getText());
            }
            
            // An empty string removes the filter; otherwise the text is compiled as a regular
            // expression matched against every cell of a row.
            public void search(String str) {
                if (str.length() == 0) {
                    sorter.setRowFilter(null);
                } else {
                   
                    try {
                        rowFilter = RowFilter.regexFilter(str);
                    } catch (Exception e) {
                        // A pattern that does not compile, such as an unclosed "(", leaves the
                        // previous filter in place until the text becomes valid.
                        return;
                    }
                   
                    sorter.setRowFilter(rowFilter);
                
                }
            }
            
        });
        
        
        
        
        
        // First build: ID column on, alias columns (rest IDs and auxiliary vectors) off.
        this.makeTableData(true, false);
       
        
        // Opens with at most maxlines rows; the -1 toggle later switches to all rows.
        this.showDialog(maxlines);
        
       
       
    }
    
    // args
        //  0: keep the current number of rows
        // -1: toggle between all rows and "maxlines" rows
        //  n: show first n rows.
    
    boolean showDialog(int rows) {
        
        // Hides a dialog that is already showing before its model is replaced.
        if (dFrame != null && dFrame.isVisible()) dFrame.setVisible(false);
        
        boolean hasMoreRows = this.setJTable(rows);
        
        // The dialog and its helper are created once and reused; later calls only swap the table
        // model inside it.
        if (dataDialog == null) dataDialog = new DataDialog(env);
        if (dFrame == null) {
            dFrame = dataDialog.makeDialog(title, jtbl, this);
        }
        
        // show the dialog on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dFrame.toFront();
                dFrame.setVisible(true);
            }
        });
        
        // setJTable() returns true when it switched to showing all rows.
        return hasMoreRows;
        
    }
    
    
    
    /**
     * Rebuilds the matrix with a new column set but keeps the current row count; it relies on
     * dFrame set by an earlier showDialog(). If the current model has no rows, the new view is
     * empty.
     */
    void setJTable(boolean withID, boolean withAlphaIndex) {
        
        makeTableData(withID, withAlphaIndex);
        this.setJTable(0);
        
         // Re-shows the dialog on the event dispatch thread, as showDialog() does.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dFrame.toFront();
                dFrame.setVisible(true);
            }
        });
    }
    
    // args
        //  0: keep the current number of rows
        // -1: toggle between all rows and "maxlines" rows
        //  n: show first n rows.
    
    boolean setJTable(int rows) {
        
        boolean hasMoreRows = false;
        
        // The model's count: the view's leaves out the rows a record filter hides.
        if (rows == 0) rows = jtbl.getModel().getRowCount();
        
        // Toggle: if the model holds fewer rows than the data (say 80 of 500), it switches to all
        // 500; if it already holds all of them, it goes back to maxlines.
        if (rows == -1) {
            if (jtbl.getModel().getRowCount() != table.length) {
                rows = table.length;
                hasMoreRows = true;
            } else {
                rows = maxlines;
                hasMoreRows = false;
            }
        }
        
        DefaultTableModel tableModel;
        
        // A limit at or above the row count shows every row, so a short relation is never padded.
        if (rows >= table.length) {
        
            tableModel = new DefaultTableModel(table, columnLabels) {
                @Override public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
        
        } else {
           
            // The shortened matrix reuses the row arrays of table rather than copying cells; for
            // rows = 80 it holds references to table[0] through table[79].
            String[][] limitTable = new String[rows][];
            for (int i = 0; i < rows; ++i) {
                
                limitTable[i] = table[i];
            }
            
            tableModel = new DefaultTableModel(limitTable, columnLabels) {
                @Override public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
        }
        
        
        // Both model variants refuse edits, so the copy adapter on jtbl can read cells but the
        // user cannot change them.
        jtbl.setModel(tableModel);
        
        
        // add sorter
        
        sorter = new TableRowSorter<TableModel>(tableModel) {
            // Makes a header click cycle through three states: ascending, descending, then
            // unsorted. When the primary sort key is already this column in descending order, the
            // keys are cleared; otherwise the usual ascending/descending toggle runs.
            @Override
            public void toggleSortOrder(int columnNumber) {
                if ((columnNumber >= 0) &&
                    (columnNumber < getModelWrapper().getColumnCount()) &&
                    (isSortable(columnNumber))) {
                    List keys = new ArrayList(getSortKeys());
                    if (!keys.isEmpty()) {
                        RowSorter.SortKey sortKey = (RowSorter.SortKey)keys.get(0);
                        if (sortKey.getColumn() == columnNumber &&
                            sortKey.getSortOrder() == SortOrder.DESCENDING) {
                            setSortKeys(null);
                            return;
                        }
                    }
                }
                super.toggleSortOrder(columnNumber);
            }
        };
        
        
        // Matches the comparator to the column's category so numeric columns sort by value rather
        // than as text; STR uses util.comparator.
        for (int i = 0; i < primaryType.length; ++i) {
            switch(primaryType[i]){
                case STR: 
                    sorter.setComparator(i, util.comparator); 
                    break;
                case INT: 
                    sorter.setComparator(i, util.comparatorINT); 
                    break;
                case DBL: 
                    sorter.setComparator(i, util.comparatorDBL); 
                    break;
            }
        }
        
        
        jtbl.setRowSorter(sorter);
        
        
        // end of adding sorter
        
        
        // set alignment and header renderer
        
        ColumnHeaderRenderer columnHeaderRenderer = new ColumnHeaderRenderer();
        DefaultTableCellRenderer tableRendererRight = new DefaultTableCellRenderer();
        tableRendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
        
        // One right-aligned renderer and one header renderer are shared by every column;
        // rightAlign has one entry per column, so it covers the whole column model.
        for (int i = 0; i < rightAlign.length; ++i) {
            TableColumn tableColumn = jtbl.getColumnModel().getColumn(i);
            // Align to right
            if (rightAlign[i]) {
                tableColumn.setCellRenderer(tableRendererRight);
            }
            // column header color
            tableColumn.setHeaderRenderer(columnHeaderRenderer);
        }
            
        // end of alignment and column header
        
        
        // auto resize mode
        
        if (columnLabels.length > 8) {
            jtbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }
        
        return hasMoreRows;
        
    }
    
    
    
    
    
    
    
    
    /*
        Make table data.
    */
    
    void makeTableData(boolean withID, boolean withAlphaIndex) {
        
        // Lays out columns in the fixed order [ID][rest IDs][auxiliary][main vectors in warp
        // order][weight], each part present only when enabled. Each part's offset turns a table
        // column into an index into that part's array. Example: with ID, two rest IDs and one
        // auxiliary, restIDdvOffset is -1 (columns 1 and 2 map to restIDdv[0] and [1]),
        // auxDvOffset is -3 (column 3 maps to auxDv[0]) and warpOrderOffset is -4 (column 4 maps
        // to warpOrder[0]).
        boolean useLongName = env.getTextilePlotOptions().longname;
        env.getLanguageNumber();
        
        
        // DataVectors
        
        DataVector[] mainDv = env.rel.getMainVectors();
        
        // Without main vectors the previous table and labels are kept unchanged.
        if (mainDv == null) return;
        
        TextilePlot textilePlot = env.getTextilePlot();
        // Main columns follow the warp order of the textile plot, not the relation's storage
        // order.
        int[] warpOrder = textilePlot.getOrderOfWarps();
        
        // auxiliary and remaining ID vectors
        DataVector[] auxDv = env.rel.getAuxVectors();
        DataVector[] restIDdv = env.rel.getRestIDVectors();
        
        // weights
        double weights[] = env.rel.getFrequency();
        
        
        boolean weighted = false;
        if (weights != null) weighted = true;
        
        
        int RestIDnum = 0;
        // Rest-ID columns need both flags, while auxiliary columns need only withAlphaIndex.
        if (withID & withAlphaIndex & restIDdv != null) RestIDnum = restIDdv.length;
        
        int auxNum = 0;
        if (withAlphaIndex & auxDv != null) auxNum = auxDv.length;
        
        int extraVariableNum = 0;
        
        int restIDdvOffset = 0;
        int warpOrderOffset = 0;
        int auxDvOffset = 0;
        
        // The ID column takes column 0, so every later part shifts left by one.
        if (withID) {
            extraVariableNum += 1;

            restIDdvOffset = -1;
            warpOrderOffset = -1;
            auxDvOffset = -1;
        }
        
        // Rest IDs come before the auxiliary and main parts, so both of those offsets shrink by
        // their count.
        if (RestIDnum > 0) {
            extraVariableNum += RestIDnum;
            
            auxDvOffset -= RestIDnum;
            warpOrderOffset -= RestIDnum;
        }
        
        // Auxiliary columns precede only the main ones, so only warpOrderOffset shifts.
        if (auxNum > 0) {
            extraVariableNum += auxNum;
            
            warpOrderOffset -= auxNum;
        }
        
        
        // col, row
        
        int cols = extraVariableNum + mainDv.length;
        if (weighted) cols += 1;
        
        String IDs[] = env.rel.getIDLabels();
        // The ID labels fix the row count; every vector read below is indexed with rows from 0 to
        // this count minus one.
        int rows = IDs.length;
        table = new String[rows][cols];
        columnLabels = new String[cols];
        
        /*
            variable mode
            ID, rest ID = 1
            auxiliary = 2
            main = 3
            weights = 4
        */
        
        variableMode = new int[cols];
        
        
        
        // Holds each column's vector data type; for the ID column it stays 0 when there is no ID
        // vector.
        int[] dataType = new int[cols];
        
        String[] unitArray = env.rel.getUnits();
        String[] auxUnitArray = env.rel.getAuxUnits();
        
        
        // make columnLabels
                
        int restIDdvCounter = RestIDnum;
        int auxDvCounter = auxNum;
        
        
        
        // The counters let the rest-ID and auxiliary branches claim exactly their number of
        // columns in turn before the remaining columns fall through to the main vectors.
        for (int col = 0; col < cols; ++col) {
            
            // IDdv or imaginary ID
            if (col == 0 & withID) {
                
                String str = "ID";
                // Without a real ID vector the column is labelled as a sequence number from the
                // dictionary, and the ID vector's name is appended in parentheses when one exists.
                if (!env.rel.isIDdv()) {
                    str = env.dict.get("Seq Num");
                }
                DataVector IDdv = env.rel.getIDdv();
                if (IDdv != null) {
                    if (useLongName) {
                        str += "(" + IDdv.getLongName() + ")";
                    } else {
                        str += "(" + IDdv.getShortName() + ")";
                    }
                    dataType[0] = IDdv.getDataType();
                }
                columnLabels[0] = str;
                variableMode[0] = 1;
                
            // weights
            } else if (col == cols - 1 && weighted) {
                
                if (useLongName) {
                    columnLabels[col] = env.rel.getFrequencyLongName();
                } else {
                    columnLabels[col] = env.rel.getFrequencyShortName();
                }
                dataType[col] = env.rel.getFrequencyDv().getDataType();
                variableMode[col] = 4;
                
                
            // RestID
            } else if (restIDdvCounter > 0) {
                
                DataVector dv = restIDdv[col + restIDdvOffset];
                
                if (useLongName) {
                    columnLabels[col] = dv.getLongName();
                } else {
                    columnLabels[col] = dv.getShortName();
                }
                
                dataType[col] = dv.getDataType();
                variableMode[col] = 1;
                restIDdvCounter -= 1;
                
            // Auxiliary vectors
            } else if (auxDvCounter > 0) {
                
                // With long names, a non-empty unit is appended, for example a vector "Weight"
                // with unit "kg" gives "Weight(kg)"; short names never carry a unit.
                DataVector dv = auxDv[col + auxDvOffset];
                
                if (useLongName) {
                    if ("".equals(auxUnitArray[col + auxDvOffset])) {
                        columnLabels[col] = dv.getLongName();
                    } else {
                        columnLabels[col] = dv.getLongName() + "(" + auxUnitArray[col + auxDvOffset] + ")";
                    }
                    
                } else {
                    columnLabels[col] = dv.getShortName();
                }
                dataType[col] = dv.getDataType();
                variableMode[col] = 2;
                auxDvCounter -= 1;
                
                
                
            // Vectors to be shown in weft
            } else {              
                
                // The warp order holds indices into mainDv, and the unit array is read through
                // that same index.
                DataVector dv = mainDv[warpOrder[col + warpOrderOffset]];
                
                if (useLongName) {
                    if ("".equals(unitArray[warpOrder[col + warpOrderOffset]])) {
                        columnLabels[col] = dv.getLongName();
                    } else {
                        columnLabels[col] = dv.getLongName() + "(" + unitArray[warpOrder[col + warpOrderOffset]] + ")";
                    }
                    
                } else {
                    columnLabels[col] = dv.getShortName();
                }
                
                dataType[col] = dv.getDataType();
                variableMode[col] = 3;
                
            }
        }
        
        
        // end of columnLabel
        
        
        // make rightAlign, primaryType
        
        rightAlign = new boolean[cols];
        primaryType = new int[cols];
        
        // The ID column is always left-aligned and sorted as text, and the weight column is
        // right-aligned and sorted as a double, whatever their vector types.
        for (int col = 0; col < cols; ++col) {
            // IDdv, imaginary ID
            if (col == 0 & withID) {
                rightAlign[0] = false;
                primaryType[0] = STR;
                
            // weights
            } else if (col == cols - 1 && weighted) {
                rightAlign[col] = true;
                primaryType[col] = DBL;
            
            // normal variables
            } else {
                // Other columns are right-aligned when numeric; MEASUREMENT sorts as double and
                // the count-like types as int, and anything else sorts as text.
                int dt = dataType[col];
                // right alignment for numerical data
                if (DataVector.isNumeric(dt)) {
                    rightAlign[col] = true;
                }
            
                // for sort compare
                switch(dt) {
                    case DataVector.MEASUREMENT: primaryType[col] = DBL; break;
                    case DataVector.CARDINAL: case DataVector.ORDINAL: case DataVector.FREQUENCY: primaryType[col] = INT; break;
                    default: primaryType[col] = STR;
                }
            }
        }
        
        // end of rightAlign and primaryType
        
        
        // make table
        
        DataVector dv = null;
        
        for (int col = 0; col < cols; ++col) {
            // IDdv, imaginary ID
            if (col == 0 & withID) {
                for (int row = 0; row < rows; ++row) {
                    // Each double quote in an ID label is doubled, so a"b becomes a""b.
                    table[row][col] = IDs[row].replaceAll("\"", "\"\"");
                    
                }
            // weights
            } else if (col == cols - 1 && weighted) {
                for (int row = 0; row < rows; ++row) {
                    // Weights are shown in Java's default double form, so 2 appears as "2.0".
                    table[row][col] = String.valueOf(weights[row]);
                }
            // normal variables
            } else {
            
                // Picks this column's source vector by kind, using the same offsets as the label
                // loop; the weight and ID columns were handled above, so modes 1 to 3 cover the
                // rest.
                switch (variableMode[col]) {
                    case 1: dv = restIDdv[col + restIDdvOffset]; break;
                    case 2: dv = auxDv[col + auxDvOffset]; break;
                    case 3: dv = mainDv[warpOrder[col + warpOrderOffset]]; break;
                }
                
                int dt = dataType[col];
                
                switch(dt) {
                
                    case DataVector.TIME:
                        for (int row = 0; row < rows; ++row) {
                            if (!dv.isNA(row)) {
                                // Time values are formatted from the long body using the vector's
                                // own unit.
                                table[row][col] = env.timeUtil.getTimeLabel(dv.getBodyLong(row), dv.getUnit());
                            } else {
                                table[row][col] = "NA";
                            }
                        }
                        break;
                        
                    case DataVector.MEASUREMENT:
                        for (int row = 0; row < rows; ++row) {
                            double body = dv.getBody(row);
                            // Missing, infinite and NaN measurements all show as "NA"; a body of
                            // 1.5 shows as "1.5".
                            if (!dv.isNA(row) & !Double.isInfinite(body) & !Double.isNaN(body)) {
                                table[row][col] = Double.toString(body);
                            } else {
                                table[row][col] = "NA";
                            }
                        }
                        break;
                        
                    case DataVector.CARDINAL: case DataVector.ORDINAL: case DataVector.FREQUENCY:
                        for (int row = 0; row < rows; ++row) {
                            if (!dv.isNA(row)) {
                                // The body is cast to int, so 3.0 shows as "3" and any fractional
                                // part is cut off.
                                table[row][col] = String.valueOf((int)dv.getBody(row));
                            } else {
                                table[row][col] = "NA";
                            }
                        }
                        break;
                        
                    case DataVector.ELAPSED_TIME:
                        for (int row = 0; row < rows; ++row) {
                            if (!dv.isNA(row)) {
                                table[row][col] = env.timeUtil.formattedTime(dv.getBodyLong(row), dt);
                            } else {
                                table[row][col] = "NA";
                            }
                        }
                        break;
                    case DataVector.LOGICAL:
                        // A logical vector without codes shows body 1 as "false" and any other
                        // value as "true"; with codes it falls through to the categorical branch
                        // below.
                        if(dv.getCodes() == null) {
                            for (int row = 0; row < rows; ++row) {
                                if (!dv.isNA(row)) {
                                    int body = (int)dv.getBody(row);
                                    if (body == 1) {
                                        table[row][col] = "false";
                                    } else {
                                        table[row][col] = "true";
                                    }
                                } else {
                                    table[row][col] = "NA";
                                }
                            }
                          break;
                        }
                        // coded values are handled like other categorical data
                    default:
                        for (int row = 0; row < rows; ++row) {
                            if (!dv.isNA(row)) {
                                if (dv.getCodes() != null) {
                                    // Codes are 1-based: a body of 2 shows getCode()[1].
                                    table[row][col] = dv.getCode()[(int)dv.getBody(row) - 1];
                                } else {
                                    table[row][col] = String.valueOf((int)dv.getBody(row));
                                }
                                
                                // A real value whose text is NA is quoted so it stays distinct
                                // from the bare "NA" used for missing cells.
                                if (table[row][col].equals("NA")) {
                                    table[row][col] = "\"NA\"";
                                }
            
                            } else {
                                table[row][col] = "NA";
                            }
                        }
                }
            }
        }
        
        // end of table
        
    }
    
    
    
    /**
     * A single label is reused for every header cell and recoloured each call, so the colour
     * follows the variableMode of the latest makeTableData() run.
     */
    public class ColumnHeaderRenderer extends JLabel implements TableCellRenderer {
        
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(SwingConstants.CENTER);
            setText(String.valueOf(value));
            setOpaque(true);
            // variableMode values run from 1 to 4, so the colour array needs at least five
            // entries; index 0 is never used here.
            setForeground(env.txpOptions.variableModeColor[variableMode[column]]);
            
            return this;
        }
        
    }
    
}
