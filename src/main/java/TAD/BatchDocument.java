package TAD;

import java.util.ArrayList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;

/**
 * A styled document filled in one go: strings and line feeds are collected first and inserted
 * together by processBatchUpdates, which is much faster than inserting them one by one.
 */
public class BatchDocument extends DefaultStyledDocument {
  static final char[] EOL = {'\n'};
  ArrayList<ElementSpec> batch = new ArrayList<ElementSpec>();

  public BatchDocument() {
    super();
  }

  public void appendBatchString(String str, AttributeSet a) {
    a = a.copyAttributes();
    char[] chars = str.toCharArray();
    batch.add(new ElementSpec(a, ElementSpec.ContentType, chars, 0, chars.length));
  }

  /**
   * Ends the paragraph and starts a new one with the attributes of the first paragraph.
   */
  public void appendBatchLineFeed(AttributeSet a) {
    batch.add(new ElementSpec(a.copyAttributes(), ElementSpec.ContentType, EOL, 0, 1));
    Element paragraph = getParagraphElement(0);
    AttributeSet pattr = paragraph.getAttributes();
    batch.add(new ElementSpec(null, ElementSpec.EndTagType));
    batch.add(new ElementSpec(pattr, ElementSpec.StartTagType));
  }

  /**
   * Inserts the collected text at offset offs and empties the batch. Text after the last line
   * feed goes into a paragraph fractured from the one at offs, so it gets that paragraph's end.
   */
  public void processBatchUpdates(int offs) throws BadLocationException {
    ElementSpec[] inserts = batch.toArray(new ElementSpec[0]);
    int last = inserts.length - 1;
    if (last > 0 && inserts[last].getType() != ElementSpec.StartTagType) {
      for (int i = last; i >= 0; i--) {
        if (inserts[i].getType() == ElementSpec.StartTagType) {
          inserts[i].setDirection(ElementSpec.JoinFractureDirection);
          break;
        }
      }
    }
    insert(offs, inserts);
    batch.clear();
  }
}
