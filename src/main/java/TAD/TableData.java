package TAD;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the tables of a flat file into a DandD document: a title, an introduction that names the
 * source, and for each table a Relation with its DataVectors. NA cells are written as NA, text
 * columns as coded Marks, and numbers with a unit as numbers plus a Unit.
 */
public class TableData{
  TRAD env;
  Utility util;
  public Document doc=null;
  /** the columns of the last table written */
  public InputSpecification2 inputSpec2=null;
  String[] naStrings;
  String source="";

  public TableData(TRAD env){
    this.env=env;
    this.util=env.util;
    naStrings=env.DefaultNAStrings;
  }

  public Document getDocument(){
    return doc;
  }

  public void remove(){
    doc=null;
    inputSpec2=null;
    naStrings=null;
  }

  public void setNAstrings(String[] naStrings){
    this.naStrings=naStrings;
  }

  /**
   * Keeps where the tables came from and writes it as the introduction of the document.
   */
  public void setSource(String file){
    source=file;
    if(doc==null) return;
    Element intro=(Element)doc.getElementsByTagName("Introduction").item(0);
    if(intro==null) return;
    String[] ids=util.split(intro.getAttribute("Introduction"));
    for(int i=0;i<ids.length;i++){
      env.docEId.setNodeValue(ids[i],env.dict.get("Source")+": "+file);
    }
  }

  /**
   * A new document in language lang titled title, holding the table of block (with Combine, of
   * every block from it on). more tells that further blocks follow as relations of their own.
   * Returns 0 when written, 1 when the block has no data.
   */
  public int createNewDoc(String name, String lang, boolean more, int block, InputSpecification iSpec,
                          String[][] tbl, String title){
    DandDinstance dandD=env.getDandDInstance();
    dandD.createDoc(new String[]{lang},new String[]{""},new String[]{title});
    doc=dandD.getDocument();
    return addRelation(name,block,more,iSpec,tbl);
  }

  /**
   * Adds the table of block to doc as a relation named name. Returns 0 or 1 as createNewDoc does.
   */
  public int addToDoc(String name, Document doc, int block, boolean more, InputSpecification iSpec,
                      String[][] tbl){
    this.doc=doc;
    env.getDandDInstance().setDocument(doc);
    return addRelation(name,block,more,iSpec,tbl);
  }

  int addRelation(String name, int block, boolean more, InputSpecification iSpec, String[][] tbl){
    ArrayList<String[]> rows=iSpec.getRows(tbl,block);
    if(rows.size()==0){
      JOptionPane.showMessageDialog(env.frame,env.dict.get("No data lines")+": "+name,
                                    env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
      return 1;
    }
    DandDinstance dandD=env.getDandDInstance();
    inputSpec2=new InputSpecification2(env,naStrings);
    String[] wanted=new String[iSpec.roles==null ? 0 : iSpec.roles.length];
    for(int j=0;j<wanted.length;j++) wanted[j]=iSpec.type(j);
    inputSpec2.analyse(iSpec.getHeader(tbl,block),rows,wanted);
    InputSpecification2 s=inputSpec2;
    StringBuilder columns=new StringBuilder(), aux=new StringBuilder(), idvec=new StringBuilder();
    String target=null;
    for(int j=0;j<s.names.length;j++){
      int role=iSpec.role(j);
      if(role==InputSpecification.SKIP) continue;
      String id=env.docEId.getNewId("dv");
      String lnId=env.docEId.getNewId(id+".ln");
      String code="";
      if(s.levels[j]!=null){
        code=env.docEId.getNewId(id+".code");
        dandD.createCode(s.code(j),code,s.orders[j],doc);
      }
      if(s.units[j].equals("")){
        dandD.appendDV(id,s.types[j],new String[]{s.longNames[j]},s.names[j],lnId,code,s.bodies[j]);
      }else{
        String unitId=env.docEId.getNewId(id+".unit");
        dandD.appendDV(id,s.types[j],new String[]{s.longNames[j]},s.names[j],lnId,code,s.bodies[j],
                       new String[]{s.units[j]},unitId,new String[]{s.fixes[j]});
      }
      // A Mark with as many levels as records can only name them.
      StringBuilder sb=role==InputSpecification.ID ? idvec : role==InputSpecification.AUX ? aux : columns;
      sb.append(" ").append(id);
      if(role==InputSpecification.ID && target==null && iSpec.header>0) target=s.longNames[j];
    }
    if(target==null) target=env.dict.get("Record");
    // A table that is one of several blocks says which one in its explanation.
    String[] explanation=null;
    if(more | block>0 & !iSpec.Combine){
      explanation=new String[]{env.dict.get("Block")+" "+(block+1)+": "+iSpec.file};
    }
    dandD.addRelation(env.docEId.getNewId("rel"),columns.toString().trim(),new String[]{name},name,
                      new String[]{target},explanation,aux.toString().trim(),idvec.toString().trim(),doc);
    return 0;
  }
}
