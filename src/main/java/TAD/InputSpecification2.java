package TAD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The columns of one table as TableData writes them: names, data type, unit, levels and the
 * data body, worked out from the cells. A cell that matches an NA string is NA; a column whose
 * values are all numbers (or all numbers with one and the same unit) is numeric; any other column
 * is a Mark with its values as levels in order of first appearance.
 */
public class InputSpecification2{
  TRAD env;
  Utility util;
  String[] naStrings;

  int numRecords;
  String[] longNames;   // header texts
  String[] names;       // short names: unique, without spaces
  String[] types;       // data types as written ("Ordered Mark" included)
  boolean[] numeric;    // every value a number (with its unit)
  boolean[] allNA;
  boolean[] unique;     // a Mark whose every record has a level of its own
  String[] units;       // "" when none
  String[] fixes;       // "prefix" or "postfix"
  String[] orders;      // "ascending" for an ordered Mark, else ""
  String[][] levels;    // labels of a Mark or Logical, in level order
  String[] bodies;      // " 1 2 NA" or " 1.5 NA 3"

  static final String[] TYPES={"Measurement","Cardinal","Frequency","Mark","Ordered Mark","Logical"};

  InputSpecification2(TRAD env, String[] naStrings){
    this.env=env;
    this.util=env.util;
    this.naStrings=naStrings;
  }

  boolean isNA(String cell){
    if(cell==null) return true;
    String c=cell.trim();
    if(c.equals("NA")) return true;
    for(int i=0;i<naStrings.length;i++){
      if(c.equals(naStrings[i].trim())) return true;
    }
    return false;
  }

  /**
   * header may be null (names V1, V2, ...). wanted[j], when given and not null, asks for a data
   * type; a numeric type for a column that is not numeric gives Mark, and Logical for other than
   * two levels gives Mark.
   */
  void analyse(String[] header, List<String[]> rows, String[] wanted){
    numRecords=rows.size();
    int ncol=header==null ? 0 : header.length;
    for(String[] r: rows) if(r!=null && r.length>ncol) ncol=r.length;
    longNames=new String[ncol]; names=new String[ncol]; types=new String[ncol];
    numeric=new boolean[ncol]; allNA=new boolean[ncol]; unique=new boolean[ncol];
    units=new String[ncol]; fixes=new String[ncol]; orders=new String[ncol];
    levels=new String[ncol][]; bodies=new String[ncol];
    for(int j=0;j<ncol;j++){
      String h=header!=null && j<header.length && header[j]!=null ? header[j].trim() : "";
      longNames[j]=h.equals("") ? "V"+(j+1) : h;
      names[j]=longNames[j].replaceAll("\\s+","_");
      String[] cells=new String[numRecords];
      for(int i=0;i<numRecords;i++){
        String[] r=rows.get(i);
        cells[i]=(r==null || j>=r.length || isNA(r[j])) ? null : r[j].trim();
      }
      column(j,cells,wanted!=null && j<wanted.length ? wanted[j] : null);
    }
    makeUnique(names);
  }

  private void column(int j, String[] cells, String wanted){
    NumericWithUnit nwu=new NumericWithUnit(env);
    String[] nums=new String[cells.length];
    boolean num=true, na=true;
    String unit=null, fix="postfix";
    for(int i=0;i<cells.length;i++){
      if(cells[i]==null) continue;
      na=false;
      nwu.set(cells[i]);
      if(!isNumber(nwu.getNumeric())){ num=false; break; }
      // All values must share the unit and its side, so "12kg" and "13" make a Mark.
      if(unit==null){ unit=nwu.getUnit(); fix=nwu.getFix(); }
      else if(!unit.equals(nwu.getUnit()) || !unit.equals("") && !fix.equals(nwu.getFix())){ num=false; break; }
      nums[i]=nwu.getNumeric();
    }
    numeric[j]=num;
    allNA[j]=na;
    units[j]=num && unit!=null ? unit : "";
    fixes[j]=fix;
    orders[j]="";
    String type=wanted;
    if(type==null){
      type=num ? "Measurement" : "Mark";
    }
    if(!num & (type.equals("Measurement") | type.equals("Cardinal") | type.equals("Frequency"))) type="Mark";
    StringBuilder sb=new StringBuilder();
    if(DataVector.isNumeric(type)){
      for(int i=0;i<cells.length;i++) sb.append(" ").append(cells[i]==null ? "NA" : nums[i]);
      types[j]=type;
      bodies[j]=sb.toString();
      return;
    }
    // Levels by first appearance; an ordered Mark sorts them, numerically for numbers.
    LinkedHashMap<String,Integer> map=new LinkedHashMap<String,Integer>();
    for(int i=0;i<cells.length;i++){
      if(cells[i]!=null && !map.containsKey(cells[i])) map.put(cells[i],map.size()+1);
    }
    String[] lv=map.keySet().toArray(new String[map.size()]);
    if(wanted==null && lv.length==2 && isLogical(lv)) type="Logical";
    if(type.equals("Logical") && !(lv.length==2)) type="Mark";
    if(type.equals("Logical") && isLogical(lv) && !lv[0].equalsIgnoreCase("false")){
      lv=new String[]{lv[1],lv[0]};
    }
    if(type.equals("Ordered Mark")){
      final boolean byNumber=num;
      Arrays.sort(lv,new Comparator<String>(){
        public int compare(String a, String b){
          if(byNumber) return Double.compare(Double.parseDouble(a),Double.parseDouble(b));
          return a.compareTo(b);
        }
      });
      orders[j]="ascending";
    }
    map.clear();
    for(int k=0;k<lv.length;k++) map.put(lv[k],k+1);
    for(int i=0;i<cells.length;i++) sb.append(" ").append(cells[i]==null ? "NA" : String.valueOf(map.get(cells[i])));
    types[j]=type;
    levels[j]=lv;
    bodies[j]=sb.toString();
    // With units the levels keep their unit text, so the vector has none.
    units[j]="";
    unique[j]=lv.length==cells.length & lv.length>2;
  }

  static boolean isNumber(String s){
    return NumericWithUnit.number.matcher(s).matches();
  }

  static boolean isLogical(String[] lv){
    String a=lv[0].toLowerCase(), b=lv[1].toLowerCase();
    return a.equals("true") & b.equals("false") | a.equals("false") & b.equals("true");
  }

  /**
   * The code text of column j: its levels as quoted cells, with \" for a quote.
   */
  String code(int j){
    StringBuilder sb=new StringBuilder();
    for(int k=0;k<levels[j].length;k++){
      sb.append(" \"").append(levels[j][k].replaceAll("\"","\\\\\"")).append("\"");
    }
    return sb.toString().trim();
  }

  /**
   * A repeated name gets "_2", "_3", ...
   */
  static void makeUnique(String[] names){
    ArrayList<String> seen=new ArrayList<String>();
    for(int j=0;j<names.length;j++){
      String n=names[j];
      for(int k=2;seen.contains(n);k++) n=names[j]+"_"+k;
      names[j]=n;
      seen.add(n);
    }
  }
}
