/*
 * Binds the platform shortcut plus C and V on the focused table to copy and paste actions. copy
 * gathers the selected cells into tab-separated lines, puts them on the system clipboard as a
 * string and also returns them. paste reads a string from the clipboard and writes it cell by cell
 * from the selected cell on.
 */
package TAD;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Clipboard keys for a JTable. Copy puts the selected cells as tab-separated lines, with the
 * column names first when withHeader is set. Paste writes tab-separated lines into the editable
 * cells from the selected cell on.
 */
class CopyPasteJTableAdapter{
  JTable table;
  boolean withHeader;
  Clipboard clipboard;

  CopyPasteJTableAdapter(JTable table, boolean withHeader){
    this.table=table;
    this.withHeader=withHeader;
    clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
    // The menu shortcut modifier is Ctrl on most systems and Command on macOS.
    int mask=Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_C,mask),"copyCells");
    table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V,mask),"pasteCells");
    table.getActionMap().put("copyCells",new AbstractAction(){
      public void actionPerformed(ActionEvent e){
        copy();
      }
    });
    table.getActionMap().put("pasteCells",new AbstractAction(){
      public void actionPerformed(ActionEvent e){
        paste();
      }
    });
  }

  /**
   * With no selection the whole table is copied, and with rows selected the whole rows.
   */
  String copy(){
    int[] rows=table.getSelectedRows();
    int[] cols=table.getSelectedColumns();
    if(rows.length==0){
      rows=new int[table.getRowCount()];
      for(int i=0;i<rows.length;i++) rows[i]=i;
    }
    // Every column is taken when all rows are copied, when no column is selected or when the table
    // does not select by column, so a row selection yields whole rows.
    if(rows.length==table.getRowCount() | cols.length==0 | !table.getColumnSelectionAllowed()){
      cols=new int[table.getColumnCount()];
      for(int j=0;j<cols.length;j++) cols[j]=j;
    }
    StringBuilder sb=new StringBuilder();
    if(withHeader){
      for(int j=0;j<cols.length;j++){
        if(j>0) sb.append("\t");
        sb.append(table.getColumnName(cols[j]));
      }
      sb.append("\n");
    }
    for(int i=0;i<rows.length;i++){
      for(int j=0;j<cols.length;j++){
        if(j>0) sb.append("\t");
        Object v=table.getValueAt(rows[i],cols[j]);
        // A null cell becomes an empty string, so every line keeps one field per column.
        sb.append(v==null ? "" : v.toString());
      }
      sb.append("\n");
    }
    String str=sb.toString();
    clipboard.setContents(new StringSelection(str),null);
    return str;
  }

  void paste(){
    int row0=table.getSelectedRow();
    int col0=table.getSelectedColumn();
    // Without a selected cell there is no anchor to paste from, so nothing is written.
    if(row0<0 | col0<0) return;
    String str;
    try{
      str=(String)clipboard.getData(DataFlavor.stringFlavor);
    }catch(Exception e){
      return;
    }
    // split drops trailing empty strings, so the final line feed that copy writes adds no row.
    String[] lines=str.split("\n");
    for(int i=0;i<lines.length && row0+i<table.getRowCount();i++){
      // The limit -1 keeps empty trailing fields: from anchor (2,1), "x\t\nz" writes x to (2,1),
      // "" to (2,2) and z to (3,1), skipping cells beyond the table or not editable.
      String[] cells=lines[i].split("\t",-1);
      for(int j=0;j<cells.length && col0+j<table.getColumnCount();j++){
        if(table.isCellEditable(row0+i,col0+j)) table.setValueAt(cells[j],row0+i,col0+j);
      }
    }
  }
}
