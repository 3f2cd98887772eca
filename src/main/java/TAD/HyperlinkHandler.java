package TAD;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens a clicked link of an HTML pane in the browser.
 */
class HyperlinkHandler implements HyperlinkListener {
  TRAD env;

  HyperlinkHandler(TRAD env) {
    this.env = env;
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
    // a relative link without a base has no URL, only its description
    if (e.getURL() != null) {
      new HtmlBrowser(env).show(e.getURL().toString());
    } else {
      new HtmlBrowser(env).show(e.getDescription());
    }
  }
}
