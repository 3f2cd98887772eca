/*
 * Computes location and scale scores for the states of several markers from a state-by-record data
 * matrix and per-marker record frequencies, by maximising a symmetric generalized eigenproblem
 * solved with netlib LAPACK routines. find runs locationScale1, which weights and filters the data
 * and builds packed matrices. It reduces them through a pseudo-inverse and then takes the top
 * generalized eigenvector, or, when isOrderedMark is set, runs the sign-constrained search in
 * Dsygv2. locationScale2 instead takes a per-marker QR route over records. Both return rows of up,
 * where slot 0 of each marker is a location term and the later slots hold one score per state; the
 * fields maxEv, R and success carry results between methods, and the input arrays are modified in
 * place.
 */
package TAD;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.netlib.lapack.Dgeqrf;
import org.netlib.lapack.Dlamch;
import org.netlib.lapack.Dorgqr;
import org.netlib.lapack.Dsyev;
import org.netlib.lapack.Dsyevr;
import org.netlib.lapack.Dsyevx;
import org.netlib.lapack.Dsygv;
import org.netlib.lapack.Dsygvx;
import org.netlib.lapack.Dsytrf;
import org.netlib.lapack.Dsytri;
import org.netlib.util.intW;

class LocationScale {
  /**
   * Static, so each constructor call replaces it for every instance; its frame is the parent of
   * all dialogs shown here.
   */
  static TRAD env;
  Relation rel = null;
  public double[][] locationAndScale = null;
  /**
   * Largest eigenvalue found by the latest run; locationScale1 resets it before searching.
   */
  double maxEv = Double.NEGATIVE_INFINITY;
  /**
   * Number of states whose data vary across records; this is the order of every matrix handed to
   * the eigen solvers in locationScale1.
   */
  int R = 0;
  /**
   * Eigenvalues at or below this cutoff, negative ones included, are left out of the
   * pseudo-inverse built by ginv.
   */
  private static double TINY = 1.0e-8;
  /**
   * isOrderedMark picks the constrained search in locationScale1; success turns false whenever a
   * run stops early with a dialog.
   */
  boolean numericOnly, isFrequency, isMissing, isOrderedMark, success;

  LocationScale(TRAD env1) {
    env = env1;
    numericOnly = false;
    isFrequency = true;
    isMissing = true;
    isOrderedMark = true;
    success = true;
  }

  void set(boolean numericOnly1, boolean isFrequency1, boolean isMissing1,
          boolean isOrderedMark1) {
    numericOnly = numericOnly1;
    isFrequency = isFrequency1;
    isMissing = isMissing1;
    isOrderedMark = isOrderedMark1;
  }

  /**
   * Execute Location Scale Analyzing
   */
  boolean find(final double[][] mapX, final double[][] frequency,
          final int datasets, final int markers, final int[] dim, final int variables,
          final int[] orderedMarkers, final int iterations, final int[] stateOfMarker) {
    // mapX is rescaled in place by locationScale1, so callers that need the raw data must pass a
    // copy.
    locationAndScale = locationScale1(mapX, frequency, datasets, markers, dim,
            variables, orderedMarkers, iterations, stateOfMarker);
    return success;
  }

  /**
   * Location Scale
   */
  double[][] locationScale1(final double[][] mapX, final double[][] frequency,
          final int datasets, final int markers, final int[] dim, final int variables,
          final int[] orderedMarkers, final int iterations, final int[] stateOfMarker) {
    // up[i] has one slot per state of marker i plus slot 0 for its location term; dropped states
    // keep a score of 0.
    double[][] up;
    double[][] subA;
    up = new double[stateOfMarker.length][];
    for (int i = 0; i < stateOfMarker.length; i++) {
      up[i] = new double[stateOfMarker[i] + 1];
    }

    double[] solution = new double[variables];
    // Per-record sum of frequencies over all markers; wip divides by it and skips records where it
    // is not positive.
    double[] indexOfSingularData = new double[datasets];
    // p[j] marks state j as retained; the retained states are numbered 0..R-1 in their original
    // order.
    boolean[] p = new boolean[variables];
    // group_a[m] becomes the first retained index of marker m, and group_a[markers] becomes R, so
    // group_a[m]..group_a[m+1]-1 spans that marker's retained states.
    int[] group_a = new int[markers + 1];
    double[] a = new double[markers * markers];
    // q is filled row by row with one row per retained state and one column per marker, using row
    // stride markers.
    double[] q = new double[markers * variables];
    // aB and b hold R-by-R matrices with row stride variables, filled on the lower triangle row by
    // row; read column-major with leading dimension variables, that is the upper triangle LAPACK
    // reads with "U".
    double[] aB = new double[variables * variables];
    maxEv = Double.NEGATIVE_INFINITY;
    double[] eigenvector = new double[variables];
    int block = 0;

    // get rid of missing values
    for (int i = 0; i < datasets; i++) {
      double sum_frequency = 0;
      for (int j = 0; j < markers; j++) {
        for (int jj = dim[j]; jj < dim[j + 1]; jj++) {
          // A record with frequency 0 for this marker zeroes all its states' values here, so it
          // adds nothing to later sums.
          mapX[jj][i] *= frequency[j][i];
        }
        sum_frequency += frequency[j][i];
      }
      indexOfSingularData[i] = sum_frequency;
    }

    // exclude single value
    R = 0;
    for (int i = 0; i < markers; i++) {
      for (int j = dim[i]; j < dim[i + 1]; j++) {
        double sigma = sum(mapX[j], datasets);
        // Sum of squares minus squared sum over datasets equals datasets times the variance;
        // x={2,2,2} gives 12-36/3=0 and is dropped, while x={1,3} gives 10-16/2=2 and is kept.
        p[j] = (ip(mapX[j], mapX[j], datasets) - sigma * sigma / datasets) > 0;
        if (p[j]) {
          R++;
        }
      }
    }
    // With no varying state every matrix would be empty, so the run stops and find returns false.
    if (R == 0) {
      JOptionPane.showMessageDialog(env.frame,
              "No significant data vectors to plot: all NAs or a unique value");
      success = false;
      return null;
    }
    // newQ receives the array calcA returns, which is aB overwritten on its lower triangle with
    // q·G·qᵀ minus aB, G being the pseudo-inverse of a; calcA also replaces q by q·G in place,
    // which the location terms at the end rely on.
    double[] newQ;
    // B matrix
    final double[] b = new double[variables * variables];
    final ArrayList newA = new ArrayList();
    int markerSize = 0;
    int colk = 0;
    int bigRow;

    for (bigRow = 0; bigRow < markers; bigRow++) {
      // rowStart is the count of retained states in the markers before bigRow, i.e. the first
      // packed row of this marker.
      final int rowStart = block;
      group_a[bigRow] = rowStart;
      colk = 0;

      // Only blocks with bigCol <= bigRow are filled; markerSize then equals the retained states
      // in markers before bigCol, giving the block's first packed column.
      for (int bigCol = 0; bigCol <= bigRow; bigCol++) {
        markerSize = colk;
        // Each column block restarts at the marker's first packed row, so all blocks of one marker
        // share the same rows.
        block = rowStart;
        // off diagonal block
        if (bigRow > bigCol) {
          // a is the markers-by-markers matrix of frequency cross terms, filled on its lower
          // triangle with row stride markers.
          a[bigRow * markers + bigCol] = -wip(frequency[bigRow],
                  frequency[bigCol], indexOfSingularData, datasets);
          for (int bigRow2 = dim[bigRow]; bigRow2 < dim[bigRow + 1]; bigRow2++) {
            if (p[bigRow2]) {
              colk = markerSize;
              for (int bigCol2 = dim[bigCol]; bigCol2 < dim[bigCol + 1]; bigCol2++) {
                if (p[bigCol2]) {
                  aB[block * variables + colk] = -wip(mapX[bigRow2],
                          mapX[bigCol2], indexOfSingularData, datasets);
                  // Off-diagonal blocks of b are zero, so b is block diagonal with one block per
                  // marker.
                  b[block * variables + colk] = 0;
                  colk++;
                }
              }
              block++;
            }
          }
        } else { // diagonal block
          // n is the marker's total frequency, used on the diagonal of a and as the divisor of
          // wip1.
          double n = sum(frequency[bigCol], datasets);
          a[bigRow * markers + bigCol] = -wip(frequency[bigRow],
                  frequency[bigCol], indexOfSingularData, datasets) + n;
          int k = numTrue(p, dim[bigRow], dim[bigRow + 1]);
          subA = new double[k][k];
          for (int i = dim[bigRow]; i < dim[bigRow + 1]; i++) {
            if (p[i]) {
              int index = block * variables + markerSize;
              // j stops at i, so only the lower triangle of each diagonal block is written, the
              // diagonal included.
              for (int j = dim[bigCol]; j <= i; j++) {
                if (p[j]) {
                  // For sums 4 and 6 with n=8, wip1 is 4*6/8=3, the mean-correction term
                  // subtracted from both weighted cross products.
                  double wip1 = sum(mapX[i], datasets)
                          * sum(mapX[j], datasets) / n;
                  double wip2 = 0;
                  double wwip2 = 0;
                  for (int ii = 0; ii < datasets; ii++) {
                    double xixj = mapX[i][ii] * mapX[j][ii];
                    // wip2 weights each product by the record's total frequency, wwip2 by the
                    // marker's own frequency; records where a weight is not positive are skipped.
                    if (indexOfSingularData[ii] > 0) {
                      wip2 += xixj / indexOfSingularData[ii];
                    }
                    if (frequency[bigCol][ii] > 0) {
                      wwip2 += xixj / frequency[bigCol][ii];
                    }
                  }
                  // subA is indexed among the retained states, which a dropped state leaves out
                  subA[block - rowStart][index - block * variables - markerSize] = wwip2 - wip1;
                  aB[index] = -wip2 + wip1;
                  // b carries the opposite sign of aB on the diagonal blocks; index moves along
                  // the packed row one retained column at a time.
                  b[index++] = wwip2 - wip1;
                }
              }
              newA.add(subA);
              block++;
            }
          }
        }
      }
      // Every marker column of q is filled for each retained state; on the state's own marker the
      // state's column sum is subtracted.
      for (int bigCol = 0; bigCol < markers; bigCol++) {
        block = rowStart;
        if (bigRow == bigCol) {
          for (int bigRow2 = dim[bigRow]; bigRow2 < dim[bigRow + 1]; bigRow2++) {
            if (p[bigRow2]) {
              q[block * markers + bigCol] =
                      wip(frequency[bigCol], mapX[bigRow2],
                      indexOfSingularData, datasets)
                      - sum(mapX[bigRow2], datasets);
              block++;
            }
          }
        } else {
          for (int bigRow2 = dim[bigRow]; bigRow2 < dim[bigRow + 1]; bigRow2++) {
            if (p[bigRow2]) {
              q[block * markers + bigCol] =
                      wip(frequency[bigCol], mapX[bigRow2],
                      indexOfSingularData, datasets);
              block++;
            }
          }
        }
      }
    }
    // Sets the sentinel group_a[markers]=R after the last marker's rows are counted.
    group_a[bigRow] = block;

    // L matrix, New X
    newQ = calcA(ginv(a, markers), q, aB, markers, variables);
    // The constrained path needs each ordered state's position among the retained states, while
    // orderedMarkers gives marker numbers counted from 1.
    if (isOrderedMark) {
      final int[] subRow2 = new int[variables + 1];
      final int[] subRow3 = new int[variables + 1];
      int km = 0;

      for (int i = 0; i < orderedMarkers.length; i++) {
        // orderedMarkers holds 1-based marker numbers, so marker m spans dim[m-1]..dim[m]-1.
        for (int j = dim[orderedMarkers[i] - 1]; j < dim[orderedMarkers[i]]; j++) {
          subRow2[km] = j;
          subRow3[km] = 0;
          km++;
        }
      }

      // shift the ordered states to their positions among the retained variables
      int colRow = 0;
      int nofSelectedState = 0;
      for (int i = 0; i < variables; i++) {
        if (!p[i]) {
          colRow++;
        }
        // colRow counts dropped states up to and including i; with state 1 dropped, ordered state
        // 3 becomes packed index 2.
        if (i == subRow2[nofSelectedState] && nofSelectedState < km) {
          subRow2[nofSelectedState] -= colRow;
          nofSelectedState++;
        }
      }

      final int subRow4Size = nofSelectedState;
      final double[] tau = new double[R];

      // Each pass clears every zero-constraint flag and restarts the search, passing the pass
      // number as which so the first solve of pass i starts from the (i+1)-th largest eigenvector.
      for (int i = 0; i < iterations; i++) {
        for (int k = 0; k < subRow4Size; k++) {
          subRow3[k] = 0;
        }
        int kaptm = Dsygv2(newQ, b, group_a, variables, R, tau, solution, orderedMarkers,
                subRow2, subRow3, subRow4Size, 1, i);

        // Dsygv2 returns the order of its final subproblem, so tau[kaptm-1] is that problem's
        // largest eigenvalue; the solution of the best pass is kept.
        if (maxEv < tau[kaptm - 1]) {
          maxEv = tau[kaptm - 1];
          for (int k = 0; k < R; k++) {
            eigenvector[k] = solution[k];
          }
        }
      }
    } else {
      // Unconstrained path: the top eigenvector of newQ against b, with R as the problem order.
      maxEigen(newQ, b, variables, R, eigenvector);
    }

    int nofReducedVariable = 0;
    for (int i = 0; i < markers; i++) {
      double sigma2 = 0;
      for (int j = 0; j < R; j++) {
        // q has already been replaced by q·G in calcA, so the location term projects the
        // eigenvector through the pseudo-inverse.
        sigma2 += q[markers * j + i] * eigenvector[j];
      }
      up[i][0] = sigma2;
      for (int j = dim[i]; j < dim[i + 1]; j++) {
        if (p[j]) {
          // Retained states take eigenvector entries in packed order; nofReducedVariable tracks
          // that order across all markers.
          up[i][(j - dim[i]) + 1] = eigenvector[nofReducedVariable];
          nofReducedVariable++;
        } else {
          up[i][(j - dim[i] + 1)] = 0;
        }
      }
    }
    return up;
  }

  public intW maxEigen(final double[] L, final double[] B,
          final int variables, final int markers, double[] solution) {
    // Asks Dsygvx for only the largest eigenvalue and its vector; L and B are overwritten by
    // LAPACK, so callers must not reuse them afterwards.
    intW result = new intW(0);
    final double[] eigenvalues = new double[markers];
    int KM = markers;
    double[] w = new double[KM];
    try {
      result = Dsygvx(KM, L, variables, B, eigenvalues, w, KM);
      maxEv = eigenvalues[0];
      for (int i = 0; i < markers; i++) {
        // The eigenvector is stored with its sign flipped; if Dsygvx throws, solution and maxEv
        // keep their previous contents.
        solution[i] = -w[i];
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(env.frame, "Dsygv Error");
    }
    return result;
  }

  int Dsygv2(final double[] L, final double[] B, final int[] group_a,
          final int markers, final int km, final double[] eigenvalues, final double[] x,
          final int[] orderedMarkers, final int[] subRow2, final int[] subRow3, int knofstate,
          final int itype, int which) {

    // Active-set search: states of ordered markers flagged in subRow3 are fixed to zero, the
    // reduced problem is solved, and flags are added or released by sign and gradient tests until
    // nothing changes or 1000 passes run.
    double[] geigenvector = new double[markers];
    final int LWORK = 3 * markers;
    double[] w = new double[LWORK];
    intW result = new intW(0);
    int countAll = 0;
    // slct lists the packed indices fixed at zero, in the order of subRow2, ended by -1; subMatrix
    // and superVector assume it ascends.
    int[] slct = new int[markers];
    int kaptm = km;
    double[] tau = new double[markers + 1];
    double[] signOfGroup = new double[markers + 1];
    double[] h1 = new double[markers + 1];
    double maxTau = 0;
    double[] A1 = new double[markers * markers + 1];
    double[] B1 = new double[markers * markers + 1];

    final int[] stateOfSlct = new int[markers + 1];
    final int[] state = new int[markers + 1];
    for (int i = 0; i < markers; i++) {
      stateOfSlct[i] = 1;
      state[i] = 1;
    }

    do {
      countAll++;
      int selectedState0 = -1;
      int sign = 0;
      for (int j = 0; j < kaptm; j++) {
        eigenvalues[j] = 0;
      }

      int k1 = 0;
      // Collects the flagged indices; kaptm becomes R minus their count, the order of the reduced
      // problem.
      for (int k = 0; k < knofstate; k++) {
        if (subRow3[k] <= 0) {
          continue;
        }
        slct[k1] = subRow2[k];
        k1++;
      }

      // The -1 sentinel never equals a valid index, so the scans in subMatrix and superVector stop
      // advancing past the list's end.
      slct[k1] = -1;
      kaptm = km - k1;

      // make sub L and B
      subMatrix(markers, L, A1, slct);
      // The reduced matrices are rebuilt on every pass because dsygv overwrites A1 with
      // eigenvectors and B1 with its Cholesky factor.
      subMatrix(markers, B, B1, slct);

      try {
        // dsygv returns eigenvalues in ascending order and eigenvectors as columns of A1 with
        // leading dimension markers.
        Dsygv.dsygv(1, "V", "U", kaptm, A1, 0, markers, B1, 0,
                markers, eigenvalues, 0, w, 0, LWORK, result);
      } catch (Exception e) {
        e.printStackTrace(System.err);
        JOptionPane.showMessageDialog(env.frame, "Dsygv Error");
      }

      for (int j = 0; j < markers; j++) {
        // which=0 takes the last column, the largest eigenvalue; on the first pass a larger which
        // picks a lower one.
        geigenvector[j] = A1[(markers * (kaptm - 1 - which) + j)];
      }
      // SuperVector
      superVector(km, geigenvector, x, slct);

      // gradient
      gradient(L, B, markers, km, eigenvalues[kaptm - 1 - which], x, tau);

      // superVector has spread the reduced vector back to length R with zeros at the fixed
      // indices, and gradient has set tau to −(Lx)+λ(Bx) at those indices and 0 elsewhere.
      int jj = 0;
      int j2 = 0;
      final int selectedState = orderedMarkers.length;

      // Each ordered marker's direction comes from the B-weighted products of same-signed pairs of
      // its states: positive pairs add, negative pairs subtract.
      for (int j = 0; j < selectedState; j++) {
        signOfGroup[j] = 0;
        h1[j] = 0;
        for (int k = group_a[orderedMarkers[j] - 1]; k < group_a[orderedMarkers[j]]; k++) {
          for (int i = group_a[orderedMarkers[j] - 1]; i < group_a[orderedMarkers[j]]; i++) {
            // same sign
            if (x[k] > 0 && x[i] > 0) {
              if (k > i) {
                signOfGroup[j] += x[k] * B[i + k * markers] * x[i];
              } else {
                signOfGroup[j] += x[k] * B[k + i * markers] * x[i];
              }

            } else if (x[k] < 0 && x[i] < 0) {
              if (k > i) {
                signOfGroup[j] -= x[k] * B[i + k * markers] * x[i];
              } else {
                signOfGroup[j] -= x[k] * B[k + i * markers] * x[i];
              }
            }
          }
          h1[j] += x[k] * Math.abs(x[k]);
        }
        // When those terms cancel or are absent, the signed squares x|x| decide the direction
        // instead.
        if (signOfGroup[j] == 0) {
          signOfGroup[j] = h1[j];
        }

        for (int k = group_a[orderedMarkers[j] - 1]; k < group_a[orderedMarkers[j]]; k++) {
          // A state opposing its marker's direction, or any state when the direction is 0, is
          // newly fixed at zero; jj walks subRow3 across all ordered markers in sequence.
          if (signOfGroup[j] > 0 && x[k] < 0 && subRow3[jj] == 0) {
            subRow3[jj] = 1;
            sign++;
          } else if (signOfGroup[j] < 0 && x[k] > 0 && subRow3[jj] == 0) {
            subRow3[jj] = 1;
            sign++;
          } else if (signOfGroup[j] == 0 && subRow3[jj] == 0) {
            subRow3[jj] = 1;
            sign++;
          }
          jj++;
        }
      }

      // No new flags: release the fixed state whose gradient points most strongly in its marker's
      // direction, or stop when none qualifies.
      if (sign == 0) {
        for (int j = 0; j < selectedState; j++) {
          for (int i = group_a[orderedMarkers[j] - 1]; i < group_a[orderedMarkers[j]]; i++) {
            // maxTau is kept across passes, so a later release needs a gradient larger than any
            // earlier one.
            if (signOfGroup[j] > 0 && tau[i] < 0 && subRow3[j2] == 1) {
              if (-1.0 * tau[i] > maxTau) {
                selectedState0 = j2;
                maxTau = -1.0 * tau[i];
              }
            } else if (signOfGroup[j] < 0 && tau[i] > 0 && subRow3[j2] == 1) {
              if (tau[i] > maxTau) {
                selectedState0 = j2;
                maxTau = tau[i];
              }
            } else if (signOfGroup[j] == 0 && subRow3[j2] == 1) {
              if (Math.abs(tau[i]) > maxTau) {
                selectedState0 = j2;
                maxTau = Math.abs(tau[i]);
              }
            }
            j2++;
          }
        }
        if (selectedState0 >= 0) {
          subRow3[selectedState0] = 0;
        } else {
          return kaptm;
        }
      }
      // Only the first pass may use a lower eigenvector; later passes always follow the largest.
      which = 0;
    } while (countAll < 1000);
    return kaptm;
  }

  double[][] locationScale0(final double[][] mapX, final double[][] frequency,
          final int datasets, final int markers, final int[] dim,
          final int variables, final int[] orderedMarkers, final int iterations,
          final int[] stateOfMarker) {

    final int[] group_a = new int[markers + 1];
    final boolean[] p = new boolean[variables];
    final double[] solution = new double[variables];

    if (!isOrderedMark) {
      // On the unordered path, maxQuad sets R, p and solution; the returned locationAndScale is
      // whatever the last find call stored.
      maxQuad(mapX, datasets, variables, p, solution, markers);
    }
    return locationAndScale;
  }

  void maxQuad(final double[][] mapX, final int datasets,
          final int variables, final boolean[] p, double[] k, final int markers) {
    // Here mapX rows are records and columns are states, the transpose of the layout in
    // locationScale1.
    final double[][] x2 = sweep(mapX);
    final double[] r = s(x2);
    R = 0;

    // A state is kept only when its centred column has a positive norm.
    for (int i = 0; i < variables; i++) {
      if (r[i] > 0) {
        p[i] = true;
        R++;
      } else {
        p[i] = false;
      }
    }
    if (R == 0) {
      JOptionPane.showMessageDialog(env.frame,
              "No significant data vectors to plot: all NAs or a unique value");
      success = false;
      return;
    }

    // normalize packs the kept columns to unit norm, and maxQ returns the top eigenvalue divided
    // by markers.
    maxEv = maxQ(normalize(x2, r, p), datasets, variables, R, k, p, markers);
  }

  double[][] sweep(final double[][] mapX) {
    final int datasets = mapX.length;
    final int variables = mapX[0].length;
    // Subtracts each column's plain mean in place; mapX must have at least one row.
    for (int k = 0; k < variables; k++) {
      double wmean = 0;
      for (int i = 0; i < datasets; i++) {
        wmean += mapX[i][k];
      }
      wmean = wmean / datasets;
      for (int i = 0; i < datasets; i++) {
        mapX[i][k] = mapX[i][k] - wmean;
      }
    }
    return mapX;
  }

  double[] s(final double[][] mapX) {
    final int datasets = mapX.length;
    final int variables = mapX[0].length;
    double wssv[] = new double[variables];

    // Euclidean norm of each column of the already centred matrix.
    for (int k = 0; k < variables; k++) {
      wssv[k] = 0;
      for (int i = 0; i < datasets; i++) {
        wssv[k] += mapX[i][k] * mapX[i][k];
      }
      wssv[k] = Math.sqrt(wssv[k]);
    }
    return wssv;
  }

  double[][] normalize(final double[][] mapX, final double[] ss, final boolean[] p) {
    int j = 0;
    final int datasets = mapX.length;
    final int variables = mapX[0].length;
    // Kept columns move left in place: with p={true,false,true}, column 2 is divided by its norm
    // and written to column 1.
    for (int k = 0; k < variables; k++) {
      if (p[k]) {
        for (int i = 0; i < datasets; i++) {
          mapX[i][j] = mapX[i][k] / ss[k];
        }
        j++;
      }
    }
    return mapX;
  }

  double maxQ(final double[][] x2, final int datasets, final int variables,
          final int R, double[] k, final boolean[] p, final int markers) {
    double sigma2 = 0;
    double[] w = null;

    // With more records than kept states, the eigenproblem uses the R-by-R cross-product matrix.
    if (datasets > R) {
      // R columns with leading dimension variables, as Dsyevx reads it
      final double[] quadratic = new double[variables * R];
      int ii = 0;
      int jj = 0;
      for (int i = 0; i < variables; i++) {
        if (p[i]) {
          jj = 0;
          for (int j = 0; j < variables; j++) {
            if (p[j]) {
              quadratic[ii + jj * variables] = 0;

              // Only entries with ii <= jj are summed, the upper triangle Dsyevx reads with "U".
              if (ii <= jj) {
                for (int m = 0; m < datasets; m++) {
                  quadratic[ii + jj * variables] += x2[m][i] * x2[m][j];
                }
              }
              jj++;
            }
          }
          ii++;
        }
      }

      double[] eigenvalues0 = new double[R];
      int KM = R;
      w = new double[KM];
      Dsyevx(R, quadratic, variables, eigenvalues0, w, KM);
      // k receives the negated top eigenvector.
      sigma2 = eigenvalues0[0] / markers;
      for (int jjj = 0; jjj < R; jjj++) {
        k[jjj] = -w[jjj];
      }
    } else {
      // Otherwise only the records-by-records Gram matrix is formed; sigma2 stays 0 and k is not
      // written.
      final double[] matrixA = new double[datasets * datasets];
      for (int i = 0; i < datasets; i++) {
        for (int j = 0; j < datasets; j++) {
          matrixA[i + j * datasets] = 0;
          for (int m = 0; m < variables; m++) {
            if (p[m]) {
              matrixA[i + j * datasets] += x2[i][m] * x2[j][m];
            }
          }
        }
      }
    }
    return sigma2;
  }

  double[][] locationScale2(final double[][] mapX, final double[][] frequency, final int datasets,
          final int markers, final int[] dim, final int variables,
          final int addNonHypothesis, final int[] stateOfMarker) {
    double[][] up;

    // A single record leaves no matrices of order datasets-1, so the run stops.
    if (datasets == 1) {
      JOptionPane.showMessageDialog(env.frame, "Error: the number of records=1");
      success = false;
      return null;
    }
    if (datasets > 1000) {
      final int opt = JOptionPane.showOptionDialog(env.frame,
              env.dict.get("Number of Records=") + datasets,
              env.dict.get("May take time and memory"),
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
              null, env.options, env.options[0]);
      // Any answer other than the first option cancels the run.
      if (opt > 0) {
        success = false;
        return null;
      }
    }
    up = new double[stateOfMarker.length][];
    for (int i = 0; i < stateOfMarker.length; i++) {
      up[i] = new double[stateOfMarker[i] + 1];
    }
    final double[][] Rmm = new double[markers][];
    final double[] w = new double[markers];
    // ssv[j] is record j's frequency summed over markers, which becomes the diagonal of L.
    final double[] ssv = new double[datasets];
    final boolean[] p = new boolean[markers];
    final double[] mean = new double[variables];

    // weighted centering and QR decomposition per marker
    for (int i = 0; i < markers; i++) {
      p[i] = true;
      w[i] = 0;

      for (int j = 0; j < datasets; j++) {
        w[i] += frequency[i][j];
        ssv[j] += frequency[i][j];
      }
      for (int j = dim[i]; j < dim[i + 1]; j++) {
        mean[j] = 0;
        for (int k = 0; k < datasets; k++) {
          mean[j] += mapX[j][k] * frequency[i][k];
        }
        mean[j] = mean[j] / w[i];
        for (int k = 0; k < datasets; k++) {
          // Each state is centred on its frequency-weighted mean and then scaled by the frequency,
          // so a zero-frequency record becomes 0.
          mapX[j][k] = frequency[i][k] * (mapX[j][k] - mean[j]);
        }
      }
      final int SIG = dim[i + 1] - dim[i];
      Rmm[i] = new double[SIG * SIG];
      // newX holds the marker's states as columns of a column-major datasets-by-SIG matrix.
      final double[] newX = new double[datasets * SIG];
      for (int kk = 0; kk < SIG; kk++) {

        for (int ll = 0; ll < datasets; ll++) {
          newX[kk * datasets + ll] = mapX[dim[i] + kk][ll];
        }
      }
      final double[] tau = new double[SIG];
      // SIG is the smallest workspace dgeqrf and dorgqr accept for SIG columns.
      final int lwork = SIG;
      final double[] work = new double[lwork];
      intW info = new intW(0);
      Dgeqrf.dgeqrf(datasets, SIG, newX, 0, datasets, tau, 0, work, 0, lwork, info);
      // Copies the upper-triangular R factor column by column, so Rmm[i][aa*SIG+bb] is R(bb,aa).
      for (int aa = 0; aa < SIG; aa++) {
        for (int bb = 0; bb < aa + 1; bb++) {
          Rmm[i][aa * SIG + bb] = newX[aa * datasets + bb];
        }
      }
      // dorgqr replaces newX with the orthonormal Q, which overwrites only the records with
      // positive frequency.
      Dorgqr.dorgqr(datasets, SIG, SIG, newX, 0, datasets, tau, 0, work, 0, lwork, info);
      for (int kk = 0; kk < SIG; kk++) {
        for (int ll = 0; ll < datasets; ll++) {
          if (frequency[i][ll] > 0) {
            mapX[dim[i] + kk][ll] = newX[kk * datasets + ll];
          }
        }
      }
    }
    // Both matrices leave out the last record and fill the lower triangle row by row; that
    // record's eigenvector entry is set to 0 below.
    final double[] L2 = new double[(datasets - 1) * (datasets - 1)];
    final double[] L = new double[(datasets - 1) * (datasets - 1)];
    for (int kk = 0; kk < datasets - 1; kk++) {
      for (int ll = 0; ll < kk + 1; ll++) {
        L2[kk * (datasets - 1) + ll] = 0;
        L[kk * (datasets - 1) + ll] = 0;
        for (int i = 0; i < markers; i++) {
          if (p[i]) {
            for (int k = dim[i]; k < dim[i + 1]; k++) {
              // L2 sums products of the Q columns, counted only where both records have positive
              // frequency for the marker.
              if (frequency[i][kk] > 0 && frequency[i][ll] > 0) {
                L2[kk * (datasets - 1) + ll] += mapX[k][kk] * mapX[k][ll];
              }
            }
            // L subtracts each marker's frequency outer product scaled by its total, then adds ssv
            // on the diagonal.
            L[kk * (datasets - 1) + ll] -= frequency[i][kk] * frequency[i][ll]
                    / w[i];
          }
        }
      }
      L[kk * (datasets - 1) + kk] += ssv[kk];
    }
    final double[] lambda = new double[datasets - 1];
    final double[] eigenvector = new double[datasets];
    final double[] beta = new double[datasets];
    // maxEigen sets maxEv, which divides every score below.
    maxEigen(L2, L, datasets - 1, datasets - 1, lambda);

    for (int k = 0; k < datasets; k++) {
      if (k < datasets - 1) {
        eigenvector[k] = lambda[k];
      } else {
        eigenvector[k] = 0;
      }
    }

    final double[] z = new double[variables];
    int existArray;
    double[] X;
    for (int i = 0; i < markers; i++) {
      // A single state is solved directly as (Qᵀe)/R(0,0)/maxEv.
      if ((dim[i + 1] - dim[i]) == 1) {
        z[dim[i]] = 0;
        for (int jj = 0; jj < datasets; jj++) {
          z[dim[i]] = z[dim[i]] + mapX[dim[i]][jj] * eigenvector[jj];
        }
        if (p[i]) {
          z[dim[i]] = z[dim[i]] / Rmm[i][0] / maxEv;
        }
      } else if ((dim[i + 1] - dim[i]) == 2) {
        double[] beta2 = new double[2];
        beta2[1] = 0;
        beta2[0] = 0;
        for (int jj = 0; jj < datasets; jj++) {
          beta2[0] = beta2[0] + mapX[dim[i]][jj] * eigenvector[jj];
          beta2[1] = beta2[1] + mapX[dim[i] + 1][jj] * eigenvector[jj];
        }
        // Back substitution for a 2-by-2 R: Rmm[i][2] is R(0,1) and Rmm[i][3] is R(1,1), so z1 =
        // b1/R(1,1)/maxEv and z0 = (b0 − R(0,1)·b1/R(1,1))/R(0,0)/maxEv.
        z[dim[i]] = (beta2[0] / Rmm[i][0]
                - Rmm[i][2] * beta2[1] / Rmm[i][0] / Rmm[i][3]) / maxEv;
        z[(dim[i] + 1)] = beta2[1] / Rmm[i][3] / maxEv;
      } else {
        existArray = dim[i + 1] - dim[i];
        X = new double[existArray];
        for (int jj = 0; jj < existArray; jj++) {
          X[jj] = 0;
          for (int kk = 0; kk < datasets; kk++) {
            X[jj] = X[jj] + mapX[dim[i] + jj][kk] * eigenvector[kk];
          }
        }
        // back substitution with the triangular factor
        for (int jj = existArray - 1; jj >= 0; jj--) {
          double sumOfR = 0;
          for (int kk = jj; kk < existArray; kk++) {
            // z holds the solved values already divided by maxEv
            sumOfR += Rmm[i][kk * existArray + jj] * z[dim[i] + kk] * maxEv;
          }
          // When kk equals jj, z still holds 0 from allocation, so the diagonal adds nothing to
          // sumOfR.
          z[dim[i] + jj] = (X[jj] - sumOfR) / Rmm[i][jj * existArray + jj]
                  / maxEv;
        }
      }
    }
    int countOfMLE = 0;
    for (int i = 0; i < markers; i++) {
      double resultEV = 0;
      for (int j = 0; j < datasets; j++) {
        resultEV = resultEV + eigenvector[j] * frequency[i][j];
      }
      double eqw = resultEV / w[i];
      double wCtdz = 0;
      for (int j = dim[i]; j < dim[i + 1]; j++) {
        wCtdz = wCtdz - mean[j] * z[j];
      }
      // Location is the frequency-weighted mean of the eigenvector over the marker's records minus
      // the means times the scores.
      up[i][0] = wCtdz + eqw;
      for (int jj = dim[i]; jj < dim[i + 1]; jj++) {
        up[i][(jj - dim[i]) + 1] = z[countOfMLE];
        countOfMLE++;
      }
    }

    return up;
  }

  double[] calcA(final double[] a, double[] b, final double[] c, final int datasets,
          final int variables) {
    // Here a is a symmetric matrix of order datasets stored in its lower triangle and b holds
    // variables rows of datasets entries each; locationScale1 passes markers as datasets.
    double resultW = 0;
    double[] TaB;
    TaB = new double[datasets * variables];

    for (int j = 0; j < variables; j++) {
      for (int k = 0; k < datasets; k++) {
        TaB[j * datasets + k] = 0;
        for (int ii = 0; ii < datasets; ii++) {
          if (k > ii) {
            // Reads the symmetric a from its lower triangle, so TaB row j is a times row j of b.
            TaB[j * datasets + k] += a[k * datasets + ii] * b[j * datasets + ii];
          } else {
            TaB[j * datasets + k] += a[ii * datasets + k] * b[j * datasets + ii];
          }
        }
      }
    }
    for (int j = 0; j < variables; j++) {
      for (int k = 0; k <= j; k++) {
        resultW = 0;
        for (int ii = 0; ii < datasets; ii++) {
          resultW += b[k * datasets + ii] * TaB[j * datasets + ii];
        }
        // Lower triangle of c becomes b·a·bᵀ minus the old c, reusing the array c.
        c[j * variables + k] = resultW - c[j * variables + k];
      }
    }
    for (int j = 0; j < datasets * variables; j++) {
      // b is overwritten with b·a, which later steps of the caller read.
      b[j] = TaB[j];
    }
    return c;
  }

  int gradient(final double[] L, final double[] B, final int variables,
          final int R, final double tau, final double[] x, final double[] tau2) {
    // Only components fixed at zero get a value, −(Lx)+tau·(Bx) read symmetrically from the lower
    // row-major triangle; the return value is always 1.
    for (int jj = 0; jj < R; jj++) {
      tau2[jj] = 0;
      if (x[jj] == 0) {
        for (int ii = 0; ii < R; ii++) {
          if (jj > ii) {
            tau2[jj] = tau2[jj] - L[variables * jj + ii] * x[ii] + tau * B[variables * jj + ii] * x[ii];
          } else {
            tau2[jj] = tau2[jj] - L[variables * ii + jj] * x[ii] + tau * B[variables * ii + jj] * x[ii];
          }
        }
      }
    }
    return 1;
  }

  void subMatrix(final int row, final double[] m, final double[] subM, final int[] slct) {
    int countRandom = 0;
    int countOfMarkers = 0;
    int k2;
    int k1 = 0;
    // Keeps the rows and columns not listed in slct, packing the lower triangle with row stride
    // row; slct must ascend and end with -1.
    for (int k = 0; k < row; k++) {
      if (slct[countRandom] == k) {
        countRandom++;
        continue;
      }
      k1 = 0;
      k2 = 0;
      for (int ii = 0; ii <= k; ii++) {
        if (slct[k2] == ii) {
          k2++;
          continue;
        }

        subM[countOfMarkers * row + k1] = m[k * row + ii];
        k1++;
      }
      countOfMarkers++;
    }
  }

  double sum(final double[] x2, final int datasets) {
    double result = 0;
    for (int i = 0; i < datasets; i++) {
      result = result + x2[i];
    }
    return result;
  }

  int numTrue(final boolean[] aB, final int start, final int end) {
    int result = 0;

    for (int i = start; i < end; i++) {
      if (aB[i]) {
        result++;
      }
    }
    return result;
  }

  void superVector(final int variables, final double[] eigenvector,
          double[] x, final int[] slct) {
    int countOfMarkers = 0;
    int countRandom = 0;

    for (int i = 0; i < variables; i++) {
      // Inverse of subMatrix for a vector: listed indices get 0, the others take the reduced
      // entries in order.
      if (slct[countRandom] == i) {
        x[i] = 0;
        countRandom++;
      } else {
        x[i] = eigenvector[countOfMarkers];
        countOfMarkers++;
      }
    }
  }

  double ip(final double[] x2, final double[] y2, final int markers) {
    double result = 0;
    for (int i = 0; i < markers; i++) {
      result = result + x2[i] * y2[i];
    }
    return result;
  }

  /**
   * Inner product weighted by the inverse of the positive entries of genotypes.
   */
  final double wip(final double[] mapX, final double[] frequency, final double[] genotypes,
          final int datasets) {
    double result = 0;
    for (int i = 0; i < datasets; i++) {
      // Records with a non-positive weight are skipped; weights {2,0}, mapX {1,3} and frequency
      // {4,5} give 1*4/2=2.
      if (genotypes[i] > 0) {
        result = result + mapX[i] * frequency[i] / genotypes[i];
      }
    }
    return result;
  }

  public void inv(final double[] a, final int markers) {
    // dsytrf factors the upper triangle in place and dsytri turns it into the inverse, still in
    // the upper triangle of a.
    final int[] ipiv = new int[markers];
    Dsytrf(a, markers, ipiv);
    Dsytri(a, markers, ipiv);
  }

  ArrayList<double[][]> invU(final ArrayList<double[][]> a) {
    final ArrayList newW2 = new ArrayList();
    for (int i = 0; i < a.size(); i++) {
      final double[][] temp = a.get(i);
      // A 1-by-1 block is replaced by its reciprocal square root.
      if (temp.length == 1) {
        double[][] temp2 = new double[1][1];
        temp2[0][0] = 1.0 / Math.sqrt(temp[0][0]);
        newW2.add(temp2);
      } else {
        newW2.add(new double[temp.length][temp.length]);
      }
    }
    return newW2;
  }

  double[] ginv(final double[] A, final int markers) {
    final double[] result = new double[markers * markers];
    double[] w = new double[markers];
    intW info = new intW(0);

    try {
      // Dsyev overwrites A with the eigenvectors as columns, each starting at A[k*markers].
      info = Dsyev(A, markers, markers, w);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(env.frame, "Dsyev Error");
    }

    // Pseudo-inverse as the sum of v·vᵀ/w over eigenvalues above TINY, written only on the lower
    // triangle; with eigenvalues {0,2} only the second vector contributes, halved.
    for (int i = 0; i < markers; i++) {
      for (int j = 0; j <= i; j++) {
        result[i * markers + j] = 0;
        for (int k = 0; k < markers; k++) {
          if (w[k] > TINY) {
            result[i * markers + j] = result[i * markers + j]
                    + A[k * markers + i] * A[k * markers + j] / w[k];
          }
        }
      }
    }
    return result;
  }

  /**
   * LAPACK
   */
  public intW Dsyev(final double[] A, final int lda, final int n, double[] w) {
    // Every wrapper first calls with LWORK=-1 so LAPACK reports the optimal workspace size, then
    // calls again with that size.
    final double[] dummy = new double[1];
    intW info = new intW(0);
    int LWORK = -1;

    // To get optimal size of work
    Dsyev.dsyev("V", "U", n, A, 0, lda, w, 0, dummy, 0, LWORK, info);
    LWORK = (int) dummy[0];
    double[] work = new double[LWORK];
    Dsyev.dsyev("V", "U", n, A, 0, lda, w, 0, work, 0, LWORK, info);
    return info;
  }

  /**
   * LAPACK
   */
  public intW Dsyevr(final double[] A, final int lda, final int n, final double[] w, final double[] z) {
    // Range "I" with IL=IU=n selects only the largest eigenvalue and its vector.
    double ABSTOL_DLAMCH = Dlamch.dlamch("S");
    double VL = 0.0;
    double VU = 0.0;
    intW M = new intW(1);
    int[] ISUPPZ = new int[2];
    intW info = new intW(0);
    int lwork = -1;
    int liwork = -1;
    double[] work = new double[1];
    int[] iwork = new int[1];

    // To get optimal size of work
    Dsyevr.dsyevr("V", "I", "U", n, A, 0, lda, VL, VU, n, n,
            ABSTOL_DLAMCH, M, w, 0, z, 0, lda, ISUPPZ, 0, work, 0, lwork,
            iwork, 0, liwork, info);
    lwork = (int) work[0];
    work = new double[lwork];
    liwork = iwork[0];
    iwork = new int[liwork];
    Dsyevr.dsyevr("V", "I", "U", n, A, 0, lda, VL, VU, n, n,
            ABSTOL_DLAMCH, M, w, 0, z, 0, lda, ISUPPZ, 0, work, 0, lwork,
            iwork, 0, liwork, info);

    return info;
  }

  public intW Dsytrf(final double[] a, final int n, final int[] ipiv) {
    double[] work = null;
    final double[] dummy = new double[1];
    int lwork = -1;
    intW info = new intW(0);

    // To get optimal size of work
    Dsytrf.dsytrf("U", n, a, 0, n, ipiv, 0, dummy, 0, lwork, info);
    lwork = (int) dummy[0];
    work = new double[lwork];
    Dsytrf.dsytrf("U", n, a, 0, n, ipiv, 0, work, 0, lwork, info);
    return info;
  }

  public intW Dsytri(final double[] a, final int n, final int[] ipiv) {
    intW info = new intW(0);
    double[] work = new double[n];
    Dsytri.dsytri("U", n, a, 0, n, ipiv, 0, work, 0, info);
    return info;
  }

  intW Dsyevx(final int markers, double[] A, final int variables, final double[] w, final double[] z, final int KM) {
    double abstol = 2 * Dlamch.dlamch("S");
    intW M = new intW(0);
    // IL=IU=markers selects only the largest eigenvalue; its vector goes to z with leading
    // dimension KM, and A is destroyed.
    int IL = markers;
    int IU = markers;
    int[] iwork = new int[5 * markers];
    int[] ifail = new int[markers];
    double[] work;
    double[] dummy = new double[1];
    int LWORK = -1;
    intW info = new intW(0);

    // To get optimal size of work
    Dsyevx.dsyevx("V", "I", "U", markers, A, 0, variables, 0.0, 0.0, IL, IU,
            abstol, M, w, 0, z, 0, KM, dummy, 0, LWORK, iwork, 0, ifail, 0, info);
    LWORK = (int) dummy[0];
    work = new double[LWORK];
    Dsyevx.dsyevx("V", "I", "U", markers, A, 0, variables, 0.0, 0.0, IL, IU,
            abstol, M, w, 0, z, 0, KM, work, 0, LWORK, iwork, 0, ifail, 0, info);
    return info;
  }

  intW Dsygvx(final int markers, final double[] A, final int variables, final double[] B,
          final double[] w, final double[] z, final int KM) {
    double abstol = 2 * Dlamch.dlamch("S");
    intW M = new intW(0);
    // Solves A·x = λ·B·x for the largest eigenvalue only; LAPACK overwrites A, and B with its
    // Cholesky factor.
    int IL = markers;
    int IU = markers;
    int[] iwork = new int[5 * markers];
    int[] ifail = new int[markers];
    double[] work;
    double[] dummy = new double[1];
    int LWORK = -1;
    intW info = new intW(0);

    // To get optimal size of work
    Dsygvx.dsygvx(1, "V", "I", "U", markers, A, 0, variables, B, 0, variables,
            0.0, 0.0, IL, IU, abstol, M, w, 0, z, 0, KM, dummy, 0, LWORK, iwork, 0, ifail, 0, info);
    LWORK = (int) dummy[0];
    work = new double[LWORK];
    Dsygvx.dsygvx(1, "V", "I", "U", markers, A, 0, variables, B, 0, variables,
            0.0, 0.0, IL, IU, abstol, M, w, 0, z, 0, KM, work, 0, LWORK, iwork, 0, ifail, 0, info);
    return info;
  }
}
