/*
 * Loads the application's icon files from the environment's icons directory once, at construction,
 * scaling each to a width proportional to the environment's effective font size so icons grow with
 * the font, while height follows the aspect ratio. A file that is missing or cannot be decoded
 * yields the shared blank image instead of an exception, so every field holds an image after
 * construction. The fields are public or package-private and hold the ready-scaled images. The
 * ScaledIcon and ScaledImage helpers rescale images or icons afterwards, either by the same
 * font-relative factor or to a fixed pixel width.
 */
package TAD;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class Images {
  TRAD env;
  String iconsDir;

  Image DandD;
  Image DandDSelected;
  public Image help;
  Image dot;
  ImageIcon dotIcon;
  Image TRAD;
  Image TRADmac;
  Image TRADwin;
  public Image born;
  Image expand;
  Image check;
  Image stopOff;
  Image stopOn;
  Image reloadOff;
  Image reloadOn;
  Image internet;
  public Image RButton;
  public Image RButton2;
  Image warpWeft;
  Image noWarpWeft;
  Image longName;
  Image longNameDark;
  Image shortName;
  Image shortNameDark;
  Image noBird;
  Image time;
  public Image remove;
  Image dendro;
  Image TextilePlot;
  Image TextilePlotDark;
  Image TextilePlotBw;
  Image TextilePlotR;
  Image sTextilePlot;
  Image sTextilePlotDark;
  Image sTextilePlotBw;
  Image sTextilePlotR;
  Image asis;
  Image asisDark;
  Image asisBw;
  Image asisR;
  Image normalise;
  Image normaliseDark;
  Image normaliseBw;
  Image normaliseR;
  Image given;
  Image givenDark;
  Image givenBw;
  Image givenR;
  Image close;
  Image closeRollover;
  Image closeL;
  Image closeRolloverL;
  public Image small;
  Image full;
  Image normal;
  Image magnifier;
  Image size;
  Image opacity;
  Image brightness;
  Image projection;
  Image dataTable;
  Image dataTables;
  Image weft;
  Image warp;
  Image na;
  Image clipboard;
  Image clipboardBox;
  Image clipboardAll;
  Image bBrightness;
  Image unit;
  Image mark;
  Image type;
  Image info;
  Image hue;
  Image sat;
  Image headless;
  Image normaliseDefault;
  Image normaliseLogical;
  Image empty;
  Image editor;
  public Image fileRead;
  public Image fileWrite;
  Image upsidedown;
  Image bw;
  Image color;
  Image colorBar;
  Image timelag;
  Image all;
  Image main_aux;
  public Image objects;

  Images(TRAD env) {
    this.env = env;
    // File names are appended to this string directly, so it must end with a path separator.
    iconsDir = env.getTRADicons();
    // Must exist before loadImages runs, because loadImage returns this one shared instance for
    // every icon that fails to load.
    empty = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB); // fallback when an icon cannot be loaded
    loadImages();
  }

  /**
   * Each factor multiplies effectiveFontSize to give the pixel width; for example, font size 12
   * with factor 2.2 gives 26.4, truncated to 26 pixels. Some files are loaded more than once with
   * different factors, such as close.gif at 1.3 and 2 or TRAD.png at 2.6 and 2.0, giving separate
   * scaled copies.
   */
  void loadImages() {
    TRAD = loadImage("TRAD.png", (float) 2.6);
    TRADwin = loadImage("TRAD.png", (float) 2.0);
    TRADmac = loadImage("TRAD.gif", (float) 2.0);

    RButton = loadImage("Rlogo.gif", (float) 2);
    RButton2 = loadImage("Rlogo2.gif", (float) 2);
    DandDSelected = loadImage("DandDSelected.png", (float) 0.9);
    DandD = loadImage("DandD.png", (float) 1.4);
    stopOff = loadImage("Stop.gif", (float) 2.2);
    stopOn = loadImage("Stop.gif", (float) 2.2);
    reloadOff = loadImage("reload.png", (float) 2.2);
    reloadOn = loadImage("reloadOn.png", (float) 2.2);
    internet = loadImage("chick.png", (float) 1.4);
    warpWeft = loadImage("WarpWeft.gif", (float) 2.2);
    noWarpWeft = loadImage("noWarpWeft.gif", (float) 2.2);
    noBird = loadImage("nobird.gif", (float) 2.2);
    longName = loadImage("LongName.gif", (float) 2);
    longNameDark = loadImage("LongNameDark.gif", (float) 2);
    shortName = loadImage("ShortName.gif", (float) 2);
    shortNameDark = loadImage("ShortNameDark.gif", (float) 2);
    born = loadImage("born.gif", (float) 1.8);
    time = loadImage("Time.jpg", (float) 1.8);
    remove = loadImage("remove.gif", (float) 1.8);
    dendro = loadImage("Dendro.gif", (float) 1.8);
    TextilePlot = loadImage("textileplot.gif", (float) 2.3);
    TextilePlotDark = loadImage("textileplotDark.gif", (float) 2.3);
    TextilePlotBw = loadImage("textileplotBw.gif", (float) 2.3);
    TextilePlotR = loadImage("textileplotReverse.gif", (float) 2.3);
    sTextilePlot = loadImage("Pcp0.gif", (float) 2.5);
    sTextilePlotDark = loadImage("Pcp0Dark.gif", (float) 2.5);
    sTextilePlotBw = loadImage("Pcp0BW.gif", (float) 2.5);
    sTextilePlotR = loadImage("Pcp0R.gif", (float) 2.5);
    normalise = loadImage("Pcp.gif", (float) 1.8);
    normaliseDark = loadImage("PcpDark.gif", (float) 2.5);
    normaliseBw = loadImage("PcpBw.gif", (float) 2.5);
    normaliseR = loadImage("PcpR.gif", (float) 2.5);
    asis = loadImage("Pcp1.gif", (float) 2.5);
    asisDark = loadImage("Pcp1Dark.gif", (float) 2.5);
    asisBw = loadImage("Pcp1Bw.gif", (float) 2.5);
    asisR = loadImage("Pcp1R.gif", (float) 2.5);
    given = loadImage("Pcp2.gif", (float) 2.5);
    givenDark = loadImage("Pcp2Dark.gif", (float) 2.5);
    givenBw = loadImage("Pcp2Bw.gif", (float) 2.5);
    givenR = loadImage("Pcp2R.gif", (float) 2.5);

    close = loadImage("close.gif", (float) 1.3);
    closeRollover = loadImage("closeRollover.gif", (float) 1.3);
    closeL = loadImage("close.gif", (float) 2);
    closeRolloverL = loadImage("closeRollover.gif", (float) 2);
    small = loadImage("small.gif", (float) 2.2);
    full = loadImage("full.gif", (float) 2.2);
    normal = loadImage("normal.gif", (float) 2.2);
    help = loadImage("question.gif", (float) 2.6);
    magnifier = loadImage("magnifier.gif", (float) 2.1);
    size = loadImage("size.gif", 1.0f);
    brightness = loadImage("brightness.gif", 1.4f);
    opacity = loadImage("opacity.gif", 1.3f);
    projection = loadImage("projection.gif", 3.0f);
    dataTable = loadImage("datatable.gif", 2.0f);
    dataTables = loadImage("datatables.gif", 1.5f);
    // The separator places these files in a toolbar subfolder under the icons directory.
    weft = loadImage("toolbar" + File.separator + "weft.gif", 1.2f);
    warp = loadImage("toolbar" + File.separator + "warp.gif", 1.3f);
    na = loadImage("na.gif", 1.4f);
    clipboard = loadImage("clipboard.gif", 1.2f);
    clipboardBox = loadImage("clipboardBox.gif", 1.2f);
    clipboardAll = loadImage("clipboardAll.gif", 1.2f);
    hue = loadImage("Hue.gif", 1.6f);
    sat = loadImage("saturation.gif", 1.5f);
    headless = loadImage("headless.gif", 1.5f);
    bBrightness = loadImage("background.gif", 1.2f);
    unit = loadImage("unit.gif", 2.0f);
    mark = loadImage("mark.gif", 1.8f);
    type = loadImage("type.gif", 1.8f);
    info = loadImage("info.gif", 1.8f);
    normaliseDefault = loadImage("normalise.gif", 2.0f);
    normaliseLogical = loadImage("normaliseLogical.gif", 2.0f);
    editor = loadImage("editor.png", 1.8f);
    fileRead = loadImage("fileRead.png", 2.0f);
    fileWrite = loadImage("fileWrite.png", 2.0f);
    upsidedown = loadImage("upsidedown.png", 1.2f);
    bw = loadImage("bw.png", 1.3f);
    color = loadImage("color.png", 1.0f);
    colorBar = loadImage("colorBar.gif", 1.4f);
    // A factor of 0.25 gives a quarter of the font size, for example 3 pixels at size 12; dotIcon
    // wraps that scaled image.
    dot = loadImage("default.gif", 0.25f);
    dotIcon = new ImageIcon(dot);
    expand = loadImage("expandIcon.png", 1.3f);
    check = loadImage("checkIcon.gif", 1.3f);
    objects = loadImage("objects.gif", 1.3f);
    timelag = loadImage("lag.gif", 1.3f);
    all = loadImage("all.png", 1.3f);
    main_aux = loadImage("main_aux.gif", 1.3f);
  }

  /**
   * Reads the file with ImageIO and returns the blank image when the file cannot be opened or read
   * (IOException) or when ImageIO finds no decoder and returns null. A factor of exactly 0 returns
   * the image unscaled; otherwise width is (int)(effectiveFontSize * size) and height -1 keeps the
   * aspect ratio.
   */
  Image loadImage(String fileName, float size) {
    InputStream in = null;
    BufferedImage bImage;
    try {
      in = new FileInputStream(iconsDir + fileName);
      bImage = ImageIO.read(in);
      if (bImage == null) return empty;
      else if (size == 0.0f) return bImage;
      else return bImage.getScaledInstance((int) (env.effectiveFontSize * size), -1, Image.SCALE_SMOOTH);
    } catch (IOException e) { // in case the icon is not found
      e.printStackTrace(System.err);
      return empty;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) { /* ignore */
        }
      }
    }
  }

  /**
   * Float overloads scale by the font-relative factor; int overloads take the width in pixels, and
   * the static ones need no environment.
   */
  public ImageIcon ScaledIcon(Image image, float size) {
    Image img = image.getScaledInstance(((int) (env.effectiveFontSize * size)), -1, Image.SCALE_SMOOTH);
    return new ImageIcon(img);
  }

  public ImageIcon ScaledIcon(Image image, int size) {
    Image img = image.getScaledInstance(size, -1, Image.SCALE_SMOOTH);
    return new ImageIcon(img);
  }

  /**
   * Same font-relative scaling, but returns an Image rather than an ImageIcon.
   */
  public Image ScaledIcon(ImageIcon image, float size) {
    return image.getImage().getScaledInstance((int) (env.effectiveFontSize * size), -1, Image.SCALE_SMOOTH);
  }

  public static ImageIcon ScaledIcon(ImageIcon image, int size) {
    Image img = image.getImage().getScaledInstance(size, -1, Image.SCALE_SMOOTH);
    return new ImageIcon(img);
  }

  /**
   * Loads the image from a file path through ImageIcon, then scales it to the given pixel width.
   */
  public static ImageIcon ScaledIcon(String path, int size) {
    Image image = new ImageIcon(path).getImage();
    Image img = image.getScaledInstance(size, -1, java.awt.Image.SCALE_SMOOTH);
    return new ImageIcon(img);
  }

  /**
   * Identical in effect to the float ScaledIcon overload, returning the scaled Image without
   * wrapping it.
   */
  public Image ScaledImage(Image image, float size) {
    return image.getScaledInstance((int) (env.effectiveFontSize * size), -1, Image.SCALE_SMOOTH);
  }
}
