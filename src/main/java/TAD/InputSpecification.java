package TAD;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * The import dialog of a table: which lines hold the header and the data, the NA strings, blocks
 * (tables one after another, split at blank lines or at the sheets of a union) and whether they
 * are combined into one relation, and the role and data type of each column. The lines are shown
 * beside it in sFrame.
 */
public class InputSpecification{
  TRAD env;
  Utility util;
  String[][] tbl;
  String file;
  String[] lines;

  public String[] naStrings;
  public MyJDialog sFrame;
  public int numBlocks=1;
  public boolean Combine=false;

  int skip=0;          // lines skipped at the top
  int header=1;        // line of the column names in a block, 0 for none
  int first=2;         // first data line in a block
  int last=0;          // last data line in a block, 0 for its end
  boolean blocks=false;
  int[] roles;         // per column: WARP, AUX, ID or SKIP
  int[] chosen;        // per column: the role the user chose, -1 for the one found
  String[] types;      // per column: the data type the user asked for, null for the one found
  String[] shown;      // per column: the data type shown in the dialog
  boolean accepted=false;

  static final int WARP=0, AUX=1, ID=2, SKIP=3;
  static final String[] ROLES={"Warp","Aux","ID","Skip"};

  JDialog dialog;
  int result;
  JTextField skipField, headerField, firstField, lastField, naField;
  JCheckBox blocksBox, combineBox;
  DefaultTableModel columnModel;
  JTable columnTable;

  public InputSpecification(String[] naStrings, TRAD env, String[][] tbl, String file, String[] lines){
    this.naStrings=naStrings;
    this.env=env;
    this.util=env.util;
    this.tbl=tbl;
    this.file=file;
    this.lines=lines;
    // A union of sheets is one table per sheet, joined.
    if(env.Union && env.SheetNumLines!=null && env.SheetNumLines.length>1){
      blocks=true;
      Combine=true;
    }
    header=looksLikeHeader() ? 1 : 0;
    first=header+1;
    setBlocks(tbl);
    setColumns(null);
  }

  /**
   * 0 OK, 1 cancel, 2 skip this table, 3 show again with the settings applied. A specification
   * already accepted answers 0 at once to Do(0), so it applies to the tables that follow.
   */
  public int Do(int status){
    if(status==0 && accepted) return 0;
    // Built on the event thread: the caller is a loading task.
    Encode.onEdt(new Runnable(){
      public void run(){
        if(sFrame==null){
          JTextWrapPane jtf=new JTextWrapPane();
          jtf.setEditable(false);
          sFrame=new DataDialog(env).makeDialogAndShow(tbl,jtf,new File(file).getName(),lines);
        }else if(!sFrame.isVisible()){
          sFrame.setVisible(true);
        }
        makeDialog();
      }
    });
    result=1;
    dialog.setVisible(true);
    dialog.dispose();
    if(result==0 | result==3){
      read();
      setBlocks(tbl);
      setColumns(types);
      if(result==0) accepted=true;
    }
    return result;
  }

  /**
   * The first non-blank line is taken for a header when none of its cells is a number (with or
   * without a unit).
   */
  boolean looksLikeHeader(){
    int n=0;
    for(int i=0;i<tbl.length;i++){
      if(isBlank(tbl[i])) continue;
      n++;
      if(n>1) return true;
      NumericWithUnit nwu=new NumericWithUnit(env);
      for(int j=0;j<tbl[i].length;j++){
        nwu.set(tbl[i][j]);
        if(InputSpecification2.isNumber(nwu.getNumeric())) return false;
      }
    }
    return false;
  }

  static boolean isBlank(String[] row){
    if(row==null) return true;
    for(int j=0;j<row.length;j++){
      if(row[j]!=null && !row[j].trim().equals("")) return false;
    }
    return true;
  }

  /**
   * Block starts and ends (exclusive) in t: the sheets of a union, or the runs of non-blank lines
   * after the skipped ones, or everything after them.
   */
  int[][] blockRanges(String[][] t){
    ArrayList<int[]> r=new ArrayList<int[]>();
    if(blocks && env.Union && env.SheetNumLines!=null && env.SheetNumLines.length>1){
      int s=0;
      for(int k=0;k<env.SheetNumLines.length;k++){
        r.add(new int[]{Math.min(s+skip,s+env.SheetNumLines[k]),s+env.SheetNumLines[k]});
        s+=env.SheetNumLines[k];
      }
    }else if(blocks){
      int i=skip;
      while(i<t.length){
        while(i<t.length && isBlank(t[i])) i++;
        if(i>=t.length) break;
        int s=i;
        while(i<t.length && !isBlank(t[i])) i++;
        r.add(new int[]{s,i});
      }
    }else{
      r.add(new int[]{Math.min(skip,t.length),t.length});
    }
    return r.toArray(new int[r.size()][]);
  }

  void setBlocks(String[][] t){
    numBlocks=Math.max(1,blockRanges(t).length);
  }

  String[] getHeader(String[][] t, int block){
    int[][] r=blockRanges(t);
    if(header<1 || block>=r.length) return null;
    int h=r[block][0]+header-1;
    return h<r[block][1] ? t[h] : null;
  }

  /**
   * The data lines of a block, blank ones left out; with Combine those of every block from this
   * one on.
   */
  ArrayList<String[]> getRows(String[][] t, int block){
    int[][] r=blockRanges(t);
    ArrayList<String[]> rows=new ArrayList<String[]>();
    for(int b=block;b<r.length;b++){
      int s=r[b][0]+Math.max(first,header+1)-1;
      int e=last>0 ? Math.min(r[b][0]+last,r[b][1]) : r[b][1];
      for(int i=s;i<e;i++){
        if(!isBlank(t[i])) rows.add(t[i]);
      }
      if(!Combine) break;
    }
    return rows;
  }

  int role(int j){
    return roles!=null && j<roles.length ? roles[j] : WARP;
  }

  String type(int j){
    return types!=null && j<types.length ? types[j] : null;
  }

  /**
   * Roles and types from the first block: an all-NA column is skipped and the first Mark whose
   * every record has its own level gives the record IDs. Roles and types
   * already chosen for a column are kept.
   */
  InputSpecification2 setColumns(String[] oldTypes){
    InputSpecification2 spec=new InputSpecification2(env,naStrings);
    spec.analyse(getHeader(tbl,0),getRows(tbl,0),oldTypes);
    int n=spec.names.length;
    roles=new int[n];
    types=new String[n];
    shown=spec.types;
    boolean id=false;
    for(int j=0;j<n;j++){
      if(chosen!=null && chosen.length==n && chosen[j]>=0){
        roles[j]=chosen[j];
      }else if(spec.allNA[j]){
        roles[j]=SKIP;
      }else if(spec.unique[j] & !id){
        roles[j]=ID;
        id=true;
      }else{
        roles[j]=WARP;
      }
      if(oldTypes!=null && j<oldTypes.length) types[j]=oldTypes[j];
    }
    return spec;
  }

  void makeDialog(){
    dialog=new JDialog(env.frame,env.dict.get("Input specification")+": "+new File(file).getName(),
                       Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setName("inputSpecification");
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
        result=1;
      }
    });
    JPanel p=new JPanel(new GridBagLayout());
    GridBagConstraints g=new GridBagConstraints();
    g.insets=new Insets(2,6,2,6);
    g.anchor=GridBagConstraints.WEST;
    skipField=field(p,g,0,"Lines to skip",skip);
    headerField=field(p,g,1,"Header line (0: none)",header);
    firstField=field(p,g,2,"First data line",first);
    lastField=field(p,g,3,"Last data line (0: to the end)",last);
    naField=new JTextField(quote(naStrings),20);
    g.gridx=0; g.gridy=4; p.add(new JLabel(env.dict.get("NA strings")),g);
    g.gridx=1; p.add(naField,g);
    blocksBox=new JCheckBox(env.dict.get("Blocks separated by blank lines"),blocks);
    combineBox=new JCheckBox(env.dict.get("Combine blocks"),Combine);
    g.gridx=0; g.gridy=5; p.add(blocksBox,g);
    g.gridx=1; p.add(combineBox,g);
    InputSpecification2 spec=setColumns(types);
    if(chosen==null || chosen.length!=roles.length){
      chosen=new int[roles.length];
      Arrays.fill(chosen,-1);
    }
    int nrec=getRows(tbl,0).size();
    g.gridx=0; g.gridy=6; g.gridwidth=2;
    p.add(new JLabel(numBlocks+" "+env.dict.get("blocks")+", "+nrec+" "+env.dict.get("records")
                     +", "+spec.names.length+" "+env.dict.get("columns")),g);

    String[] roleNames=new String[ROLES.length];
    for(int k=0;k<ROLES.length;k++) roleNames[k]=env.dict.get(ROLES[k]);
    columnModel=new DefaultTableModel(new String[]{"#",env.dict.get("Name"),env.dict.get("Role"),
                                                   env.dict.get("Data Type"),env.dict.get("Values")},0){
      public boolean isCellEditable(int row, int column){
        return column==2 | column==3;
      }
    };
    for(int j=0;j<spec.names.length;j++){
      StringBuilder ex=new StringBuilder();
      if(spec.levels[j]!=null){
        for(int k=0;k<spec.levels[j].length && k<5;k++) ex.append(k>0 ? ", " : "").append(spec.levels[j][k]);
      }else{
        ex.append(util.elipsis(spec.bodies[j].trim(),40));
      }
      if(!spec.units[j].equals("")) ex.append(" [").append(spec.units[j]).append("]");
      columnModel.addRow(new Object[]{String.valueOf(j+1),spec.longNames[j],roleNames[roles[j]],shown[j],ex.toString()});
    }
    columnTable=new JTable(columnModel);
    columnTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<String>(roleNames)));
    columnTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<String>(InputSpecification2.TYPES)));
    columnTable.getColumnModel().getColumn(0).setPreferredWidth(30);
    columnTable.getColumnModel().getColumn(4).setPreferredWidth(200);
    JScrollPane sp=new JScrollPane(columnTable);
    sp.setPreferredSize(new Dimension((int)(520*env.expand),(int)(Math.min(12,spec.names.length+2)*20*env.expand)));

    JPanel bp=new JPanel();
    bp.add(button("Apply",3));
    bp.add(button("OK",0));
    // Skip leaves out one sheet of a workbook read sheet by sheet.
    String ext=util.getExtension(file);
    if((ext.equals("xls") | ext.equals("xlsx")) & !env.Union) bp.add(button("Skip",2));
    bp.add(button("Cancel",1));

    JPanel content=new JPanel(new BorderLayout());
    content.add(p,BorderLayout.NORTH);
    content.add(sp,BorderLayout.CENTER);
    content.add(bp,BorderLayout.SOUTH);
    dialog.add(content);
    dialog.pack();
    // Beside the preview of the lines.
    dialog.setLocation(sFrame.getX()+sFrame.getWidth()+10,sFrame.getY());
  }

  JTextField field(JPanel p, GridBagConstraints g, int y, String label, int value){
    JTextField f=new JTextField(String.valueOf(value),5);
    g.gridx=0; g.gridy=y; p.add(new JLabel(env.dict.get(label)),g);
    g.gridx=1; p.add(f,g);
    return f;
  }

  JButton button(String label, final int code){
    JButton b=new JButton(env.dict.get(label));
    b.setActionCommand(label);
    b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        result=code;
        dialog.setVisible(false);
      }
    });
    return b;
  }

  /**
   * Takes the settings from the dialog; a field that is not a number keeps its value.
   */
  void read(){
    if(columnTable.isEditing()) columnTable.getCellEditor().stopCellEditing();
    skip=number(skipField,skip);
    header=number(headerField,header);
    first=number(firstField,first);
    last=number(lastField,last);
    String[] na=util.getDoubleQuotedCell(naField.getText());
    if(na!=null) naStrings=na;
    blocks=blocksBox.isSelected();
    Combine=combineBox.isSelected();
    for(int j=0;j<columnModel.getRowCount() && j<roles.length;j++){
      String r=(String)columnModel.getValueAt(j,2);
      for(int k=0;k<ROLES.length;k++){
        if(env.dict.get(ROLES[k]).equals(r) && k!=roles[j]){ roles[j]=k; chosen[j]=k; }
      }
      String t=(String)columnModel.getValueAt(j,3);
      if(!t.equals(shown[j])) types[j]=t;
    }
  }

  int number(JTextField f, int old){
    try{
      int v=Integer.parseInt(f.getText().trim());
      if(v>=0) return v;
    }catch(NumberFormatException e){
    }
    util.beep();
    return old;
  }

  static String quote(String[] s){
    StringBuilder sb=new StringBuilder();
    for(int i=0;i<s.length;i++) sb.append(i>0 ? " " : "").append("\"").append(s[i]).append("\"");
    return sb.toString();
  }
}
