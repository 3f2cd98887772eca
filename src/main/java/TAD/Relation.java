/*
 * Builds an in-memory relation from the DOM element that env.docEId finds under the relation id.
 * It reads the Columns, Aux and IDvec attribute lists and wraps each listed element in a
 * DataVector, then records titles, target objects and record counts. When exactly one of several
 * columns has DataType Frequency, the relation switches to contingency mode and that column
 * becomes FrequencyDv instead of a warp. When the element has both With and Select attributes,
 * RecordFilter gathers lag settings and makeFilter builds a boolean mask over the unfiltered
 * records; getFilter later rebuilds that mask for each lagged vector. Callers then read vectors by
 * index, by id through dvMap, or as ordered lists, and setParallelCoordinate creates one
 * ParallelCoordinate per plot mode on demand.
 */
package TAD;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Define a Relation class. A Relation is a column by record data matrix
 * occurring in one row of a Table record.
 */
public class Relation implements Cloneable{
  /**
   * Shared application context, used for docEId element lookups, the message dictionary, the frame
   * and the top panel.
   */
  private TRAD env;
  private Utility util;

  /**
   * Indexed by plot mode and sized TextilePlotOptions.NUM_PLOTMODE once setParallelCoordinate
   * first runs; slots stay null until a coordinate is built for that mode.
   */
  private ParallelCoordinate[] parallelCoordinates;

  // meta data
  private String relationId;
  Document doc;
  private String shortname;

  /**
   * Ids of the elements whose node values give the relation title, one per language; setTitle()
   * reads them again to refresh titles.
   */
  private String[] longnameAttr;
  private String[] titles;
  private String[] languages;
  /**
   * Ids of the elements whose node values give the target object names, one per language;
   * setTarget() reads them again.
   */
  private String[] targetobjectIds;
  private String[] targetObjects;
    /**
     * Keyed by DataVector id and filled at the end of the constructor from the main, aux and ID
     * vectors and the frequency vector; addDataVector, addMainVectors and setMainVectors change
     * mainVectors only and leave this map as it is.
     */
    Map<String, DataVector> dvMap = new HashMap<String, DataVector>();
    /**
     * Ids from the Columns attribute, including the frequency column, so in contingency mode
     * columns.length is one more than mainVectors.length.
     */
    private String[] columns;

  // data vectors
  private DataVector[] mainVectors;
  /**
   * Ids from the Aux attribute; cleanAux narrows this array in step with auxVectors so that index
   * j refers to the same vector in both.
   */
  private String[] auxs;
  private DataVector[] auxVectors = null;
  /**
   * Ids from the IDvec attribute; currentIDindex picks the one whose vector becomes IDdv.
   */
  private String[] IDs;
  private DataVector[] IDVectors = null;
  /**
   * Current ID vector set by setID; when null, the label methods number records from 1 instead.
   */
  private DataVector IDdv = null;
  private int currentIDindex = 0; // position of ID to be used.

  // frequencies
  private DataVector FrequencyDv = null;
  /**
   * Counts parsed from the frequency column in contingency mode, with NA read as 0.0.
   */
  double[] Frequencies = null;
  /**
   * True only when exactly one column out of two or more has DataType Frequency.
   */
  public boolean contingency = false;

  /**
   * Index into columns of the frequency column, or -1 when there is none or it is treated as a
   * measurement.
   */
  private int FreqPos = -1;
  /**
   * Set when any main vector reports missing values.
   */
  boolean missing = false;
  private int[] orderOfWarps = null;

  // error
  public boolean error = false;

  // data
  private String url = "";
  /**
   * Body length of the first column, else of the first aux vector, else of the first ID vector;
   * every filter mask has this length.
   */
  public int NumberOfRecordsBeforeFilter;

  public DataVector MapDv = null; // Primary DataVector for Visual Analogue

  public Color MapDvColor;

  /**
   * Mask over the unfiltered records in which true keeps a record; null when With or Select is
   * empty.
   */
  private boolean[] filter = null;
  HashMap<String, Integer> lagMap = null; // lag map

  public boolean locationAndScale = false;
  public TextilePlotOptions txpOptions;

  String[] WithDataVectorIds, SelectIds;
  // maxLag and minLag are set in RecordFilter and used in makeFilter.
  // By default they are zero.
  int maxLag = 0, minLag = 0;
    /**
     * Overwritten by each isFiller call with the filler attribute of the tag it checks.
     */
    String filler = "NA";

  /**
   * Creates a relation holding only env and its utility; clone starts from this and then copies
   * fields in.
   */
  public Relation(TRAD env) {
        this.env = env;
    util = new Utility(env);
  }

  /**
   * Fills the relation in a fixed order. The record count has to be known before RecordFilter
   * runs, because makeFilter sizes its mask from it, and the filter is built before the
   * DataVectors, which each receive this relation. An early return sets error, except when the
   * element is missing.
   */
  public Relation(String relationId, Document doc, TRAD env, String[] languages) {
        this.env = env;
   util = new Utility(env);
    this.relationId = relationId;
    this.languages = languages;
    this.doc = doc;

    // import textile plot options
    txpOptions = env.getTextilePlotOptions();
      // When the current plot mode is sTEXTILEPLOT, the top panel is switched to TEXTILEPLOT
      // before any vectors are built.
      if (txpOptions.plotMode == TextilePlotOptions.sTEXTILEPLOT) {
          env.topPanel.changePlotMode(TextilePlotOptions.TEXTILEPLOT, false);
    }

    Element rel = env.docEId.getElement(relationId);
    // A missing element only prints a message and returns, which leaves error false and most
    // fields null.
    if (rel == null) {
      System.out.println("doc element of " + relationId + " does not exist");
      return;
    }
    String coluattr = rel.getAttribute("Columns");
    String auxattr = rel.getAttribute("Aux");
    String IDattr = rel.getAttribute("IDvec");
    columns = util.split(coluattr.trim());
    auxs = util.split(auxattr.trim());
    IDs = util.split(IDattr.trim());
    shortname = rel.getAttribute("ShortName");
    // An empty ShortName falls back to the Id attribute, which is written back to the document
    // before env refreshes its relations.
    if (shortname.equals("")) {
      shortname = rel.getAttribute("Id"); // default shortName
      rel.setAttribute("ShortName", shortname);
        env.updateRelations();
    }
    // long name : array is necessary.
    String longNames = rel.getAttribute("LongName");
    longnameAttr = util.split(longNames);
    // A null first entry from util.split counts as a missing LongName; the constructor shows a
    // message, sets error and stops.
    if (longnameAttr[0] == null) {
      JOptionPane.showMessageDialog(env.frame,
              env.dict.get("LongName is null"), "", JOptionPane.INFORMATION_MESSAGE);
      error = true;
      return;
    }

    // Target Objects
    targetobjectIds = util.split(rel.getAttribute("TargetObject"));
    // Without a usable TargetObject the constructor sets error and calls env.stop2reload.
    if (targetobjectIds == null || targetobjectIds.length == 0 ||
        targetobjectIds[0] == null) {
      JOptionPane.showMessageDialog(env.frame,
              env.dict.get("TargetObject is null"),
              env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      error = true;
        env.stop2reload();
      return;
    }

    titles = new String[longnameAttr.length];
    for (int i = 0; i < longnameAttr.length; i++) {
        titles[i] = env.docEId.getNodeValue(longnameAttr[i]);
    }

    targetObjects = new String[targetobjectIds.length];
    for (int i = 0; i < targetobjectIds.length; i++) {
        targetObjects[i] = env.docEId.getNodeValue(targetobjectIds[i]);
    }

    // check when error at element tag Columns
    int counter = 0;
    locationAndScale = true;

    // Counts the columns whose DataType is Frequency; FreqPos ends up at the last such index.
    for (int j = 0; j < columns.length; j++) {
      if ( ( env.docEId.getElement(columns[j])).getAttribute(
          "DataType").trim().equals("Frequency")) {
        counter++;
        FreqPos = j;
      }
    }

    contingency = false;
    // Two or more frequency columns, or a relation whose only column is Frequency, produce a
    // warning and are treated as measurements, with FreqPos reset to -1. For example, columns A,
    // F, B with only F marked Frequency give counter 1, FreqPos 1 and contingency true.
    if (counter > 1 || ( (counter == 1) && (columns.length == 1))) {
      JOptionPane.showMessageDialog(env.frame,
                             env.dict.get("Frequency treated as Measurement"),
                             env.dict.get("Warning"), JOptionPane.WARNING_MESSAGE);
      FreqPos = -1;
      contingency = false;
    }
    else if (counter == 1 && columns.length != 1) {
      contingency = true;
    }

    if (contingency) {
      Element elemT = env.docEId.getElement(columns[FreqPos]);

      String[] content = util.getDataBody(elemT);
      Frequencies = new double[content.length];
      for (int i = 0; i < Frequencies.length; i++) {
        // An NA count contributes zero rather than failing the parse.
        if (content[i].equals("NA")) {
          Frequencies[i] = 0.0;
        }else {
          Frequencies[i] = Double.parseDouble(content[i]);
        }
      }
    }

    // getting NumberOfRecords
    NumberOfRecordsBeforeFilter = 0;
    // The first column sets the record count, and a null body there sets error.
    if (columns.length != 0) {
      Element elemT = env.docEId.getElement(columns[0]);
      String[] content = util.getDataBody(elemT);

      if (content == null) {
          error = true;
          return;
      }

      NumberOfRecordsBeforeFilter = content.length;
    }

    // A relation with no columns takes its count from the first aux vector, or failing that from
    // the first ID vector.
    if (auxs.length != 0 & NumberOfRecordsBeforeFilter == 0) {
      Element elemT = env.docEId.getElement(auxs[0]);
      NumberOfRecordsBeforeFilter = util.getDataBody(elemT).length;
    }

    if (IDs.length != 0 & NumberOfRecordsBeforeFilter == 0) {
      Element elemT = env.docEId.getElement(IDs[0]);
      NumberOfRecordsBeforeFilter = util.getDataBody(elemT).length;
    }

    if (NumberOfRecordsBeforeFilter == 0) {
      JOptionPane.showMessageDialog(env.frame,
              env.dict.get("Number of Records is 0"), "", JOptionPane.INFORMATION_MESSAGE);
      error = true;
      return;
    }

    String With = rel.getAttribute("With");
    String Select = rel.getAttribute("Select");
    // A filter is built only when both With and Select are non-empty.
    if (With.equals("") || Select.equals("")) {
      filter = null;
    }
    else {
      filter = RecordFilter(rel, doc, With, Select);
    }

    // Frequencies
    if (contingency) {
      // In contingency mode the frequency column becomes FrequencyDv and mainVectors has one slot
      // fewer; k packs the remaining columns, so columns A, F, B give mainVectors [A, B].
      FrequencyDv = new DataVector(columns[FreqPos], this, env);
      mainVectors = new DataVector[columns.length - 1];
    }
    else {
      mainVectors = new DataVector[columns.length];
    }
      int k=0;
    locationAndScale = true;
    for (int j = 0; j < columns.length; j++) { // warps

      if (j == FreqPos) {
        continue;
      }
      DataVector dv = new DataVector(columns[j], this, env);

      // Stays true only if every main vector reports a given location and scale.
      locationAndScale &= dv.isGivenLocationAndScale();
      if (env.debug > 4) {
        System.out.println("\t\t\t\tlocationAndScale=" + dv.isGivenLocationAndScale() +  ", k=" + k);
      }
      mainVectors[k++] = dv;
      if (dv.numberOfMissing != 0) {
          missing = true;
    }
    }

    // Aux and ID vectors are built in the order listed, with empty ids skipped and k packing the
    // built vectors to the front.
    auxVectors = new DataVector[auxs.length];
      k = 0;
    for (int j = 0; j < auxs.length; j++) {
      if (auxs[j].equals("")) {
        continue;
      }
        auxVectors[k++] = new DataVector(auxs[j], this, env);
    }

    IDVectors = new DataVector[IDs.length];
      k=0;
    for (int j = 0; j < IDs.length; j++) { // IDs
      if (IDs[j].equals("")) {
        continue;
      }
        IDVectors[k++] = new DataVector(IDs[j], this, env);
    }

    // Selects IDVectors[currentIDindex], which is 0 at this point, as IDdv before the records are
    // counted.
    setID(currentIDindex);
    // getNumberOfRecords counts from the bodies of the built vectors, and a result below two is
    // reported as an error.
    if (getNumberOfRecords() < 2) {
      JOptionPane.showMessageDialog(
          env.frame, "Relation:" +
          env.dict.get("Multiple records should remain"),
          env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      error = true;
      return;
    }

    // Runs before dvMap is filled, so dropped aux vectors never enter the map.
    cleanAux();

      // Main, aux and ID vectors, then FrequencyDv, are put into the map in that order, so a later
      // vector with a duplicate id replaces an earlier one.
      for (int i=0; i<mainVectors.length; i++) {
          dvMap.put(mainVectors[i].getId(), mainVectors[i]);
      }
      for (int i=0; i<auxVectors.length; i++) {
          dvMap.put(auxVectors[i].getId(), auxVectors[i]);
      }
      for (int i=0; i<IDVectors.length; i++) {
          dvMap.put(IDVectors[i].getId(), IDVectors[i]);
      }
      if (FrequencyDv != null) {
          dvMap.put(FrequencyDv.getId(), FrequencyDv);
      }
  } // end constructor

  /**
   * Calls removeMarkTable on every main, aux and ID vector and nulls the slots in those shared
   * arrays. It then removes visual analogue 0 of parallel coordinate 0 and that coordinate, drops
   * the vector fields and reloads txpOptions from env.
   */
  public void remove() {
    DataVector[] dv = getMainVectors();
    for (int i = 0; i < dv.length; i++) {
      if (dv[i] == null) {
        continue;
      }
      dv[i].removeMarkTable();
      dv[i] = null;
    }
    dv = getAuxVectors();
    for (int i = 0; i < dv.length; i++) {
      if (dv[i] == null) {
        continue;
      }
      dv[i].removeMarkTable();
      dv[i] = null;
    }
    dv = getIDVectors();
    for (int i = 0; i < dv.length; i++) {
      if (dv[i] == null) {
        continue;
      }

      dv[i].removeMarkTable();
      dv[i] = null;
    }
    dv = null;

    ParallelCoordinate pc = getParallelCoordinate(0);
    if (pc != null) {
      VisualAnalogue va = pc.getVisualAnalogue(0);
      if (va != null) {
        va.remove();
      }
      va = null;
      pc.remove();
    }
    pc = null;
    doc = null;
    mainVectors = null;
    auxVectors = null;
    IDVectors = null;
    FrequencyDv = null;

    this.txpOptions = env.getTextilePlotOptions();
  }

  /** TRUE only if location and scale are given for all main data vectors.
   * */
  public boolean isGivenLocationAndScale() {
      return locationAndScale;
  }

  /** Keeps only the aux vectors without code or with at least two codes. */
  void cleanAux() {
    // ba marks the vectors to keep: those with no code list and those with two or more codes. For
    // example, code lists null, [a] and [a, b] keep the first and third.
    int numAux = 0;
    boolean[] ba = new boolean[auxVectors.length];
    for (int j = 0; j < auxVectors.length; j++) {

      String[] code = auxVectors[j].getCode(0);
      if (code == null) {
        ba[j] = true;
        numAux++;
      }
      else if (code.length < 2) {
        ba[j] = false;
      }
      else {
        ba[j] = true;
        numAux++;
      }
    }

    // When nothing is dropped, the existing arrays are kept unchanged.
    if (numAux == auxVectors.length) {
      return;
    }

    // Builds new arrays so that auxs and auxVectors stay aligned index for index.
    String[] auxstmp = new String[numAux];
    DataVector[] auxVectorstmp = new DataVector[numAux];

    int k = 0;
    for (int j = 0; j < auxVectors.length; j++) {
      if (ba[j]) {
        auxstmp[k] = auxs[j];
        auxVectorstmp[k++] = auxVectors[j];
      }
    }
    auxs = auxstmp;
    auxVectors = auxVectorstmp;
  }

  /**  RecordFilter()
   *        Given With and Select elements, a record filter is returned
   * */
  private boolean[] RecordFilter(Element rel, Document doc, String With,
                                 String Select) {

    int numRec = NumberOfRecordsBeforeFilter;

    // survey all Data Vectors in the Element

    String[] dvnames = new String[columns.length + auxs.length + IDs.length];
    for (int j = 0; j < dvnames.length; j++) {
      if (j < columns.length) {
        dvnames[j] = columns[j];
      }
      else if (columns.length <= j & j < columns.length + auxs.length) {
        dvnames[j] = auxs[j - columns.length];
      }
      else {
        dvnames[j] = IDs[j - columns.length - auxs.length];
      }
    }

    // Kept as fields because makeFilter reads them again each time it rebuilds a mask.
    WithDataVectorIds = util.split(With);
    SelectIds = util.split(Select);

      for (int j = 0; j < WithDataVectorIds.length; j++) {

      // For an @L entry, the Select element's dvIds attribute lists the lagged vectors and its
      // node value lists their lags in the same order; an empty dvIds skips the entry.
      if (WithDataVectorIds[j].equals("@L")) {
        String lag = env.docEId.getElement(SelectIds[j]).getAttribute("dvIds");

        if (lag.equals("")) {
          continue;
        }

        String[] tmp = util.split(env.docEId.getNodeValue(SelectIds[j]));
        String[] dvIds = util.split(lag);

        if (lagMap == null) {
          lagMap = new HashMap<String, Integer> ();
        }
          for (int k = 0; k < dvIds.length; k++) {
              lagMap.put(dvIds[k], Integer.parseInt(tmp[k]));
          }
          // Both limits restart at 0 for each @L entry and widen to its extreme lags, so maxLag >=
          // 0 >= minLag; lags -1, 1 and 2 give maxLag 2 and minLag -1.
          maxLag = 0;
          minLag = 0;
          for (int k = 0; k < tmp.length; k++) {
              int n = Integer.parseInt(tmp[k]);
              if (n > maxLag) {
                  maxLag = n;
              }
              if (n < minLag) {
                  minLag = n;
              }
          }
        continue;
      }
    } // end for j

    // A null idvector yields the base mask that getFilter returns for unlagged vectors.
    return makeFilter(null);
  } // end RecordFilter()

  /**
   * Returns a mask of NumberOfRecordsBeforeFilter entries that starts all true and is ANDed with
   * each With/Select condition in turn. idvector is null for the base mask, or the id of a lagged
   * vector to align that vector's records.
   */
  boolean[] makeFilter (String idvector) {
       int n = NumberOfRecordsBeforeFilter;

       boolean[] outrec = new boolean[n];
       for (int rec=0; rec < n; rec++) {
           outrec[rec] = true;
       }

       for (int j = 0; j < WithDataVectorIds.length; j++) {

           // The Select values for this entry are collected into a set for membership tests.
           String[] Selects = util.split(env.docEId.getNodeValue(SelectIds[j]));
           Set<String> vec = new HashSet<String>();
           for (int i = 0; i < Selects.length; i++) {
               vec.add(Selects[i]);
           }

           // "@" selects by 1-based record number, so record index 0 is kept only if "1" is in the
           // set.
           if (WithDataVectorIds[j].equals("@")) {
             for (int rec=0; rec < n; rec++) {
                 outrec[rec] &= vec.contains(String.valueOf(rec+1));
             }
           }
           else if (WithDataVectorIds[j].equals("@L")) {
               String[] tmp = util.split(env.docEId.getNodeValue(SelectIds[j]));
               String[] dvIds = util.split(env.docEId.getAttribute(SelectIds[j], "dvIds"));

               // Lag entries with no dvIds, or whose filler attribute asks for filler rows, leave
               // the mask unchanged.
               if (dvIds.length == 0 || isFiller(SelectIds[j])) {
                   continue;
               }

               // The base mask drops maxLag records from the end and -minLag from the start; with
               // maxLag 2 and minLag -1 that is the last two and the first one.
               int tMaxLag = maxLag;
               int tMinLag = -minLag;


               // A vector with its own lag z drops z - minLag records from the start and maxLag - z
               // from the end, so its records line up as the filler rows of DataVector.setBody do.
               // With maxLag 2 and minLag -1, z = -1 drops 3 records from the end, z = 1 drops 2 from
               // the start and 1 from the end, and z = 2 drops 3 records from the start.
               if (idvector != null) {
                   int z = Integer.parseInt(tmp[util.matchIndex(idvector, dvIds)]);
                   tMaxLag = maxLag - z;
                   tMinLag = z - minLag;
               }

               /** Given lag, we shift downwards to filter records. */
               int record = n-1;
               while (tMaxLag > 0 & record > -1) {
                   if (!outrec[record]) {
                       record--;
                       continue;
                   }
                   else {
                       outrec[record--] = false;
                       tMaxLag--;
                   }

               }

               /** next we shift upwards */
               record = 0;
                 // Same count from the start of the mask, again skipping records that are already
                 // false.
                 while (tMinLag > 0 & record < n) {
                     if (!outrec[record]) {
                         record++;
                         continue;
                     }
                     else {
                         outrec[record++] = false;
                         tMinLag--;
                     }
               }
           }
           else {
               // Otherwise the With entry names a data vector, and a record is kept when that
               // vector's body value is in the Select set.
               Element elemF = env.docEId.getElement(WithDataVectorIds[j]);
               String DataType = elemF.getAttribute("DataType");
               // A With vector that is not of type Mark, Ordered Mark or Logical shows a message
               // and returns the mask built so far, so later entries are not applied.
               if (!DataType.equals("Mark") && !DataType.equals("Ordered Mark") &&
                   !DataType.equals("Logical")) {
                   JOptionPane.showMessageDialog(env.frame,
                           "Invalid DataType DV in With is neglected", "",
                           JOptionPane.INFORMATION_MESSAGE);
                   return outrec;
               }

               String[] body = util.getDataBody(elemF);

               // A vector without a body returns null instead of a mask.
               if (body == null) {
                   return null;
               }

               for (int rec=0; rec < n; rec++) {
                   if (body[rec].equals("NA")) {
                       // An NA value leaves the record as it is rather than removing it.
                       continue;
                   }
                   outrec[rec] &= vec.contains(body[rec]);
               }
           }
       } // end loop for j

       return outrec;
   }

boolean isFiller(String tag) {
      // True unless the tag's filler attribute is null or "Del".
      filler = env.docEId.getAttribute(tag, "filler");
      if (filler == null || filler.equals("Del")) {
          return false;
      }
      return true;
}

  public String getId() {
    return relationId;
  }

  public int getLag(String DvId) {
    // Vectors with no lag entry have lag 0.
    if (lagMap == null || !lagMap.containsKey(DvId)) {
      return 0;
    }
    else {
      return lagMap.get(DvId);
    }
  }

  /**
   * getFilter() returns Filter relation
   * @param idvector String
     *      if idvector = "", any mainVector
   * @return boolean[]
   */
  public boolean[] getFilter(String idvector) {

    // A null idvector or no filter gives null. "" or a vector without a lag gives the shared base
    // mask itself, while a lagged vector gets a new mask from makeFilter.
    if (idvector == null | filter == null) {
      return null;
    }
    if (idvector.equals("")) {
      return filter;
    }

    if (lagMap == null || !lagMap.containsKey(idvector)) {
      return filter;
    }else {
    return makeFilter(idvector);
  }
  }

  public String[] getIndex() {
    // Returns the 1-based original numbers of the kept records; a filter of [true, false, true]
    // gives ["1", "3"]. The array is sized by getNumberOfRecords, so that count has to equal the
    // number of true entries.
    String[] tmp = new String[getNumberOfRecords()];
    boolean[] filter = getFilter("");
    if (filter == null) {
      for (int i=0; i < tmp.length; i++) {
        tmp[i] = Integer.toString(i + 1);
      }
      return tmp;
    }

    int k = 0;
    for (int i=0; i<getNumberOfRecordsBeforeFilter(); i++) {
        if (filter[i]) {
        tmp[k++] = Integer.toString(i + 1);
      }
        }

    return tmp;
  }

  public String getURL() {
    return url;
  }

  public String getShortName() {
    return shortname;
  }

  public String[] getTitles() {
    return titles;
  }

  public String getTitle() {
      // Falls back to language 0 when the current language index is past the last title.
      int languageNumber = env.getLanguageNumber();

    if (languageNumber >= titles.length) {
      languageNumber = 0;
    }
    return titles[languageNumber];
  }

    public DataVector getDvById (String att) {
        return dvMap.get(att);
    }

    public String getShortNameById (String att) {
        Element elem = env.docEId.getElement(att);
        return elem.getAttribute("ShortName");
    }

    public String getLongNameById (String att, int index) {
        Element elem = env.docEId.getElement(att);
        // The LongName attribute lists one element id per language; index picks one, and that
        // element's value is returned.
        String a = util.split(elem.getAttribute("LongName"))[index];
        return util.getValue(env.docEId.getElement(a));
    }

  /**
   * getColumnColors()
   * @return String[]
   */
  public String []  getColumnColors () {
    // The ColumnColors attribute names an element whose node value is parsed as double-quoted
    // cells.
    Element e = env.docEId.getElement(relationId);
    String color = e.getAttribute("ColumnColors");
    if (color == null) {
      return null;
    }
    return util.getDoubleQuotedCell(env.docEId.getNodeValue(color));
  }

  public boolean exists (DataVector dv) {
      return dvMap.containsValue(dv);
  }

  /**
   * getIDVector
   *
   * @param index int index of the main Data Vector
   * @return DataVector the mainData vector
   */
  public DataVector getIDVector(int index) {
    return IDVectors[index];
  }

  /**
   * getIDVectors
   *
   * @return DataVector[]
   */
  public DataVector[] getIDVectors() {
    return IDVectors;
  }

  /**
   * getIDIds
   *
   * @return String[]
   */
  public String[] getIDIds() {
    return IDs;
  }

  /**
   * getRestIDVectors
   *
   * getRestIDVectors() returns the rest Data Vector Array
   * except the current IDdv.
   *
   * @return DataVector[]
   */
  public DataVector[] getRestIDVectors() {

    // Returns the ID vectors other than the current one, in order; with three IDs and current
    // index 1 it returns those at 0 and 2. It gives null when there are fewer than two IDs.
    if (IDs == null) {
      return null;
    }
    if (IDs.length <= 1) {
      return null;
    }

    DataVector[] dv = new DataVector[IDs.length - 1];

    int i = 0;
    for (int j = 0; j < IDs.length; j++) {
      if (j == currentIDindex) {
        continue;
      }
      dv[i++] = IDVectors[j];
    }
    return dv;
  }

  /** getIDdv()
   * @return DataVector
   *
   * getIDdv() is usually used to get the ID Data Vector.
   *
   */

  public DataVector getIDdv() {
    return IDdv;
  }

  public boolean isIDdv() {
    return (IDdv != null);
  }

  /** getIDCode()
   * @return String[]
   */
  public String[] getIDCode() {
    if (IDdv == null) {
      return null;
    }
    else {
      return IDdv.getCode();
    }
  }

  /** getIDLabels()
   * @return String[]
   *
   * getIDLabels() return labels of IDs
   */
  public String[] getIDLabels() {
    String[] tmp = new String[getNumberOfRecords()];

    // Without IDdv, records are numbered from 1.
    if (IDdv == null) { // case nested
      for (int i = 0; i < getNumberOfRecords(); i++) {
        tmp[i] = Integer.toString(i + 1);
      }
    }
    else {
      for (int i = 0; i < getNumberOfRecords(); i++) {
        // ID body values are 1-based code indices, so body 2 maps to code[1].
        tmp[i] = IDdv.getCode()[ (int) IDdv.getBody()[i] - 1];
      }
    }
    return tmp;
  }

  /**
   * getMainVector
   *
   * @param index int index of the Data Vector
   * @return DataVector
   */
  public DataVector getMainVector(int index) {
     return mainVectors[index];
  }

  /**
   * getMainVectorIds()
   * @return String[]
   */
  public String [] getMainVectorIds () {
    String[] ids = new String[mainVectors.length];
    for (int i = 0; i < ids.length; i++) ids[i] = mainVectors[i].getId();
    return ids;
  }

  /**
   * getMainVectorIsIDs()
   * @return boolean[]
   */
  public boolean [] getMainVectorIsIDs () {
    boolean[] ids = new boolean[mainVectors.length];
    for (int i = 0; i < ids.length; i++) ids[i] = mainVectors[i].isID();
    return ids;
  }


  /**
   * getMainVectors
   *
   * @return DataVector[]
   */
  public DataVector[] getMainVectors() {
    return mainVectors;
  }

  /**
   * getNumberOfMainVectors()
   * @return int
   */
  public int getNumberOfMainVectors() {
    if (mainVectors == null) {
      return 0;
    }
        return mainVectors.length;
  }

  /**
   * getShortNames
   *
   * @return String[] an array of ShortName of Data Vectors
   */
  public String[] getShortNames() {
    int n = mainVectors.length;
    String[] dataNames = new String[n];
    for (int j = 0; j < n; j++) {
      dataNames[j] = mainVectors[j].getShortName();
    }

    return dataNames;
  }

  // whether all data vectors in a textile are numeric.
  public boolean numericOnly() {
      for (int j=0; j<mainVectors.length; j++) {
          // Returns false at the first main vector that is not numeric.
          if (! mainVectors[j].isNumeric())
              return false;
      }
      return true;
  }

  /**
   * getDataTypes
   *
   * @return int[]
   */
  public int[] getDataTypes() {
    int n = mainVectors.length;
    int[] dataTypes = new int[n];
    for (int j = 0; j < n; j++) {
      dataTypes[j] = mainVectors[j].getDataType();
    }

    return dataTypes;
  }

  /**
   * getDataTypesByName
   *
   * @return String[]
   */
  public String[] getDataTypesByName() {
    int n = mainVectors.length;
    String[] dataTypesByName = new String[n];
    for (int j = 0; j < n; j++) {
      dataTypesByName[j] = mainVectors[j].getDataTypeByName();
    }

    return dataTypesByName;
  }

  /**
   * getLongNames
   *
   * @return String[] an array of String
   */
  public String [] getLongNames() {
    int n = mainVectors.length;
    String[] longNames = new String[n];
    for (int j = 0; j < n; j++) {
      longNames[j] = mainVectors[j].getLongName();
    }

    return longNames;
  }

  /**
   * getUnits
   *
   * @return String []
   */
  public String [] getUnits() {
    int n = mainVectors.length;
    String[] units = new String[n];
    for (int j = 0; j < n; j++) {
      units[j] = mainVectors[j].getUnit();
    }

    return units;
  }

 /**
   * getAuxVector
   *
   * @param index int index of the aux vector
   * @return DataVector
   */
  public DataVector getAuxVector(int index) {
    return auxVectors[index];
  }

 /**
   * getAuxVectors()
   *
   * @return DataVector[]
   */

  public DataVector[] getAuxVectors() {
    return auxVectors;
  }

  public String[] getAuxIds() {
    return auxs;
  }

  /**
   * getAuxUnits
   *
   * @return String []
   */
  public String [] getAuxUnits() {
    int n = auxVectors.length;
    String[] units = new String[n];
    for (int j = 0; j < n; j++) {
      units[j] = auxVectors[j].getUnit();
    }

    return units;
  }

  /**
   * getFrequency
   *
   * @return double[]
   */
  public double[] getFrequency() {
    if (FrequencyDv == null) {
      return null;
    }
    else {
      // The frequency vector's body, or null outside contingency mode.
      return FrequencyDv.getBody();
    }
  }

  /**
   * getFrequencyDv
   * @return DataVector
   */
  public DataVector getFrequencyDv() {
    return FrequencyDv;
  }

  /** getFrequencyLongNames() returns LongNames of Frequency DV
   * @return String[]
   */
  public String [] getFrequencyLongNames() {
    if (FrequencyDv == null) {
      return null;
    }
    return FrequencyDv.getLongNames();
  }

  /**
   * getFrequencyLongName
   *
   * @return String
   */
  public String getFrequencyLongName() {
    // Requires contingency mode, since FrequencyDv is read without a null check.
    return FrequencyDv.getLongName();
  }

  /**
   * getFrequencyShortName
   *
   * @return String
   */
  public String getFrequencyShortName() {
    if (FrequencyDv == null) {
      return null;
    }
    return FrequencyDv.getShortName();
  }

  /**
   * getFrequencyUnit()
   * @return String
   */
  public String getFrequencyUnit() {
    if (FrequencyDv == null) {
      return null;
    }

    return FrequencyDv.getUnit();
  }

  /**
   * getFrequencyUnits()
   * @return String[]
   */
  public String[] getFrequencyUnits() {
    if (FrequencyDv == null) {
      return null;
    }

    return FrequencyDv.getUnits();
  }

  /**
   * getFrequencyUfix()
   * @return String
   */
  public String getFrequencyUfix() {
    if (FrequencyDv == null) {
      return null;
    }

    return FrequencyDv.getUfix();
  }

  /**
   * getFrequencyUfixs()
   * @return String[]
   */
  public String[] getFrequencyUfixs() {
    if (FrequencyDv == null) {
      return null;
    }

    return FrequencyDv.getUfixs();
  }

  /**
   * getFrequencyId() returns id of Frequency Dv
   *
   * @return String in case Frequency on, otherwise null
   */
  public String getFrequencyId() {
    if (FrequencyDv == null) {
      return null;
    }

    return FrequencyDv.getId();
  }

	/** getRecordLabel() returns a selected set of Record lables
	 *
	 * @param selectedRecords boolean[]
	 * @param code_version int
	 * @param dv DataVector
	 * @return String[]
	 */
	public String[] getRecordLabel(boolean[] selectedRecords, int code_version,
								   DataVector dv) {

		// Produces one label per true entry of selectedRecords, in record order.
		String[] labels = new String[util.sum(selectedRecords)];
		int k = 0;
		double valueMin = 0, valueMax = Double.POSITIVE_INFINITY;
		if (dv != null) {
			double[] body = dv.getBody();
			double[] weight = dv.getWeight();
			int dataType = dv.getDataType();
			String[] code = dv.getCode(code_version);

			// Uses the default-locale NumberFormat, so values get that locale's grouping and
			// decimal marks.
			NumberFormat nf = NumberFormat.getInstance();
			// Without a code list, labels follow the data type: cardinal and ordinal values print
			// as integers, time types use dv's label helpers on the long body, and anything else
			// prints as a formatted double. A weight of 0.0 marks a missing value as "NA".
			if (code == null) {
				if (dataType == DataVector.CARDINAL ||
                    dataType == DataVector.ORDINAL) {
					for (int i = 0; i < body.length; i++) {
						if (selectedRecords[i]) {
							if (weight[i] == 0.0) {
								labels[k++] = "NA";
							}
							else {
								labels[k++] = nf.format((int) body[i]);
							}
						}
					}
				} else if (dataType == DataVector.ELAPSED_TIME){
					for (int i = 0; i < body.length; i++) {
						if (selectedRecords[i]) {

							if (weight[i] == 0.0) {
								labels[k++] = "NA";
							}
							else {
								labels[k++] = dv.getETimeLabel(dv.getBodyLong(i));
							}
						}
					}
                } else if (dataType == DataVector.TIME){
                    for (int i = 0; i < body.length; i++) {
                        if (selectedRecords[i]) {

                            if (weight[i] == 0.0) {
                                labels[k++] = "NA";
                            }
                            else {
                                labels[k++] = dv.getTimeLabel(dv.getBodyLong(i));
                            }
                        }
                    }
				} else {
					for (int i = 0; i < body.length; i++) {
						if (selectedRecords[i]) {
							if (weight[i] == 0.0) {
								labels[k++] = "NA";
							}
							else {
								labels[k++] = nf.format(body[i]);
							}
						}
					}
				}
			}
			else {
				for (int i = 0; i < body.length; i++) {
					if (selectedRecords[i]) {
						if (weight[i] == 0.0) {
							labels[k] = "<NA>";
						}
						else {
							// With a code list, the body value is a 1-based code index and missing
							// values show as "<NA>".
							labels[k] = code[ (int) body[i] - 1];
						}
						k++;
					}
				}
			}
		}
		else {
			// Without a vector, labels come from the ID vector's codes when it has them, else from
			// its integer body, and fall back to record numbers when there is no IDdv.
			if (IDdv == null) { // case nested
				for (int i = 0; i < getNumberOfRecords(); i++) {
					if (selectedRecords[i]) {
						labels[k++] = Integer.toString(i + 1);
					}
				}
			}
			else {
				for (int i = 0; i < getNumberOfRecords(); i++) {
					if (selectedRecords[i]) {
						if (IDdv.getCode(code_version)!= null) {
						labels[k++] = IDdv.getCode(code_version)[ (int) (IDdv.getBody()[i] - 1)];
			}
						else {
							labels[k++] = Integer.toString((int)IDdv.getBody()[i]);
						}
					}
				}
			}
		}
		return labels;
	}

    /**
     * getNumberOfParallelCoordinates()
     *
     * @return int
     */
    public int getNumberOfParallelCoordinates() {
        // Once any coordinate exists this returns the array length, NUM_PLOTMODE, not the number
        // of built slots.
        if (parallelCoordinates != null && parallelCoordinates.length != 0) {
            return parallelCoordinates.length;
        }
        return 0;
    }

    /** getNumberOfRecords

     * @return int
     * The number of Records after Filter */
    public int getNumberOfRecords() {
        // Only the first usable group is checked. When main vector 0 has a body, its length is
        // returned even if it is zero, and aux and ID vectors are tried only when no main vector
        // is usable.
        int n=0;
        // First mainVectors, next AuxVectors, IDVectors
        if (mainVectors != null && mainVectors.length != 0 &&
            mainVectors[0] != null && mainVectors[0].getBody() != null) {
            n = mainVectors[0].getBody().length;
            if (n != 0) {
                return n;
            }
        } else if (auxVectors != null && auxVectors.length != 0 &&
            auxVectors[0] != null && auxVectors[0].getBody() != null) {
            n = auxVectors[0].getBody().length;
            if (n != 0) {
                return n;
            }
        } else if (IDVectors != null && IDVectors.length != 0 &&
            IDVectors[0] != null && IDVectors[0].getBody() != null) {
            n = IDVectors[0].getBody().length;
            if (n != 0) {
                return n;
            }
    }
        return n;
    }

    /** getNumberOfRecordsBeforeFilter() returns
      * The number of Records before Filter */
    public int getNumberOfRecordsBeforeFilter() {
        return NumberOfRecordsBeforeFilter;
    }

    /** getNumberOfWarps() returns the number of
     * Warps(corresponding to the number of columns).
     * @return int
     */
    public int getNumberOfWarps() {
        // Counts warps only, whereas getNumberOfColumns also includes the frequency column.
        return mainVectors.length;
    }

    public int getNumberOfColumns() {
        return columns.length;
    }

  /** getParallelCoordinate()
   * @return ParallelCoordinate[]
   * */
  public ParallelCoordinate[] getParallelCoordinate() {
    return parallelCoordinates;
  }

  public ParallelCoordinate getParallelCoordinate(int i) {
    if (parallelCoordinates == null) {
      return null;
    }
    // i is a plot mode index, and the slot is null until setParallelCoordinate builds it.
    return parallelCoordinates[i];
  }


  public String[] getTargetObjects() {
    return targetObjects;
  }

  /**
   * getTargetObject()
   *
   * @return String TargetObject in the current language
   */
  public String getTargetObject() {
    int langid = 0;
    // Falls back to language 0 when the current language index is past the last target object.
    if (env.getLanguageNumber() < targetObjects.length) {
      langid = env.getLanguageNumber();
    }
    return targetObjects[langid];
  }

  public Element getCurrentRelation() {
    return env.docEId.getElement(relationId);
  }

  /**
   * getAttribute
   *
   * @param at String
   * @return String
   */
  public String getAttribute(String at) {
    // Returns null once the relation element is no longer in the document.
    Element rel = env.docEId.getElement(relationId);
    if (rel == null) {
      return null;
    }
    return rel.getAttribute(at);
  }

  /** setShortName()
   * @param sn
   */
  public void setShortName(String sn) {
    shortname = sn;
  }

  /** setID(int q)
   *  set the current ID tag for this relation.
   *
   *  @param q int,  the index of IDVectors
   */
  public void setID(int q) {

    // Stops and discards any open data table text view before the ID changes.
    if (env.dataTableText != null) {
      env.dataTableText.myStop();
      env.dataTableText = null;
    }

    currentIDindex = q;

    String ids = env.docEId.getElement(relationId).getAttribute("IDvec");
    if (ids == null || IDVectors == null) {
      return;
    }

    // An empty IDvec attribute or an out-of-range q leaves IDdv null, while currentIDindex still
    // takes q.
    if (!ids.equals("") & q < IDVectors.length) {
      IDdv = IDVectors[q];
    }
    else {
      IDdv = null;
    }
  }


  public int getIDindex() {
    return currentIDindex;
  }

  /**
   * setMainVectors()
   *
   * @param mainVectors DataVector[]
   */
  public void setMainVectors(DataVector[] mainVectors) {
    this.mainVectors = mainVectors;
  }

  /**
   * Replaces the vectors and IDdv without touching dvMap or currentIDindex.
   */
  public void setMainVectors(DataVector[] mainVectors, DataVector IDdv) {
      this.mainVectors = mainVectors;
    this.IDdv = IDdv;
    }

  public void setParallelCoordinate(int plotMode) {
      setParallelCoordinate(plotMode, null);
  }
  /**
   * setParallelCoordinate
   * @param plotMode int
   * @param baseDv DataVector
   */
    public void setParallelCoordinate(int plotMode, DataVector baseDv) {

        // The array is created on first use, and a slot is built only while it is still empty.
        if (parallelCoordinates == null) {
            parallelCoordinates = new ParallelCoordinate[TextilePlotOptions.NUM_PLOTMODE];
        }

        if (parallelCoordinates[plotMode] == null) {

            ParallelCoordinate sp = new ParallelCoordinate(this, env, baseDv);

            // if Parallel Coordinate could not be generated, change plotMode
            if (sp.status == 2) {
                plotMode = TextilePlotOptions.ASIS;
                env.topPanel.changePlotMode(plotMode, false);
                sp = new ParallelCoordinate(this, env, baseDv);
            }

            if (sp.status == 0) {
                parallelCoordinates[plotMode] = sp;
            }
        }
    }

    /**
     * setTitle
     *
     * @param titl String[]
     */
    public void setTitle(String[] titl) {
        titles = titl;
    }

    public void setTitle() {
        // Writes into the existing titles array, so titles must have at least as many slots as
        // longnameAttr.
        for (int i = 0; i < longnameAttr.length; i++) {
            titles[i] = env.docEId.getNodeValue(longnameAttr[i]);
        }
    }

    public void setTarget() {
        if (targetobjectIds == null) {
            return;
        }
        // Writes into the existing targetObjects array in the same way as setTitle().
        for (int i = 0; i < targetobjectIds.length; i++) {
            targetObjects[i] = env.docEId.getNodeValue(targetobjectIds[i]);
        }
    }

    /**
     * addDataVector
     * @param dv DataVector
     */
    public void addDataVector(DataVector dv) {
        // Builds a copy one slot longer with dv appended; dvMap is not updated.
        DataVector[] dv1 = new DataVector[mainVectors.length + 1];
        for (int j = 0; j < mainVectors.length; j++) {
            dv1[j] = mainVectors[j];
        }
        dv1[mainVectors.length] = dv;
        mainVectors = dv1;
    }

    /**
     * addMainVectors()
     * @param dv DataVector[]
     */
    public void addMainVectors(DataVector[] dv) {
        // Appends dv after the current main vectors in a new array; dvMap is not updated.
        DataVector[] dv1 = new DataVector[mainVectors.length + dv.length];
        for (int j = 0; j < mainVectors.length; j++) {
            dv1[j] = mainVectors[j];
        }
        for (int j = 0; j < dv.length; j++) {
            dv1[mainVectors.length + j] = dv[j];
        }
        mainVectors = dv1;
    }

    @Override
    public Relation clone() {

        // Gives new arrays for titles, languages and target objects and clones the main vectors,
        // FrequencyDv and IDdv. The parallelCoordinates array is copied shallowly, so the
        // ParallelCoordinate objects are shared. Aux vectors, ID vectors, filter and dvMap are not
        // copied, and after an exception the partly filled relation is still returned.
        Relation relation = new Relation(env);

        try {
            relation.url = new String(this.url);
            relation.relationId = new String(this.relationId);
            relation.titles = this.titles.clone();
            relation.languages = this.languages.clone();
            relation.targetObjects = this.targetObjects.clone();

            relation.mainVectors = new DataVector[mainVectors.length];
            for (int j = 0; j < mainVectors.length; j++) {
                relation.mainVectors[j] = this.mainVectors[j].clone();
            }
            if (this.parallelCoordinates != null)
                relation.parallelCoordinates = this.parallelCoordinates.
                                           clone();
            if (this.FrequencyDv != null)
                relation.FrequencyDv = this.FrequencyDv.clone();
            if (this.IDdv != null)
                relation.IDdv = this.IDdv.clone();
            if (this.orderOfWarps != null)
                relation.orderOfWarps = this.orderOfWarps.clone();

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        return relation;
    }

    public ArrayList<DataVector> getDvList() {

        // Follows the warp order of the current textile plot, where each order entry indexes
        // mainVectors and frequency-type vectors are skipped; returns null when there is no plot
        // or the order is empty.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return null;
        }

        int[] order = txp.getOrderOfWarps();
        if (order.length == 0) {
            return null;
        }

        ArrayList<DataVector> dv = new ArrayList<DataVector>();

        for (int i = 0; i < order.length; i++) {
            DataVector d = getMainVector(order[i]);
            if (d.getDataType() == DataVector.FREQUENCY) {
                continue;
            }
            dv.add(d);
        }
        return dv;
    }

    public int getDvListSize() {
        // Requires a textile plot with a non-empty warp order, since getDvList can return null.
        return getDvList().size();
    }


    public ArrayList<DataVector> getAuxList() {
        // The textile plot is only checked for presence; the aux vectors are listed in their own
        // order with frequency types skipped.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return null;

        }
        ArrayList<DataVector> dv = new ArrayList<DataVector>();
        String[] aux = getAuxIds();

        for (int i = 0; i < aux.length; i++) {
            DataVector d = getAuxVector(i);
            if (d.getDataType() == DataVector.FREQUENCY) {
                continue;
            }
            dv.add(d);
        }
        return dv;
    }

    public int getAuxListSize() {
        // Requires a textile plot, since getAuxList returns null without one.
        return getAuxList().size();
    }

    public ArrayList<DataVector> getIDList() {
        // Lists every ID vector in order, returning null when there is no textile plot.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return null;
        }
        ArrayList<DataVector> dv = new ArrayList<DataVector>();
        DataVector[] id = getIDVectors();

        for (int i = 0; i < id.length; i++) {
            dv.add(id[i]);
        }
        return dv;
    }

    public int getIDListSize() {
        // Requires a textile plot, since getIDList returns null without one.
        return getIDList().size();
    }
}
