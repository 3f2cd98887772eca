package R;

import TAD.DataVector;
import TAD.Relation;
import TAD.TRAD;

import java.util.Arrays;

import javax.swing.JOptionPane;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPFactor;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

/**
 * Exports the current relation to R as a data frame named after the relation. Its names, codes
 * and units go into the hidden list ".name" (HiddenObject.put), with the ID variables as
 * .name$ID and the auxiliary ones as .name$Aux, each with its own hidden list .name$.ID and
 * .name$.Aux, so that the data frame comes back whole through .Out.
 */
public class DataTable {
  TRAD env;
  RInteractive rInt;

  public DataTable(TRAD env, RInteractive rInt) {
    this.env = env;
    this.rInt = rInt;
  }

  public void export() {
    if (env.doc == null || env.rel == null) return;
    Relation rel = env.rel;
    String name = rName(rel.getShortName());

    REXP ex = rInt.ParseAndEval("exists(\"" + name + "\", inherits=FALSE, where=1)");
    try {
      if (ex != null && ex.asInteger() > 0) {
        if (JOptionPane.showOptionDialog(rInt.Rframe, env.dict.get("Overwrite") + " " + name + "?",
            env.dict.get("Confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, env.options, env.options[0]) != 0) {
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }

    DataVector[] mv = rel.getMainVectors();
    // a contingency table keeps its frequencies as a column
    if (rel.getFrequencyDv() != null) {
      mv = Arrays.copyOf(mv, mv.length + 1);
      mv[mv.length - 1] = rel.getFrequencyDv();
    }
    assign(name, mv);
    // row names from the current ID, made unique as R requires
    rInt.Assign(".tmp", new REXPString(rel.getIDLabels()));
    rInt.ParseAndEval("row.names(" + name + ") <- make.unique(.tmp)");
    put(name, mv);

    DataVector[] idv = rel.getIDVectors();
    if (idv != null && idv.length > 0) {
      putPart(name, "ID", idv);
    }
    DataVector[] aux = rel.getAuxVectors();
    if (aux != null && aux.length > 0) {
      putPart(name, "Aux", aux);
    }
    rInt.ParseAndEval("rm(.tmp)");
    rInt.updateObjects(name);
  }

  /**
   * Writes .name$part (a data frame of dv) and its hidden list .name$.part.
   */
  void putPart(String name, String part, DataVector[] dv) {
    assign(".tmp", dv);
    put(".tmp", dv);
    rInt.ParseAndEval("." + name + "$" + part + " <- .tmp");
    rInt.ParseAndEval("." + name + "$." + part + " <- ..tmp");
    rInt.ParseAndEval("rm(..tmp)");
  }

  /**
   * The hidden list "." + name for the variables dv, as a plain list so parts can be added.
   */
  void put(String name, DataVector[] dv) {
    int n = dv.length;
    String[] SN = new String[n];
    String[][] LN = new String[n][];
    String[] types = new String[n];
    String[][] units = new String[n][];
    String[][] ufixs = new String[n][];
    for (int i = 0; i < n; i++) {
      SN[i] = dv[i].getShortName();
      LN[i] = dv[i].getLongNames();
      types[i] = dv[i].getDataTypeByName();
      units[i] = dv[i].getUnits();
      ufixs[i] = dv[i].getUfixs();
      if (ufixs[i] == null) {
        ufixs[i] = new String[units[i].length];
        for (int j = 0; j < units[i].length; j++) ufixs[i][j] = "";
      }
    }
    new HiddenObject(env, rInt).put(name, SN, LN, types, units, ufixs, dv);
    rInt.ParseAndEval("." + name + " <- as.list(." + name + ")");
  }

  /**
   * Assigns in R a data frame of the variables: Mark as factor (ordered for Ordered Mark),
   * Logical as logical, Time as POSIXct, the others as numbers; missing values as NA.
   */
  void assign(String name, DataVector[] dv) {
    rInt.Assign(name, dataFrame(dv));
    for (int i = 0; i < dv.length; i++) {
      if (dv[i].getDataType() == DataVector.LOGICAL) {
        String col = name + "[[\"" + dv[i].getShortName() + "\"]]";
        rInt.ParseAndEval(col + " <- as.logical(" + col + ")");
      }
    }
  }

  REXP dataFrame(DataVector[] dv) {
    REXP[] cols = new REXP[dv.length];
    String[] names = new String[dv.length];
    for (int i = 0; i < dv.length; i++) {
      names[i] = dv[i].getShortName();
      cols[i] = column(dv[i]);
    }
    try {
      return REXP.createDataFrame(new RList(cols, names));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return null;
    }
  }

  REXP column(DataVector dv) {
    int type = dv.getDataType();
    boolean[] na = dv.getIsNA();
    int n = dv.getBody().length;
    if (type == DataVector.MARK || type == DataVector.ORDERED_MARK) {
      int[] ids = new int[n];
      for (int i = 0; i < n; i++) ids[i] = na[i] ? REXPInteger.NA : (int) dv.getBody(i);
      if (type == DataVector.ORDERED_MARK) {
        return new REXPInteger(ids, new REXPList(new RList(new REXP[]{new REXPString(dv.getCode()),
            new REXPString(new String[]{"ordered", "factor"})}, new String[]{"levels", "class"})));
      }
      return new REXPFactor(ids, dv.getCode());
    }
    if (type == DataVector.LOGICAL) {
      // 1 is FALSE and 2 is TRUE; sent as 0/1 because a logical NA does not survive the
      // transfer, and made logical again by assign
      int[] b = new int[n];
      for (int i = 0; i < n; i++) b[i] = na[i] ? REXPInteger.NA : (int) dv.getBody(i) - 1;
      return new REXPInteger(b);
    }
    double[] d = new double[n];
    for (int i = 0; i < n; i++) d[i] = na[i] ? REXPDouble.NA : dv.getBody(i);
    if (type == DataVector.TIME) {
      // milliseconds to POSIXct seconds
      for (int i = 0; i < n; i++) if (!na[i]) d[i] = d[i] / 1000;
      return new REXPDouble(d, new REXPList(new RList(
          new REXP[]{new REXPString(new String[]{"POSIXct", "POSIXt"})}, new String[]{"class"})));
    }
    return new REXPDouble(d);
  }

  /**
   * A syntactic R name for a relation name: other characters become "_", and a name not starting
   * with a letter or dot gets an "X" in front.
   */
  static String rName(String s) {
    String r = s.replaceAll("[^\\p{L}\\p{N}._]", "_");
    if (r.equals("") || !(Character.isLetter(r.charAt(0)) || r.charAt(0) == '.')) r = "X" + r;
    return r;
  }
}
