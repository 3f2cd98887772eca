package TAD;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analyses a text of the form [prefix]number[suffix], such as "$12", "12kg" or "3.5 %". The unit
 * is the prefix or the suffix; a text with both, or with a digit in the unit, is not of this form.
 */
class NumericWithUnit{
  TRAD env;
  static final Pattern number=Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

  private String text="";
  private String numeric="";
  private String unit="";
  private String fix="postfix";
  private int index=0;
  private boolean form=false;

  NumericWithUnit(TRAD env){
    this.env=env;
  }

  /**
   * True when the text is a number with a unit on one side. A plain number gives false.
   */
  boolean check(String str){
    set(str);
    return form & !unit.equals("");
  }

  void set(String str){
    text=str.trim();
    numeric=text;
    unit="";
    fix="postfix";
    form=false;
    Matcher m=number.matcher(text);
    if(!m.find()){
      index=text.length();
      return;
    }
    index=m.start();
    String prefix=text.substring(0,m.start());
    String suffix=text.substring(m.end());
    // The unit is on one side only and holds no digit, so "2020-01-05" is not 2020 with a unit.
    if(!prefix.equals("") & !suffix.equals("")) return;
    String u=(prefix+suffix).trim();
    if(u.matches(".*\\d.*")) return;
    form=true;
    numeric=m.group();
    unit=u;
    if(!prefix.equals("")) fix="prefix";
  }

  /**
   * Where the number starts; the length of the text when there is no number.
   */
  int index(){
    return index;
  }

  /**
   * The number without its unit, or the whole text when it is not of the form.
   */
  String getNumeric(){
    return numeric;
  }

  String getUnit(){
    return unit;
  }

  /**
   * "prefix" or "postfix": the side of the unit.
   */
  String getFix(){
    return fix;
  }
}
