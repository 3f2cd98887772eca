package TAD;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import javax.swing.JOptionPane;

/**
 * Opens a page (a URL or a local file) in the browser named in the config item HtmlBrowser, or
 * in the system's default browser when none is named or the named one cannot be started.
 */
class HtmlBrowser {
  TRAD env;

  // the names offered by the config dialog and their commands
  static final String[][] commands = {
    {"Microsoft Edge", "msedge"},
    {"Internet Explorer", "iexplore"},
    {"Safari", "safari"},
    {"Opera", "opera"},
    {"FireFox", "firefox"},
    {"Google Chrome", "chrome"}
  };

  HtmlBrowser(TRAD env) {
    this.env = env;
  }

  public void show(String url) {
    if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
      url = new File(url).toURI().toString();
    }
    if (env.htmlBrowser != null && !env.htmlBrowser.equals("")) {
      try {
        new ProcessBuilder(command(env.htmlBrowser, url)).start();
        return;
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(env.frame, env.dict.get("Open error") + ": " + url,
          env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * macOS opens an application by its name; elsewhere the browser's command is run, through
   * "start" on Windows.
   */
  ArrayList<String> command(String browser, String url) {
    ArrayList<String> cmd = new ArrayList<String>();
    if (env.isMac()) {
      cmd.add("open");
      cmd.add("-a");
      cmd.add(browser);
      cmd.add(url);
      return cmd;
    }
    String exe = browser;
    for (int i = 0; i < commands.length; i++) {
      if (commands[i][0].equals(browser)) exe = commands[i][1];
    }
    if (env.isWindows()) {
      cmd.add("cmd");
      cmd.add("/c");
      cmd.add("start");
    } else if (exe.equals("chrome")) {
      exe = "google-chrome";
    }
    cmd.add(exe);
    cmd.add(url);
    return cmd;
  }
}
