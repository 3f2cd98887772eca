package TAD;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Reads a text table from a local file or an http(s) URL into rows of cells, and keeps the row
 * labels of the preview in LineNumString (as Excel does).
 */
public class TextFile{
  TRAD env;
  Utility util;
  /**
   * "%4d. " for the first maxlines rows, then "(continue)" when there are more; null past the
   * end of a shorter table.
   */
  String[] LineNumString;

  TextFile(TRAD env, Utility util){
    this.env=env;
    this.util=util;
  }

  /**
   * Cells are separated by delim: "," or "\t" (CSV rules: quoted cells may hold the delimiter,
   * line breaks and "" for a quote), " " (every space) or "  " (runs of spaces and tabs). A blank
   * line gives a row with one empty cell. Returns null when the source cannot be read.
   */
  public String[][] read(String path, String enc, String delim){
    String text=readText(path,enc);
    if(text==null) return null;
    boolean runs=delim.equals("  ");
    char d=runs ? ' ' : delim.charAt(0);
    ArrayList<String[]> rows=new ArrayList<String[]>();
    ArrayList<String> cells=new ArrayList<String>();
    StringBuilder cell=new StringBuilder();
    boolean quoted=false;      // inside a quoted cell
    boolean wasQuoted=false;   // the current cell was quoted
    boolean atStart=true;      // no character of the current cell read yet
    int n=text.length();
    for(int i=0;i<n;i++){
      char c=text.charAt(i);
      if(quoted){
        if(c=='"'){
          if(i+1<n && text.charAt(i+1)=='"'){ cell.append('"'); i++; }
          else quoted=false;
        }else{
          cell.append(c);
        }
        continue;
      }
      if(c=='"' && atStart){
        quoted=true; wasQuoted=true; atStart=false;
        continue;
      }
      if(c=='\r') continue;
      if(c=='\n'){
        if(!(runs && atStart && !wasQuoted && cells.size()>0)) cells.add(cell.toString());
        rows.add(cells.toArray(new String[cells.size()]));
        cells=new ArrayList<String>(); cell.setLength(0);
        wasQuoted=false; atStart=true;
        continue;
      }
      if(c==d || (runs && c=='\t')){
        // With runs of spaces, leading and repeated separators make no empty cells.
        if(runs && atStart && !wasQuoted) continue;
        cells.add(cell.toString()); cell.setLength(0);
        wasQuoted=false; atStart=true;
        continue;
      }
      cell.append(c);
      atStart=false;
    }
    if(cell.length()>0 || wasQuoted || cells.size()>0){
      if(!(runs && atStart && !wasQuoted && cells.size()>0)) cells.add(cell.toString());
      rows.add(cells.toArray(new String[cells.size()]));
    }
    String[][] tbl=rows.toArray(new String[rows.size()][]);
    setLineNumString(tbl.length);
    return tbl;
  }

  /**
   * The "values per record" form: each line is one value, and cNum consecutive lines make one
   * record. A last record with fewer lines is kept short.
   */
  public String[][] read(String path, String enc, int cNum){
    String text=readText(path,enc);
    if(text==null) return null;
    String[] lines=text.replace("\r","").split("\n",-1);
    int nl=lines.length;
    // The line break that ends the file does not start another value.
    if(nl>0 && lines[nl-1].equals("")) nl--;
    int nr=(nl+cNum-1)/cNum;
    String[][] tbl=new String[nr][];
    for(int i=0;i<nr;i++){
      int len=Math.min(cNum,nl-i*cNum);
      tbl[i]=new String[len];
      for(int j=0;j<len;j++) tbl[i][j]=lines[i*cNum+j];
    }
    setLineNumString(nr);
    return tbl;
  }

  /**
   * How often each of the given characters occurs in the source; '\n' counts the lines.
   */
  public int[] scan(String path, String enc, char[] signs){
    int[] count=new int[signs.length];
    String text=readText(path,enc);
    if(text==null) return count;
    for(int i=0;i<text.length();i++){
      char c=text.charAt(i);
      for(int k=0;k<signs.length;k++){
        if(c==signs[k]) count[k]++;
      }
    }
    return count;
  }

  void setLineNumString(int nrow){
    LineNumString=new String[env.maxlines+1];
    for(int i=0;i<nrow && i<=env.maxlines;i++){
      if(i<env.maxlines) LineNumString[i]=String.format("%4d. ",i+1);
      else LineNumString[i]="(continue)";
    }
  }

  /**
   * The whole source decoded with enc, without a byte order mark. Errors and an empty source are
   * shown and give null.
   */
  String readText(String path, String enc){
    InputStream in=null;
    try{
      if(path.startsWith("http://") | path.startsWith("https://")){
        in=new URL(path).openStream();
      }else{
        in=new FileInputStream(path);
      }
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      byte[] buf=new byte[65536];
      for(int k=in.read(buf);k>=0;k=in.read(buf)) out.write(buf,0,k);
      String text=out.toString(enc);
      if(text.startsWith("\uFEFF")) text=text.substring(1);
      // An empty source has no table to read.
      if(text.trim().equals("")){
        JOptionPane.showMessageDialog(env.frame,env.dict.get("Empty file")+": "+path,
                                      env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
        return null;
      }
      return text;
    }catch(IOException e){
      JOptionPane.showMessageDialog(env.frame,env.dict.get("Read Error")+": "+path+" ("+e.toString()+")",
                                    env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
      return null;
    }finally{
      try{
        if(in!=null) in.close();
      }catch(IOException e){
        e.printStackTrace(System.err);
      }
    }
  }
}
