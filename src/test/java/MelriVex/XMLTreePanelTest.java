/*
 * Writes a tiny data file into a temporary library folder, shows a one-folder catalogue pointing
 * at it in XMLTreePanel, and checks what selecting tree rows does. Building and selecting run on
 * the event thread through invokeAndWait. The document load runs on its own afterwards, so the
 * test waits and then compares env.doc with the document held before. Selecting the folder must
 * leave env.doc alone; selecting the file must load the new document and set the frame title.
 */
package MelriVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import TAD.AppFixture;
import TAD.TRAD;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XMLTreePanelTest {

  /**
   * The Title attribute "t1" points at the Appendix Text with Id t1, which the test later expects
   * as the frame title.
   */
  static final String TINY =
      "<DandD Id=\"20240401\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data><Relation Id=\"rel_1\" ShortName=\"tiny\" Columns=\"dv_1 dv_2\" LongName=\"r1\" TargetObject=\"o1\"/></Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"x\" LongName=\"n1\"> 1 2 3</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Measurement\" ShortName=\"y\" LongName=\"n2\"> 3 1 2</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Tiny library data</Text><Text Id=\"i1\">Three records.</Text>"
      + "<Name Id=\"r1\">Tiny</Name><Name Id=\"o1\">Thing</Name><Name Id=\"n1\">x</Name><Name Id=\"n2\">y</Name></Appendix>\n"
      + "</DandD>\n";

  @Test
  void selectingANodeWithTextOpensLibraryPlusTextInTheProgram() throws Exception {
    TRAD env = AppFixture.start();
    Path library = Files.createTempDirectory("library");
    Files.writeString(library.resolve("tiny.dad"), TINY);
    Document catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
        "<Library name=\"Library\">\n  <Folder name=\"Samples\">\n    <File name=\"Tiny\">tiny.dad</File>\n  </Folder>\n</Library>")));
    JTree[] tree = new JTree[1];
    SwingUtilities.invokeAndWait(() -> {
      // The library path ends in "/" so that a catalogue file name such as "tiny.dad" can be
      // joined to it.
      XMLTreePanel panel = new XMLTreePanel(env, library + "/", new JButton("close"), "Library");
      panel.setDocument(catalogue);
      panel.expand();
      // The panel's first component is a scroll pane, and its view is the tree.
      tree[0] = (JTree) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
    });
    // After expand, row 0 is the root, row 1 the folder and row 2 the file.
    assertEquals("[Library, Samples, Tiny]", tree[0].getPathForRow(2).toString());

    // The folder's text is only white space, so selecting it opens nothing.
    Document before = env.doc;
    SwingUtilities.invokeAndWait(() -> tree[0].setSelectionRow(1));
    // The fixed wait gives any load that might have started time to change env.doc before the
    // check.
    Thread.sleep(500);
    assertEquals(before, env.doc);

    SwingUtilities.invokeAndWait(() -> tree[0].setSelectionRow(2));
    // Polls every 100 ms for up to 200 rounds until a new document is set and no task is still
    // running.
    for (int i = 0; i < 200 && (env.doc == before || env.currentTask != null); i++) {
      Thread.sleep(100);
    }
    assertNotEquals(before, env.doc);
    // The root Id matching TINY shows that this file was the one parsed.
    assertEquals("20240401", env.doc.getDocumentElement().getAttribute("Id"));
    assertEquals("Tiny library data", env.frame.getTitle());
  }
}
