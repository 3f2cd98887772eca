package TAD;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Edits the texts of the instance that belong to no data vector: the introduction and the
 * explanation of the current relation.
 */
public class DandDEditor{
  TRAD env;
  Utility util;
  /** the explanation dialog; shared, since VisualOperation makes an editor per click */
  static MyJDialog expDialog=null;

  public DandDEditor(TRAD env){
    this.env=env;
    this.util=env.util;
  }

  public void Reset(){
    if(expDialog!=null){
      expDialog.setVisible(false);
      expDialog.dispose();
      expDialog=null;
    }
  }

  /**
   * Writes text as the introduction in the current language, adding a Text for a language that
   * has none yet.
   */
  public void setIntroduction(String text, Element Introduction){
    if(env.doc==null || Introduction==null){
      util.beep();
      return;
    }
    text=util.convertNumToChar(text);
    String[] ids=util.split(Introduction.getAttribute("Introduction"));
    int langNo=env.getLanguageNumber();
    if(langNo<ids.length && env.docEId.getElement(ids[langNo])!=null){
      util.setValue(env.docEId.getElement(ids[langNo]),text,env.doc);
    }else{
      String id=util.addTextNode(env.doc,"Text",text,env.docEId.getNewId("intro"));
      Introduction.setAttribute("Introduction",(Introduction.getAttribute("Introduction")+" "+id).trim());
    }
    util.Stamp(env.doc.getDocumentElement());
    env.docChange=true;
    util.Message(env.dict.get("Introduction set"));
    new Timer().schedule(new TimerTask(){
      public void run(){
        util.MessageOff();
      }
    },env.ttDismissDelay);
  }

  /**
   * A click on the title shows the explanation of the current relation; a right click edits it.
   */
  public void showOrEditExp(MouseEvent e){
    Element relEl=env.getCurrentRelationElement();
    if(env.getRelation()==null || relEl==null) return;
    String[] ids=util.split(relEl.getAttribute("Explanation"));
    int langNo=env.getLanguageNumber();
    String textId=langNo<ids.length ? ids[langNo] : null;
    String text="";
    if(textId!=null && env.docEId.getNodeValue(textId)!=null) text=env.docEId.getNodeValue(textId);

    Reset();
    expDialog=new MyJDialog(env);
    final JPanel header=expDialog.getHeaderPanel();
    JPanel p=new JPanel();
    p.setBackground(env.bgcolor);
    p.add(new JLabel(env.getRelation().getTitle()));
    header.add(p);
    final Rectangle bounds=new Rectangle(e.getXOnScreen(),e.getYOnScreen(),(int)(360*env.expand),(int)(180*env.expand));
    final HtmlText htmlText=new HtmlText(env,expDialog);
    if(!SwingUtilities.isRightMouseButton(e)){
      // Shown after the click is done with, so the plot does not take the focus back: the
      // dialog hides when it loses the focus.
      final String shown=text.equals("") ? env.dict.get("No explanation") : text;
      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          htmlText.show(header,shown,bounds);
        }
      });
      return;
    }
    String edited=htmlText.showAndEdit(header,text,true,null,bounds);
    if(edited==null) return;
    edited=util.convertNumToChar(edited.trim());
    if(textId!=null){
      util.setValue(env.docEId.getElement(textId),edited,env.doc);
    }else{
      // Languages before this one get the same text, so the list keeps one id per language.
      StringBuilder sb=new StringBuilder(relEl.getAttribute("Explanation"));
      for(int i=ids.length;i<=langNo;i++){
        sb.append(" ").append(util.addTextNode(env.doc,"Text",edited,env.docEId.getNewId(relEl.getAttribute("Id")+".exp")));
      }
      relEl.setAttribute("Explanation",sb.toString().trim());
    }
    util.Stamp(relEl);
    env.docChange=true;
  }
}
