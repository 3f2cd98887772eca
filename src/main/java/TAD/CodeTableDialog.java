package TAD;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The level table of a Mark vector: level number, label, frequency and relative frequency. Cells
 * are kept as strings, so the String comparators of the sorter apply to every column.
 */
class CodeTableDialog{
  TRAD env;

  CodeTableDialog(TRAD env){
    this.env=env;
  }

  /**
   * Labels are editable when editable is set. An ordered code (freeSort false) also lets the user
   * renumber the levels, which gives their new order.
   */
  JTable makeTable(String dataType, int nrow, final boolean freeSort, ValueAndFrequency[] vf,
                   String order, final boolean editable){
    String levelHeader=env.dict.get("Level");
    if(!order.equals("")) levelHeader+=" ("+env.dict.get(order)+")";
    String[] header={levelHeader,env.dict.get(dataType),env.dict.get("Frequency"),env.dict.get("Ratio")};
    DefaultTableModel model=new DefaultTableModel(header,nrow){
      public boolean isCellEditable(int row, int column){
        if(!editable) return false;
        return column==1 | (column==0 & !freeSort);
      }
      public void setValueAt(Object value, int row, int column){
        super.setValueAt(value==null ? null : value.toString(),row,column);
      }
    };
    double total=0;
    for(int i=0;i<vf.length;i++) total+=vf[i].getFrequency();
    for(int i=0;i<nrow && i<vf.length;i++){
      model.setValueAt(String.valueOf(vf[i].getValue()),i,0);
      model.setValueAt(String.valueOf(vf[i].getFrequency()),i,2);
      if(total!=0) model.setValueAt(String.format("%.4f",vf[i].getFrequency()/total),i,3);
    }
    JTable table=new JTable(model);
    table.getTableHeader().setReorderingAllowed(false);
    DefaultTableCellRenderer right=new DefaultTableCellRenderer();
    right.setHorizontalAlignment(SwingConstants.RIGHT);
    table.getColumnModel().getColumn(0).setCellRenderer(right);
    table.getColumnModel().getColumn(2).setCellRenderer(right);
    table.getColumnModel().getColumn(3).setCellRenderer(right);
    table.getColumnModel().getColumn(0).setPreferredWidth((int)(40*env.expand));
    table.getColumnModel().getColumn(1).setPreferredWidth((int)(90*env.expand));
    table.getColumnModel().getColumn(2).setPreferredWidth((int)(45*env.expand));
    table.getColumnModel().getColumn(3).setPreferredWidth((int)(55*env.expand));
    if(env.menuPlainFont!=null) table.setFont(env.menuPlainFont);
    return table;
  }
}
