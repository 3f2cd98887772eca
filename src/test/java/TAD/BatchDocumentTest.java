/*
 * Builds a BatchDocument from three strings and a line feed, inserts the batch at offset 0, and
 * checks three things: the text, that the line feed splits it into two paragraphs, and that blue
 * stays on the characters appended with it.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import org.junit.jupiter.api.Test;

// The data table dialog fills its text through a batch: strings, line feeds, then one insert.
class BatchDocumentTest {

  @Test
  void batchInsertGivesTheLinesWithTheirAttributes() throws Exception {
    SimpleAttributeSet blue = new SimpleAttributeSet();
    StyleConstants.setForeground(blue, Color.BLUE);
    SimpleAttributeSet black = new SimpleAttributeSet();

    BatchDocument doc = new BatchDocument();
    doc.appendBatchString("a", black);
    doc.appendBatchString("1,2", blue);
    doc.appendBatchLineFeed(blue);
    doc.appendBatchString("b", black);
    doc.processBatchUpdates(0);

    assertEquals("a1,2\nb", doc.getText(0, doc.getLength()));
    assertEquals(2, doc.getDefaultRootElement().getElementCount());
    // Offset 2 falls inside "1,2", which was appended with blue.
    assertEquals(Color.BLUE, StyleConstants.getForeground(doc.getCharacterElement(2).getAttributes()));
  }
}
