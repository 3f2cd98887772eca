package TAD;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

/**
 * File chooser view showing an icon for files by suffix, e.g. ".dad". Other files keep the
 * look and feel's icon.
 */
public class IconFileView extends FileView {
  Map<String, ImageIcon> icons = new LinkedHashMap<String, ImageIcon>();

  public IconFileView() {
  }

  public void add(String suffix, ImageIcon icon) {
    icons.put(suffix.toLowerCase(), icon);
  }

  @Override
  public Icon getIcon(File f) {
    if (f.isDirectory()) return null;
    String name = f.getName().toLowerCase();
    for (Map.Entry<String, ImageIcon> e : icons.entrySet()) {
      if (name.endsWith(e.getKey())) return e.getValue();
    }
    return null;
  }
}
