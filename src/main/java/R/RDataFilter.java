/*
 * Accepts directories, so the chooser can browse into them, and files ending in .RData or .rda.
 */
package R;

import TAD.TRAD;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter for R workspaces: directories and *.RData / *.rda files.
 */
class RDataFilter extends FileFilter {
  TRAD env;

  RDataFilter(TRAD env) {
    this.env = env;
  }

  public boolean accept(File f) {
    if (f.isDirectory()) return true;
    String name = f.getName();
    return name.endsWith(".RData") || name.endsWith(".rda");
  }

  public String getDescription() {
    return env.dict.get("R Working Space") + " (*.RData, *.rda)";
  }
}
