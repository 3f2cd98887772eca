package TAD;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tools shared by most classes: token and quoted-cell parsing, small array helpers, and the
 * DandD document helpers (ids come from env.docEId, id lists are space-separated).
 */
public class Utility {
  private TRAD env;

  /**
   * Set by getDataBody: true when the body it returned does not lie inside the DataBody element.
   */
  private boolean outsideDataBody = false;

  /**
   * Change flags of the array forms of setLongAndShort, setUnit and setExplanation. EditDataVectors
   * clears them before each edit.
   */
  public boolean shortNameChange = false;
  public boolean longNameChange = false;
  public boolean unitChange = false;
  public boolean ufixChange = false;
  public boolean expChange = false;

  /** Time stamp attributes written by Stamp; LastUpdate orders the relations. */
  static final String LAST_UPDATE = "LastUpdate";
  static final String CREATED = "Created";

  /** The one message window, shared by every Utility instance. */
  private static JWindow messageWindow = null;

  public Utility(TRAD env) {
    this.env = env;
  }

  //------------------------------------------------------------------ comparators

  /** Text order. */
  public static final Comparator<String> comparator = new Comparator<String>() {
    public int compare(String a, String b) {
      return a.compareTo(b);
    }
  };

  /** Integer order; cells that are no integer (NA, "<NA>") sort after all numbers. */
  public static final Comparator<String> comparatorINT = new Comparator<String>() {
    public int compare(String a, String b) {
      Long x = toLong(a);
      Long y = toLong(b);
      if (x == null || y == null) return nullLast(x, y, a, b);
      return x.compareTo(y);
    }
  };

  /** Decimal order; cells that are no number sort after all numbers. */
  public static final Comparator<String> comparatorDBL = new Comparator<String>() {
    public int compare(String a, String b) {
      Double x = toDouble(a);
      Double y = toDouble(b);
      if (x == null || y == null) return nullLast(x, y, a, b);
      return x.compareTo(y);
    }
  };

  private static Long toLong(String s) {
    try {
      return Long.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static Double toDouble(String s) {
    try {
      return Double.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static int nullLast(Object x, Object y, String a, String b) {
    if (x == null && y == null) return a.compareTo(b);
    return x == null ? 1 : -1;
  }

  //------------------------------------------------------------------ strings and arrays

  /** Whitespace tokens; "" (or only spaces) gives an empty array. */
  public static String[] split(String s) {
    String t = s.trim();
    if (t.equals("")) return new String[0];
    return t.split("\\s+");
  }

  /** String.trim; null stays null. */
  public String trim(String s) {
    if (s == null) return null;
    return s.trim();
  }

  /** Like trim, but also strips no-break and full-width spaces (spreadsheet cells). */
  public String Trim(String s) {
    if (s == null) return null;
    int b = 0;
    int e = s.length();
    while (b < e && isSpace(s.charAt(b))) b++;
    while (e > b && isSpace(s.charAt(e - 1))) e--;
    return s.substring(b, e);
  }

  private static boolean isSpace(char c) {
    return c <= ' ' || c == '\u00A0' || c == '\u3000' || Character.isWhitespace(c);
  }

  /** The strings joined by single spaces. */
  public String paste(String[] s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length; i++) {
      if (i > 0) sb.append(" ");
      sb.append(s[i]);
    }
    return sb.toString();
  }

  public boolean match(String s, String[] list) {
    return matchIndex(s, list) > -1;
  }

  /** Only the first n entries are searched. */
  public boolean match(String s, String[] list, int n) {
    return matchIndex(s, list, n, false) > -1;
  }

  /** For each entry of a, its index in b, or -1. */
  public int[] match(String[] a, String[] b) {
    int[] r = new int[a.length];
    for (int i = 0; i < a.length; i++) r[i] = matchIndex(a[i], b);
    return r;
  }

  public int match(double v, double[] list) {
    for (int i = 0; i < list.length; i++) {
      if (list[i] == v) return i;
    }
    return -1;
  }

  /** Index of the first entry equal to s, or -1. */
  public static int matchIndex(String s, String[] list) {
    return matchIndex(s, list, list.length, false);
  }

  public static int matchIndex(String s, String[] list, int n, boolean ignoreCase) {
    for (int i = 0; i < n && i < list.length; i++) {
      if (ignoreCase ? s.equalsIgnoreCase(list[i]) : Objects.equals(s, list[i])) return i;
    }
    return -1;
  }

  public boolean any(boolean[] b) {
    for (int i = 0; i < b.length; i++) {
      if (b[i]) return true;
    }
    return false;
  }

  /** True when some index is set in both. */
  public boolean isIntersect(boolean[] a, boolean[] b) {
    for (int i = 0; i < a.length && i < b.length; i++) {
      if (a[i] && b[i]) return true;
    }
    return false;
  }

  /** Number of true entries. */
  public int sum(boolean[] b) {
    int n = 0;
    for (int i = 0; i < b.length; i++) {
      if (b[i]) n++;
    }
    return n;
  }

  public static double sum(double[] d) {
    double s = 0;
    for (int i = 0; i < d.length; i++) s += d[i];
    return s;
  }

  /** NaN entries are skipped. */
  public static double max(double[] d) {
    double m = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < d.length; i++) {
      if (d[i] > m) m = d[i];
    }
    return m;
  }

  public static double min(double[] d) {
    double m = Double.POSITIVE_INFINITY;
    for (int i = 0; i < d.length; i++) {
      if (d[i] < m) m = d[i];
    }
    return m;
  }

  /** Index of the first largest entry. */
  public int maxIndex(double[] d) {
    int k = 0;
    for (int i = 1; i < d.length; i++) {
      if (d[i] > d[k]) k = i;
    }
    return k;
  }

  /**
   * Sorts a ascending in place and applies the same moves to b. Equal values keep their order.
   */
  public void bsort2(double[] a, int[] b) {
    for (int i = 0; i < a.length - 1; i++) {
      for (int j = 0; j < a.length - 1 - i; j++) {
        if (a[j] > a[j + 1]) {
          double t = a[j];
          a[j] = a[j + 1];
          a[j + 1] = t;
          int u = b[j];
          b[j] = b[j + 1];
          b[j + 1] = u;
        }
      }
    }
  }

  public static boolean isUnique(int[] a) {
    Set<Integer> s = new HashSet<Integer>();
    for (int i = 0; i < a.length; i++) {
      if (!s.add(a[i])) return false;
    }
    return true;
  }

  /** True when every value of a occurs in b. */
  public static boolean andMatch(int[] a, int[] b) {
    for (int i = 0; i < a.length; i++) {
      boolean found = false;
      for (int j = 0; j < b.length; j++) {
        if (a[i] == b[j]) {
          found = true;
          break;
        }
      }
      if (!found) return false;
    }
    return true;
  }

  /** Same length and equal entries. */
  public boolean compare(String[] a, String[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isDecimal(char c) {
    return c >= '0' && c <= '9';
  }

  /** True when some field holds only blanks. */
  public boolean isBlank(JTextField[] f) {
    for (int i = 0; i < f.length; i++) {
      if (f[i] != null && f[i].getText().trim().equals("")) return true;
    }
    return false;
  }

  /** One line, cut to n characters plus "..." when longer. */
  public String elipsis(String s, int n) {
    if (s == null) return "";
    String t = s.replaceAll("\\s*\\n\\s*", " ").trim();
    if (t.length() <= n) return t;
    return t.substring(0, n) + "...";
  }

  /** Repeated names get ".1", ".2", ... in order of appearance; the first one is kept. */
  public String[] makeUniqueNames(String[] names) {
    String[] r = new String[names.length];
    Set<String> used = new HashSet<String>(Arrays.asList(names));
    Set<String> seen = new HashSet<String>();
    HashMap<String, Integer> count = new HashMap<String, Integer>();
    for (int i = 0; i < names.length; i++) {
      String n = names[i];
      if (seen.add(n)) {
        r[i] = n;
        continue;
      }
      int k = count.containsKey(n) ? count.get(n) : 0;
      String c;
      do {
        k++;
        c = n + "." + k;
      } while (used.contains(c));
      count.put(n, k);
      used.add(c);
      r[i] = c;
    }
    return r;
  }

  /**
   * name+suffix, or name+suffix+k with the first k from n that no entry of names has.
   */
  public String makeUniqueRelationName(String name, String[] names, String suffix, int n) {
    String c = n > 0 ? name + suffix + n : name + suffix;
    while (matchIndex(c, names) > -1) {
      n++;
      c = name + suffix + n;
    }
    return c;
  }

  /** The levels of a relation short name: "iris.d1.v2" gives iris, d1, v2. */
  public List<String> splitShortName(String shortName) {
    return new ArrayList<String>(Arrays.asList(shortName.split("\\.")));
  }

  /**
   * The cells of a string like "a" "b","c": text between double quotes, with \" standing for a
   * quote inside a cell. Anything between cells is ignored. No cell gives an empty array.
   */
  public String[] getDoubleQuotedCell(String s) {
    if (s == null) return null;
    return DoubleQuotedCellArrayList(s).toArray(new String[0]);
  }

  public ArrayList<String> DoubleQuotedCellArrayList(String s) {
    ArrayList<String> cells = new ArrayList<String>();
    StringBuilder sb = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (sb == null) {
        if (c == '"') sb = new StringBuilder();
      } else if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '"') {
        sb.append('"');
        i++;
      } else if (c == '"') {
        cells.add(sb.toString());
        sb = null;
      } else {
        sb.append(c);
      }
    }
    return cells;
  }

  /** Numeric character references (&amp;#65; &amp;#x41;) become the characters. */
  public String convertNumToChar(String s) {
    if (s == null) return null;
    Matcher m = Pattern.compile("&#([xX]?)([0-9a-fA-F]+);").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      int cp;
      try {
        cp = Integer.parseInt(m.group(2), m.group(1).equals("") ? 10 : 16);
      } catch (NumberFormatException e) {
        m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
        continue;
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Text kept escaped in the document (&amp;lt; &amp;amp; ... and numeric references) made plain. */
  public String AccomodateBackWithXML(String s) {
    if (s == null) return null;
    String t = convertNumToChar(s);
    t = t.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
    return t.replace("&amp;", "&");
  }

  /** R shows characters its locale lacks as &lt;U+3042&gt;; these become the characters. */
  public String utfString2(String s) {
    if (s == null) return null;
    Matcher m = Pattern.compile("<U\\+([0-9A-Fa-f]{4,6})>").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      int cp = Integer.parseInt(m.group(1), 16);
      m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Lower-case text after the last dot of the file name, or "". */
  public String getExtension(File f) {
    return getExtension(f.getName());
  }

  public String getExtension(String path) {
    String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    int i = name.lastIndexOf('.');
    if (i < 0) return "";
    return name.substring(i + 1).toLowerCase();
  }

  /** A java.awt.Color constant by name ("red", "darkGray", ...) or a "#rrggbb" value. */
  public Color getColor(String name) {
    try {
      return (Color) Color.class.getField(name).get(null);
    } catch (Exception e) {
      return Color.decode(name);
    }
  }

  public Dimension expandDim(Dimension d, double expand) {
    return new Dimension((int) (d.width * expand), (int) (d.height * expand));
  }

  //------------------------------------------------------------------ environment

  /** Scroll bars as wide as the font is high, plus a little. */
  public void setScrollBarWidth(int fontSize) {
    UIManager.put("ScrollBar.width", (int) (fontSize * 1.4));
  }

  public void beep() {
    Toolkit.getDefaultToolkit().beep();
  }

  /** A small window with msg over the middle of the main frame, until MessageOff. */
  public void Message(final String msg) {
    onEdt(new Runnable() {
      public void run() {
        if (messageWindow == null) {
          messageWindow = new JWindow(env.frame);
          JLabel label = new JLabel();
          label.setOpaque(true);
          label.setBackground(env.bgcolor);
          label.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.gray),
            BorderFactory.createEmptyBorder(8, 16, 8, 16)));
          messageWindow.add(label);
        }
        JLabel label = (JLabel) messageWindow.getContentPane().getComponent(0);
        label.setFont(env.menuFont);
        label.setText(msg);
        messageWindow.pack();
        messageWindow.setLocationRelativeTo(env.frame);
        messageWindow.setVisible(true);
      }
    });
  }

  public void MessageOff() {
    onEdt(new Runnable() {
      public void run() {
        if (messageWindow != null) messageWindow.setVisible(false);
      }
    });
  }

  private void onEdt(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeLater(r);
  }

  /** Memory in use, as the progress bar's tool tip (and on the console when debugging). */
  public void ShowMemory() {
    Runtime rt = Runtime.getRuntime();
    long mb = 1024 * 1024;
    long total = rt.totalMemory() / mb;
    long used = total - rt.freeMemory() / mb;
    String s = env.dict.get("Memory") + ": " + used + "/" + total + " MB (max " + rt.maxMemory() / mb + " MB)";
    if (env.progressBar != null) env.progressBar.setToolTipText(s);
    if (env.debug > 0) System.out.println(s);
  }

  /**
   * The character set of a local file or http(s) URL: a BOM, else UTF-8 when the bytes are valid
   * UTF-8, else EUC-JP, else windows-31j for a Japanese user, else windows-1252. null when the
   * source cannot be read.
   */
  public static String charDetector(TRAD env, String fileName) {
    byte[] b;
    try {
      InputStream in = fileName.startsWith("http") ? new URL(fileName).openStream()
        : new FileInputStream(fileName);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0 && out.size() < (1 << 20)) out.write(buf, 0, n);
      in.close();
      b = out.toByteArray();
    } catch (IOException e) {
      e.printStackTrace(System.err);
      return null;
    }
    if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
      return "UTF-8";
    if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) return "UTF-16BE";
    if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) return "UTF-16LE";
    // A read cut at 1 MB may end inside a character, so the last 3 bytes are not tested.
    int len = b.length >= (1 << 20) ? b.length - 3 : b.length;
    if (decodes(b, len, "UTF-8")) return "UTF-8";
    if (decodes(b, len, "EUC-JP")) return "EUC-JP";
    if ("Japanese".equals(env.langs.DefaultLanguage) && decodes(b, len, "windows-31j")) return "windows-31j";
    return "windows-1252";
  }

  private static boolean decodes(byte[] b, int len, String cs) {
    try {
      Charset.forName(cs).newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(b, 0, len));
      return true;
    } catch (CharacterCodingException e) {
      return false;
    }
  }

  /** Copies one file, replacing the target. */
  public void copyFile(File from, File to) throws IOException {
    if (to.getParentFile() != null) to.getParentFile().mkdirs();
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Copies the folder tree from into to (the shipped DandDlibrary into the user's). */
  public void copyTransfer(String from, String to) throws IOException {
    final Path src = Paths.get(from);
    final Path dst = Paths.get(to);
    Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) throws IOException {
        Files.createDirectories(dst.resolve(src.relativize(dir).toString()));
        return FileVisitResult.CONTINUE;
      }

      public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
        Files.copy(file, dst.resolve(src.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  //------------------------------------------------------------------ XML files

  /** Parses a file (or http URL) without loading any DTD; null on failure. */
  public Document readDocument(String path) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder b = f.newDocumentBuilder();
      if (path.startsWith("http")) return b.parse(path);
      return b.parse(new File(path));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return null;
    }
  }

  /** A DandD instance; it names the DTD (env.DTD) when TRADhome/DTD has it. */
  public String writeDocument(Document doc, String path) {
    return writeDocument(doc, path, true);
  }

  /**
   * Writes doc indented, in UTF-8. Returns "" or the error text. The document itself is not
   * changed: the whitespace between elements is dropped from a copy before indenting.
   */
  public String writeDocument(Document doc, String path, boolean doctype) {
    try {
      Document copy = (Document) doc.cloneNode(true);
      dropIndentation(copy.getDocumentElement());
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      if (doctype && new File(env.getTRADhome() + File.separator + "DTD" + File.separator + env.DTD).exists()) {
        t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, env.DTD);
      }
      t.transform(new DOMSource(copy), new StreamResult(new File(path)));
      return "";
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return e.toString();
    }
  }

  /** Removes whitespace-only text that sits between child elements. */
  private void dropIndentation(Element e) {
    NodeList l = e.getChildNodes();
    boolean hasElement = false;
    for (int i = 0; i < l.getLength(); i++) {
      if (l.item(i).getNodeType() == Node.ELEMENT_NODE) hasElement = true;
    }
    for (int i = l.getLength() - 1; i >= 0; i--) {
      Node n = l.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) dropIndentation((Element) n);
      else if (hasElement && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().equals("")) {
        e.removeChild(n);
      }
    }
  }

  //------------------------------------------------------------------ DandD elements

  private Element appendix(Document doc) {
    return (Element) doc.getElementsByTagName("Appendix").item(0);
  }

  /**
   * The tokens of a DataVector's body. A vector with RefId has no body of its own; the body of the
   * referenced vector is used, following RefId chains. isOutsideDataBody() tells afterwards
   * whether that body lies outside the DataBody element.
   */
  public String[] getDataBody(Element e) {
    if (e == null) return null;
    Element b = bodyElement(e);
    outsideDataBody = !inside(b, "DataBody");
    return split(textOf(b));
  }

  public String[] getDataBody(String id) {
    return getDataBody(env.docEId.getElement(id));
  }

  public boolean isOutsideDataBody() {
    return outsideDataBody;
  }

  /** The element that holds the body: e, or the end of its RefId chain. */
  private Element bodyElement(Element e) {
    Set<Element> seen = new HashSet<Element>();
    while (seen.add(e)) {
      String ref = e.getAttribute("RefId").trim();
      if (ref.equals("")) break;
      Element r = env.docEId.getElement(split(ref)[0]);
      if (r == null) break;
      e = r;
    }
    return e;
  }

  private boolean inside(Node n, String tag) {
    for (Node p = n.getParentNode(); p != null; p = p.getParentNode()) {
      if (p.getNodeType() == Node.ELEMENT_NODE && ((Element) p).getTagName().equals(tag)) return true;
    }
    return false;
  }

  /** All text directly inside e. */
  private String textOf(Element e) {
    StringBuilder sb = new StringBuilder();
    NodeList l = e.getChildNodes();
    for (int i = 0; i < l.getLength(); i++) {
      Node n = l.item(i);
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        sb.append(n.getNodeValue()).append(' ');
      }
    }
    return sb.toString();
  }

  /** The first child's text, trimmed; "" without children, null for null. */
  public String getValue(Element e) {
    if (e == null) return null;
    Node n = e.getFirstChild();
    if (n == null || n.getNodeValue() == null) return "";
    return n.getNodeValue().trim();
  }

  /** Replaces the text of e, or adds it. */
  public void setValue(Element e, String text, Document doc) {
    Node n = e.getFirstChild();
    if (n != null && n.getNodeType() == Node.TEXT_NODE) n.setNodeValue(text);
    else e.insertBefore(doc.createTextNode(text), n);
  }

  /** Where a unit goes: "prefix", "postfix" (also when unstated) or "neglect". */
  public String getFix(Element unit) {
    String f = unit.getAttribute("Fix");
    return f.equals("") ? "postfix" : f;
  }

  /**
   * The Code attribute, or that of the RefId chain. Absent gives the literal "" (DataVector compares
   * it by identity).
   */
  public String getCodeAttribute(Element e) {
    Set<Element> seen = new HashSet<Element>();
    while (e != null && seen.add(e)) {
      String c = e.getAttribute("Code").trim();
      if (!c.equals("")) return c;
      String ref = e.getAttribute("RefId").trim();
      if (ref.equals("")) break;
      e = env.docEId.getElement(split(ref)[0]);
    }
    return "";
  }

  /** The Code id for language lang (the first one when there are fewer), or null. */
  public String getCid(Element dv, int lang) {
    String[] ids = split(getCodeAttribute(dv));
    if (ids.length == 0) return null;
    return lang < ids.length ? ids[lang] : ids[0];
  }

  /** The level labels of a vector in the current language. */
  public String[] getCode(String id) {
    return env.docEId.getCode(id, env.getLanguageNumber());
  }

  /** null, no cells, or only empty cells (createCode writes "" "!" for an empty code). */
  public boolean isEmptyCode(String[] code) {
    if (code == null) return true;
    for (int i = 0; i < code.length; i++) {
      String c = code[i].startsWith("!") ? code[i].substring(1) : code[i];
      if (!c.trim().equals("")) return false;
    }
    return true;
  }

  /** Number of levels of a Mark or Logical vector, 0 for numeric ones. */
  public int Nlevels(Element dv) {
    String[] code = env.docEId.getCode(dv.getAttribute("Id"), 0);
    return code == null ? 0 : code.length;
  }

  /** A Mark whose first Code has an Order attribute. */
  public boolean isOrdered(Element dv, TRAD env) {
    String cid = getCid(dv, 0);
    if (cid == null) return false;
    Element c = env.docEId.getElement(cid);
    return c != null && !c.getAttribute("Order").equals("");
  }

  /** The tokens of an Index element (or the body of a vector) as a set of strings. */
  public Set<String> IndexSet(Element e) {
    return new HashSet<String>(Arrays.asList(getDataBody(e)));
  }

  private Element newAppendixElement(String tag, String id, String text, Document doc) {
    Element e = doc.createElement(tag);
    e.setAttribute("Id", id);
    e.appendChild(doc.createTextNode(text));
    appendix(doc).appendChild(e);
    env.docEId.setNewIdElement(id, e);
    return e;
  }

  /** An Appendix element tag with Id id and the text; returns id. */
  public String addTextNode(Document doc, String tag, String text, String id) {
    newAppendixElement(tag, id, text, doc);
    return id;
  }

  public String addTextNode(Document doc, String tag, String text, String id, String[] attrNames, String[] attrValues) {
    Element e = newAppendixElement(tag, id, text, doc);
    for (int i = 0; i < attrNames.length; i++) e.setAttribute(attrNames[i], attrValues[i]);
    return id;
  }

  public String createNameElement(String text, String id, Document doc) {
    return addTextNode(doc, "Name", text, id);
  }

  public String createCodeElement(String code, String id, Document doc) {
    return createCodeElement(code, id, doc, "");
  }

  /** order "" writes no Order attribute. */
  public String createCodeElement(String code, String id, Document doc, String order) {
    Element e = newAppendixElement("Code", id, code, doc);
    if (order != null && !order.equals("")) e.setAttribute("Order", order);
    return id;
  }

  public String createUnitElement(String unit, String id, String fix, Document doc) {
    Element e = newAppendixElement("Unit", id, unit, doc);
    e.setAttribute("Fix", fix);
    return id;
  }

  /** One Name element per entry, ids from base; returns the id list. */
  public String makeNamesAttr(String base, String[] names, Document doc) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < names.length; i++) {
      sb.append(" ").append(createNameElement(names[i], env.docEId.getNewId(base + ".name"), doc));
    }
    return sb.toString().trim();
  }

  /** The id list with entry langNo replaced by newId (appended when the list is shorter). */
  public String replaceId(String ids, String newId, int langNo) {
    String[] s = split(ids);
    if (langNo < s.length) {
      s[langNo] = newId;
      return paste(s);
    }
    return (ids.trim() + " " + newId).trim();
  }

  /**
   * A copy of the DataVector old under a new id made from idBase, registered but not appended. The
   * copy has no RefId: attributes it lacked are taken from the referenced vectors. deep also copies
   * the body.
   */
  public Element createNewDv(Element old, String idBase, boolean deep, TRAD env) {
    Element dv = (Element) old.cloneNode(false);
    Element r = old;
    Set<Element> seen = new HashSet<Element>();
    while (seen.add(r) && !r.getAttribute("RefId").trim().equals("")) {
      r = env.docEId.getElement(split(r.getAttribute("RefId"))[0]);
      if (r == null) break;
      for (int i = 0; i < r.getAttributes().getLength(); i++) {
        String name = r.getAttributes().item(i).getNodeName();
        if (!dv.hasAttribute(name)) dv.setAttribute(name, r.getAttribute(name));
      }
    }
    dv.removeAttribute("RefId");
    String id = env.docEId.getNewId(idBase);
    dv.setAttribute("Id", id);
    env.docEId.setNewIdElement(id, dv);
    if (deep) dv.appendChild(old.getOwnerDocument().createTextNode(" " + paste(getDataBody(old))));
    return dv;
  }

  /**
   * A new vector referring to id (RefId) with its attributes and no body, appended to DataBody. It
   * gets copies of the Code elements, so that changing its type or order leaves the original as
   * it is.
   */
  public Element createRefDv(String id, Document doc, TRAD env) {
    Element old = env.docEId.getElement(id);
    Element dv = (Element) old.cloneNode(false);
    String newId = env.docEId.getNewId(id);
    dv.setAttribute("Id", newId);
    dv.setAttribute("RefId", id);
    env.docEId.setNewIdElement(newId, dv);
    String[] codes = split(old.getAttribute("Code"));
    for (int i = 0; i < codes.length; i++) {
      Element c = (Element) env.docEId.getElement(codes[i]).cloneNode(true);
      codes[i] = env.docEId.getNewId(newId + ".code");
      c.setAttribute("Id", codes[i]);
      appendix(doc).appendChild(c);
      env.docEId.setNewIdElement(codes[i], c);
    }
    if (codes.length > 0) dv.setAttribute("Code", paste(codes));
    ((Element) doc.getElementsByTagName("DataBody").item(0)).appendChild(dv);
    return dv;
  }

  //------------------------------------------------------------------ time stamps

  public void Stamp(Element e) {
    Stamp(e, false, System.currentTimeMillis());
  }

  public void Stamp(Element e, boolean isNew) {
    Stamp(e, isNew, System.currentTimeMillis());
  }

  /**
   * Writes time (ms) as the element's last update, and for a new element also as its creation.
   */
  public void Stamp(Element e, boolean isNew, long time) {
    e.setAttribute(LAST_UPDATE, String.valueOf(time));
    if (isNew) e.setAttribute(CREATED, String.valueOf(time));
  }

  /** The last update written by Stamp, or null for an element never stamped. */
  public Date getLastDate(Element e) {
    String s = e.getAttribute(LAST_UPDATE).trim();
    if (s.equals("")) return null;
    try {
      return new Date(Long.parseLong(s));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  //------------------------------------------------------------------ relations

  /**
   * A copy of the Relation element rel with a new id, the given ShortName and LongName ids;
   * registered, not appended.
   */
  public Element cloneRelation(Element rel, String shortName, String longNameIds) {
    Element c = (Element) rel.cloneNode(true);
    String id = env.docEId.getNewId(rel.getAttribute("Id"));
    c.setAttribute("Id", id);
    c.setAttribute("ShortName", shortName);
    c.setAttribute("LongName", longNameIds);
    env.docEId.setNewIdElement(id, c);
    return c;
  }

  public String getNewRelationShortName(Relation rel, String op) {
    return getNewRelationShortName(rel, op, 1);
  }

  /**
   * rel's short name plus "." op k, k from n up to the first name no relation of the document has:
   * "iris" with "d" gives "iris.d1", then "iris.d2".
   */
  public String getNewRelationShortName(Relation rel, String op, int n) {
    Set<String> names = new HashSet<String>();
    NodeList l = env.doc.getElementsByTagName("Relation");
    for (int i = 0; i < l.getLength(); i++) names.add(((Element) l.item(i)).getAttribute("ShortName"));
    String base = rel.getShortName() + "." + op;
    while (names.contains(base + n)) n++;
    return base + n;
  }

  /** Asks for the long name of a new data table; null on cancel. */
  public String getNewRelationLongName(String text) {
    String current = env.rel != null ? env.rel.getTitle() + " " : "";
    return askLongName(current + text, env.dict.get("New data table"),
      env.dict.get("Longname of new data table"));
  }

  public String getNewRelationLongNameAttr(Relation rel, String text) {
    return getNewRelationLongNameAttr(rel, text, env.dict.get("New data table"),
      env.dict.get("Longname of new data table"));
  }

  /**
   * Asks for the long name of the table op (e.g. "p1") derived from rel, proposing title in every
   * language. Returns the new Name ids, or null on cancel.
   */
  public String getNewRelationLongNameAttr(Relation rel, String op, String title) {
    String[] names = new String[rel.getTitles().length];
    Arrays.fill(names, title);
    return longNameAttr(rel, names, env.dict.get("New data table") + ": " + rel.getShortName() + "." + op,
      env.dict.get("Longname of new data table"));
  }

  /**
   * Asks (dialog title, label) for the long name of a table derived from rel, proposing rel's long
   * name followed by text; the other languages get their own long name with text. Returns the new
   * Name ids, or null on cancel.
   */
  public String getNewRelationLongNameAttr(Relation rel, String text, String title, String label) {
    String[] names = rel.getTitles().clone();
    for (int i = 0; i < names.length; i++) names[i] = names[i] + " " + text;
    return longNameAttr(rel, names, title, label);
  }

  /** The answer replaces the proposal of the current language. */
  private String longNameAttr(Relation rel, String[] names, String title, String label) {
    int langNo = env.getLanguageNumber();
    if (langNo >= names.length) langNo = 0;
    String answer = askLongName(names[langNo], title, label);
    if (answer == null) return null;
    names[langNo] = answer;
    return makeLongNames(rel, names);
  }

  private String askLongName(String proposal, String title, String label) {
    Object o = JOptionPane.showInputDialog(env.frame, label, title, JOptionPane.QUESTION_MESSAGE,
      null, null, proposal);
    if (o == null) return null;
    String s = o.toString().trim();
    return s.equals("") ? proposal : s;
  }

  private String makeLongNames(Relation rel, String[] names) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < names.length; i++) {
      sb.append(" ").append(createNameElement(names[i], env.docEId.getNewId(rel.getId() + ".ln"), env.doc));
    }
    return sb.toString().trim();
  }

  /** The Lag element's id ("@L" in the relation's With), or null. */
  public String getTimeLagId(Relation rel) {
    String[] with = split(rel.getAttribute("With"));
    String[] select = split(rel.getAttribute("Select"));
    for (int i = 0; i < with.length && i < select.length; i++) {
      if (with[i].equals("@L")) return select[i];
    }
    return null;
  }

  /** Drops the With/Select pairs of the vector dvId from the relation. */
  public void cleanSelectWith(Element rel, String dvId) {
    String[] with = split(rel.getAttribute("With"));
    String[] select = split(rel.getAttribute("Select"));
    StringBuilder w = new StringBuilder();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < with.length; i++) {
      if (with[i].equals(dvId)) continue;
      w.append(" ").append(with[i]);
      if (i < select.length) s.append(" ").append(select[i]);
    }
    setWithSelect(rel, w.toString().trim(), s.toString().trim());
  }

  private void setWithSelect(Element rel, String with, String select) {
    if (with.equals("")) {
      rel.removeAttribute("With");
      rel.removeAttribute("Select");
    } else {
      rel.setAttribute("With", with);
      rel.setAttribute("Select", select);
    }
  }

  public Element SelectWith(HashMap selWith, String[] with, String[] select, String FC) {
    return SelectWith(selWith, with, select, FC, null, null);
  }

  /**
   * A new data table from the current one whose record filter is changed by selWith (With key to
   * Select id; null drops the key). selLongStrs ("long name:level" of vectors kept at one level)
   * go into the proposed long name. Its short name ends in "." FC n. Returns the appended and
   * stamped Relation, or null when the long name is cancelled.
   */
  public Element SelectWith(HashMap selWith, String[] with, String[] select, String FC,
                            String[] selStrs, String[] selLongStrs) {
    String text = env.dict.get("Selected Records");
    if (selLongStrs != null && selLongStrs.length > 0) text = String.join(",", selLongStrs);
    String longName = getNewRelationLongNameAttr(env.rel, "(" + text + ")");
    if (longName == null) return null;
    Element rel = cloneRelation(env.getCurrentRelationElement(), getNewRelationShortName(env.rel, FC), longName);
    changeSelectWith(rel, selWith, with, select);
    env.getDandDInstance().Data.appendChild(rel);
    Stamp(rel);
    env.relationChange = true;
    return rel;
  }

  /**
   * As above when newRelation; otherwise the current relation's With/Select are changed in place
   * (a time lag belongs to the table itself) and it is returned.
   */
  public Element SelectWith(HashMap selWith, String[] with, String[] select, String FC, boolean newRelation) {
    if (newRelation) return SelectWith(selWith, with, select, FC);
    Element rel = env.getCurrentRelationElement();
    changeSelectWith(rel, selWith, with, select);
    Stamp(rel);
    return rel;
  }

  private void changeSelectWith(Element rel, HashMap selWith, String[] with, String[] select) {
    StringBuilder w = new StringBuilder();
    StringBuilder s = new StringBuilder();
    Set<Object> done = new HashSet<Object>();
    for (int i = 0; i < with.length; i++) {
      String sel = i < select.length ? select[i] : "";
      if (selWith.containsKey(with[i])) {
        done.add(with[i]);
        sel = (String) selWith.get(with[i]);
        if (sel == null) continue;
      }
      w.append(" ").append(with[i]);
      s.append(" ").append(sel);
    }
    for (Object k : selWith.keySet()) {
      if (done.contains(k) || selWith.get(k) == null) continue;
      w.append(" ").append(k);
      s.append(" ").append(selWith.get(k));
    }
    setWithSelect(rel, w.toString().trim(), s.toString().trim());
  }

  /** The current relation's explanations, one per language, or null when it has none. */
  public String[] getDataTableExplanations() {
    Element rel = env.getCurrentRelationElement();
    if (rel == null) return null;
    String[] ids = split(rel.getAttribute("Explanation"));
    if (ids.length == 0) return null;
    String[] r = new String[ids.length];
    for (int i = 0; i < ids.length; i++) r[i] = AccomodateBackWithXML(getValue(env.docEId.getElement(ids[i])));
    return r;
  }

  //------------------------------------------------------------------ editing vectors

  /**
   * Keeps the vectors being edited: with asNew a vector is first replaced by a reference copy
   * (createRefDv), so that other tables sharing it keep their names; the copy's id goes to newIds
   * and, when rel is given, into its Columns, Aux and IDvec.
   */
  private Element target(Document doc, String[] ids, int i, boolean asNew, Element rel, String[] newIds) {
    if (!asNew) return env.docEId.getElement(ids[i]);
    if (newIds[i].equals(ids[i])) {
      Element r = createRefDv(ids[i], doc, env);
      newIds[i] = r.getAttribute("Id");
      if (rel != null) {
        String[] attrs = {"Columns", "Aux", "IDvec"};
        for (int a = 0; a < attrs.length; a++) {
          String[] s = split(rel.getAttribute(attrs[a]));
          for (int k = 0; k < s.length; k++) if (s[k].equals(ids[i])) s[k] = newIds[i];
          if (s.length > 0) rel.setAttribute(attrs[a], paste(s));
        }
      }
    }
    return env.docEId.getElement(newIds[i]);
  }

  /**
   * Sets the text of entry langNo of an id list attribute: the element is changed in place, or,
   * with fresh, a new one (kind, base) takes its place in the list. Returns true on a change.
   */
  private boolean setListText(Document doc, Element e, String attr, String tag, String base,
                              String text, int langNo, boolean fresh) {
    String[] ids = split(e.getAttribute(attr));
    if (langNo < ids.length) {
      Element t = env.docEId.getElement(ids[langNo]);
      if (t != null && AccomodateBackWithXML(getValue(t)).equals(text)) return false;
      if (t != null && !fresh) {
        setValue(t, text, doc);
        return true;
      }
    }
    String id = addTextNode(doc, tag, text, env.docEId.getNewId(base));
    if (ids.length == 0) {
      // one id for each language; the others start empty
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < env.langs.numberOfLanguages; i++) {
        sb.append(" ").append(i == langNo ? id : addTextNode(doc, tag, "", env.docEId.getNewId(base)));
      }
      e.setAttribute(attr, sb.toString().trim());
    } else {
      e.setAttribute(attr, replaceId(e.getAttribute(attr), id, langNo));
    }
    return true;
  }

  /**
   * Writes the edited short names and the long names of language langNo, setting shortNameChange
   * and longNameChange. Returns the replacement ids (asNew) or null.
   */
  public String[] setLongAndShort(Document doc, String[] ids, JTextField[] longText, JTextField[] shortText,
                                  int langNo, boolean asNew, Element rel) {
    String[] newIds = ids.clone();
    for (int i = 0; i < ids.length; i++) {
      Element e = env.docEId.getElement(ids[i]);
      String sn = shortText[i].getText().trim();
      String ln = longText[i].getText().trim();
      boolean snc = !sn.equals(e.getAttribute("ShortName"));
      String[] lnIds = split(e.getAttribute("LongName"));
      boolean lnc = langNo >= lnIds.length || !ln.equals(getValue(env.docEId.getElement(lnIds[langNo])));
      if (!snc && !lnc) continue;
      e = target(doc, ids, i, asNew, rel, newIds);
      if (snc) {
        e.setAttribute("ShortName", sn);
        shortNameChange = true;
      }
      if (lnc && setListText(doc, e, "LongName", "Name", newIds[i] + ".ln", ln, langNo, asNew)) {
        longNameChange = true;
      }
    }
    return asNew ? newIds : null;
  }

  /**
   * Writes units (dictionary keys) and their sides for language langNo where ok[i], setting
   * unitChange and ufixChange. A vector without units gets one Unit per language.
   */
  public String[] setUnit(Document doc, String[] ids, String[] units, String[] fixes, boolean[] ok,
                          int langNo, boolean asNew, Element rel) {
    String[] newIds = ids.clone();
    for (int i = 0; i < ids.length; i++) {
      if (!ok[i] || units[i] == null) continue;
      Element e = env.docEId.getElement(ids[i]);
      String[] uIds = split(e.getAttribute("Unit"));
      if (uIds.length == 0) {
        if (units[i].equals("")) continue;
        e = target(doc, ids, i, asNew, rel, newIds);
        String[] u = new String[env.langs.numberOfLanguages];
        String[] f = new String[u.length];
        Arrays.fill(u, units[i]);
        Arrays.fill(f, fixes[i]);
        setUnit(doc, e, u, f);
        unitChange = true;
        continue;
      }
      Element u = env.docEId.getElement(uIds[langNo < uIds.length ? langNo : 0]);
      boolean uc = !units[i].equals(getValue(u));
      boolean fc = !fixes[i].equals(getFix(u));
      if (!uc && !fc) continue;
      e = target(doc, ids, i, asNew, rel, newIds);
      if (asNew) {
        String id = createUnitElement(units[i], env.docEId.getNewId(newIds[i] + ".unit"), fixes[i], doc);
        e.setAttribute("Unit", replaceId(e.getAttribute("Unit"), id, langNo));
      } else {
        setValue(u, units[i], doc);
        u.setAttribute("Fix", fixes[i]);
      }
      unitChange |= uc;
      ufixChange |= fc;
    }
    return asNew ? newIds : null;
  }

  /** New Unit elements, one per language, for the vector dv. */
  public void setUnit(Document doc, Element dv, String[] units, String[] fixes) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < units.length; i++) {
      String id = env.docEId.getNewId(dv.getAttribute("Id") + ".unit");
      sb.append(" ").append(createUnitElement(units[i], id, fixes[i], doc));
    }
    dv.setAttribute("Unit", sb.toString().trim());
  }

  /**
   * Writes the explanations of language langNo, setting expChange. A vector without one gets a
   * Text per language, empty in the others.
   */
  public String[] setExplanation(Document doc, String[] ids, String[] explanations, int langNo,
                                 boolean asNew, Element rel) {
    String[] newIds = ids.clone();
    for (int i = 0; i < ids.length; i++) {
      Element e = env.docEId.getElement(ids[i]);
      String[] eIds = split(e.getAttribute("Explanation"));
      String text = explanations[i] == null ? "" : explanations[i];
      if (eIds.length == 0 && text.equals("")) continue;
      if (langNo < eIds.length && text.equals(AccomodateBackWithXML(getValue(env.docEId.getElement(eIds[langNo]))))) continue;
      e = target(doc, ids, i, asNew, rel, newIds);
      if (setListText(doc, e, "Explanation", "Text", newIds[i] + ".exp", text, langNo, asNew)) expChange = true;
    }
    return asNew ? newIds : null;
  }

  /**
   * Sets an explanation in the current language: id is the explanation's Text element, or the
   * vector or relation whose explanation it is (a missing one is created under relId).
   */
  public void setExplanation(Document doc, String id, String text, String relId) {
    Element e = env.docEId.getElement(id);
    if (e == null) e = env.docEId.getElement(relId);
    if (e.getTagName().equals("Text")) {
      setValue(e, text, doc);
    } else {
      setListText(doc, e, "Explanation", "Text", relId + ".exp", text, env.getLanguageNumber(), false);
    }
  }
}
