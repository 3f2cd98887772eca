/*
 * Provides an undecorated dialog whose header, content border and close button are assembled on
 * request, plus mouse-driven moving and resizing. Callers first set the title, icon, side
 * components or whole panels and colors. They then call getHeaderPanel and getContentPanel and
 * place the returned panels themselves. A ResizeMoveMouseAdapter subclass, attached in init,
 * resizes from the top or bottom edge and can collapse the header to a minimum height. paint marks
 * the shared plot options as vector output while painting into SVG or EPS graphics.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

/** Base class for any dialog. Including drag and resize options.
 *  High number of optional modifications and customization for any dialog type.
 */
public class MyJDialog extends JDialog {

  public TRAD env;

  MyButton closeButton;
  JPanel headerPanel;

  // main panels
  JPanel rightPanel, centerPanel, leftPanel;

  // themable parts in panel or direct component
  JComponent right, center, left; // or panel, if *Panel is null

  JPanel contentPanel;
  Font font;
  Color headerBgcolor, contentBgcolor;

  /**
   * A negative value lets getCloseButton choose the scale from the font size.
   */
  double closeIconScale = -1.0;

  // Resize/Move/Edge size sum
  public int edgeW, edgeH;

  public int leftEdgeW, rightEdgeW;
  public int upperEdgeH, lowerEdgeH;

  // Fixed min size;
  int minH, minW;
  /**
   * The default -1 turns off collapsing the header during a top-edge resize; zero or more is the
   * collapsed header height.
   */
  int minHeightOfHeaderPanel = -1;

  public MyResizeMoveMouseAdapter mouseAdapter;

  public MyJDialog(TRAD env) {
    super(env.frame);
    this.env = env;
    init();
  }

  public MyJDialog(Window owner, TRAD env) {
    super(owner);
    this.env = env;
    init();
  }

  /**
   * Resets the three side panels so that getHeaderPanel builds them from the left, center and
   * right components. One adapter is attached as both mouse and motion listener, since moving and
   * resizing need presses as well as drags.
   */
  void init() {
    rightPanel = null;
    centerPanel = null;
    leftPanel = null;

    font = env.menuFont;
    headerBgcolor = env.bgcolor;

    setUndecorated(true);

    mouseAdapter = new MyResizeMoveMouseAdapter(this, env);
    // connect mouse with the panel
    addMouseMotionListener(mouseAdapter);
    addMouseListener(mouseAdapter);
  }

  // insert customized mouse drag adapter for any dialog window
  class MyResizeMoveMouseAdapter extends ResizeMoveMouseAdapter {

    /**
     * Header height saved the first time a resize or hide runs while a header exists, and used
     * later to restore the header.
     */
    int pH = 0;
    /**
     * Field initializers run after super(target, env) returns, so target gets whatever the base
     * constructor stored.
     */
    Window target = w; // the dialog, as kept by the base class in w

    MyResizeMoveMouseAdapter(Window target, TRAD env) {
      super(target, env);
    }

    void resizeHeight(MouseEvent e) {
      // remember last preferred size
      if (pH == 0 & headerPanel != null) {
        pH = (int) headerPanel.getPreferredSize().getHeight();
      }

      if (cursorType == Cursor.N_RESIZE_CURSOR) {
        // so selected
        int x = target.getX();
        // Dragging the top edge moves the top by the pointer's y inside the dialog and shrinks the
        // height by the same amount, so the bottom edge stays put; a y of -20 raises the top 20
        // pixels and adds 20 to the height.
        int y = target.getY() + e.getY();
        int w = target.getWidth();
        int h = target.getHeight() - e.getY();
        if (!ok(x, y, w, h)) return;
        // hide header and cut the corners
        if (headerPanel != null & minHeightOfHeaderPanel > -1) {
          // With collapsing turned on, one-pixel moves are skipped; dragging down shrinks the
          // header to minHeightOfHeaderPanel, and dragging up restores the saved height.
          if (Math.abs(e.getY()) == 1) {
            return;
          }
          int ww = (int) headerPanel.getPreferredSize().getWidth();
          if (e.getY() > 0) {
            headerPanel.setPreferredSize(new Dimension(ww, minHeightOfHeaderPanel));
          } else {
            headerPanel.setPreferredSize(new Dimension(ww, pH));
          }
        }
        target.setBounds(x, y, w, h);
      } else {
        // so for Cursor.S_RESIZE_CURSOR
        int x = target.getX();
        int y = target.getY();
        int w = target.getWidth();
        // The height terms cancel, so the new height is the pointer's y relative to the dialog
        // top; a pointer 250 pixels below the top gives a height of 250.
        int h = target.getHeight() + e.getY() - target.getHeight();
        if (!ok(x, y, w, h)) return;
        target.setSize(w, h);
      }
    }

    void hideHeader() {
      if (pH == 0 & headerPanel != null) {
        pH = (int) headerPanel.getPreferredSize().getHeight();
      }

      // Moves the top edge down by minHeightOfHeaderPanel and shrinks the height by the same
      // amount, keeping the bottom edge; headerPanel is used directly, so getHeaderPanel must have
      // run first.
      int x = target.getX();
      int y = target.getY() + minHeightOfHeaderPanel;
      int w = target.getWidth();
      int h = target.getHeight() - minHeightOfHeaderPanel;
      // hide header and cut the corners
      int ww = (int) headerPanel.getPreferredSize().getWidth();
      headerPanel.setPreferredSize(new Dimension(ww, minHeightOfHeaderPanel));
      target.setBounds(x, y, w, h);
    }
  }

  public void setMinW(int mw) {
    minW = mw;
  }

  public void setMinH(int mh) {
    minH = mh;
  }

  public void setMinHeightOfHeaderPanel(int h) {
    minHeightOfHeaderPanel = h;
  }

  public void setCloseIconScale(double t) {
    closeIconScale = t;
  }

  public void setHeaderBackground(Color headerBGcolor) {
    this.headerBgcolor = headerBGcolor;
  }

  /** Translate and set a standard title string, not an image.
	 */
  @Override
  public void setTitle(String t) {
    // Does not call the JDialog version, so no window title is set; the translated text becomes
    // the center label, and it appears only if set before the first getHeaderPanel call builds the
    // center panel.
    center = new JLabel(env.dict.get(t));
    center.setBackground(headerBgcolor);
  }

  public void setIconImage(String t) {
    left = new JLabel(t);
    left.setBackground(headerBgcolor);
  }

  @Override
  public void setIconImage(Image image) {
    // Uses an icon scale of 1.4.
    setIconImage(image, 1.4f);
  }

  public void setIconImage(Image image, float scale) {
    left = new JLabel(env.images.ScaledIcon(image, scale));
    left.setBackground(headerBgcolor);
  }

  public void setRightComponent(JComponent comp) {
    this.right = comp;
  }

  public void setCenterComponent(JComponent comp) {
    this.center = comp;
  }

  public void setLeftComponent(JComponent comp) {
    this.left = comp;
  }

  public void setRightPanel(JPanel panel) {
    rightPanel = panel;
  }

  public void setCenterPanel(JPanel panel) {
    centerPanel = panel;
  }

  public void setLeftPanel(JPanel panel) {
    leftPanel = panel;
  }

  /** Get the default component layout, parts may be empty.
		*/
  public JPanel getHeaderPanel() {
    return getHeaderPanel(true);
  }

  public JPanel getHeaderPanel(boolean closeTypeButton) {
    // A new header is made on each call, but each side panel is built only while still null and is
    // then kept, so later changes to the left, center or right components don't show in later
    // headers.
    headerPanel = new JPanel();
    headerPanel.setLayout(new BorderLayout());
    headerPanel.setBackground(headerBgcolor);

    if (rightPanel == null) {
      rightPanel = new JPanel(new GridBagLayout());
      rightPanel.setBackground(headerBgcolor);
      // Without a right component the close button takes the first grid cell; with one, the close
      // button goes in column 1 after it, with 4 pixels of space on its right.
      GridBagConstraints c = new GridBagConstraints();
      if (right != null) {
        rightPanel.add(right, c);
        c.gridx = 1;
      }

      c.insets = new Insets(0, 0, 0, 4);

      // With false, the right panel holds only the right component, if there is one.
      if (closeTypeButton) rightPanel.add(getCloseButton(), c);
    }
    headerPanel.add(rightPanel, BorderLayout.EAST);

    if (center != null & centerPanel == null) {
      centerPanel = new JPanel();
      centerPanel.setBackground(headerBgcolor);
      centerPanel.add(center);
    }
    // textfield, etc.
    if (centerPanel != null) headerPanel.add(centerPanel, BorderLayout.CENTER);

    if (left != null & leftPanel == null) {
      leftPanel = new JPanel();
      leftPanel.setBackground(headerBgcolor);
      leftPanel.add(left);
    }
    // icon
    if (leftPanel != null) headerPanel.add(leftPanel, BorderLayout.WEST);

    return headerPanel;
  }

  public JPanel getHeaderPanel(JComponent comp) {
    // comp becomes the right component, placed before the close button; this has an effect only
    // while rightPanel is still null.
    right = comp;
    return getHeaderPanel();
  }

  /**  Return for this object a close button only, for the upper right corner.
   */
  public MyButton getCloseButton() {
    if (closeButton == null) {
      // A negative scale picks 1.1 for fonts under 10 points and 1.4 otherwise; the icon size is
      // font size times scale, truncated, so a 12-point font gives 16 pixels.
      if (closeIconScale < 0) {
        if (font.getSize() < 10) {
          closeIconScale = 1.1f;
        } else {
          closeIconScale = 1.4f;
        }
      }

      // factor depends on dialog
      closeButton =
        new MyButton(env.images.ScaledIcon(env.images.close, (int) (font.getSize() * (closeIconScale))));
      closeButton.setRolloverIcon(
        env.images.ScaledIcon(env.images.closeRollover, (int) (font.getSize() * closeIconScale))
      );

      closeButton.setToolTipText(env.dict.get("close"));
      closeButton.addActionListener(new CloseButtonActionListener());
    }
    return closeButton;
  }

  // Control button panel setting action listeners
  class CloseButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Hides and then disposes the dialog.
      setVisible(false);
      dispose();
    }
  }

  // -------------------
  // Content

  public JPanel getContentPanel() {
    return getContentPanel(0);
  }

  public JPanel getContentPanel(int decorationType) {
    // A new panel is made on each call.
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());

    // Type 1 gives a raised bevel plus a 3-pixel matte in env.bordercolor on the left, bottom and
    // right but not the top. Types 2 to 4 give line borders 4, 2 and 1 pixels wide in the plot
    // options' border color, and any other type gives no border.
    if (decorationType == 1)
      contentPanel.setBorder(
        new CompoundBorder(
          new BevelBorder(BevelBorder.RAISED),
          new MatteBorder(0, 3, 3, 3, env.bordercolor)
        )
      );
    // stripe
    if (decorationType == 2)
      contentPanel.setBorder(new LineBorder(env.getTextilePlotOptions().bordercolor, 4));
    if (decorationType == 3)
      contentPanel.setBorder(new LineBorder(env.getTextilePlotOptions().bordercolor, 2));
    if (decorationType == 4)
      contentPanel.setBorder(new LineBorder(env.getTextilePlotOptions().bordercolor, 1));

    return contentPanel;
  }

  public void paint(Graphics g) {
    // Painting code can read vectorGraphics to tell Batik SVG or EPS output from screen painting;
    // afterwards this flag and bitmapGraphics are both reset to false, so the flags hold only
    // during this paint.
    env.getTextilePlotOptions().vectorGraphics = g instanceof SVGGraphics2D | g instanceof EPSDocumentGraphics2D;
    super.paint(g);
    TextilePlotOptions opts = env.getTextilePlotOptions();
    opts.vectorGraphics = opts.bitmapGraphics = false;
  }

  // -------------------------------------------------

  /** Hide header
 if this is not needed
*/
  void hideHeader() {
    // Delegates to the adapter, which collapses the header and shifts the dialog's top; a header
    // panel must already exist.
    mouseAdapter.hideHeader();
  }
}
