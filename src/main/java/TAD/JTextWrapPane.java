package TAD;

import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A text pane that wraps its lines at the width of the pane, also inside long words such as a
 * row of comma-separated values.
 */
public class JTextWrapPane extends JTextPane {

  public JTextWrapPane() {
    super();
    setEditorKit(new WrapEditorKit());
  }

  static class WrapEditorKit extends StyledEditorKit {
    ViewFactory factory = new WrapViewFactory();

    @Override
    public ViewFactory getViewFactory() {
      return factory;
    }
  }

  static class WrapViewFactory implements ViewFactory {
    public View create(Element elem) {
      String kind = elem.getName();
      if (kind != null) {
        if (kind.equals(AbstractDocument.ContentElementName)) return new WrapLabelView(elem);
        if (kind.equals(AbstractDocument.ParagraphElementName)) return new ParagraphView(elem);
        if (kind.equals(AbstractDocument.SectionElementName)) return new BoxView(elem, View.Y_AXIS);
        if (kind.equals(StyleConstants.ComponentElementName)) return new ComponentView(elem);
        if (kind.equals(StyleConstants.IconElementName)) return new IconView(elem);
      }
      return new LabelView(elem);
    }
  }

  /**
   * A run of text that may be broken anywhere: its minimum width is 0.
   */
  static class WrapLabelView extends LabelView {
    WrapLabelView(Element elem) {
      super(elem);
    }

    @Override
    public float getMinimumSpan(int axis) {
      if (axis == View.X_AXIS) return 0;
      return super.getMinimumSpan(axis);
    }
  }
}
