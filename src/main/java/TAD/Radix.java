/*
 * Keeps a current Relation, set by to or from, next to the environment's utility and dialog, and
 * converts elapsed-time text into signed milliseconds.
 */
package TAD;

import javax.swing.JDialog;

class Radix {
    TRAD env;
    Utility util;
    JDialog dg0;

    Relation rel;

    Radix (TRAD ENV, Utility UTIL) {
        env = ENV;
        util = UTIL;
        dg0 = env.dg0;
    }

    void to(Relation r0) {
        rel = r0;

    }

    void from(Relation r1) {
        rel = r1;
    }

    /**
     * Reads hours:minutes:seconds.millis; a leading minus on the hours field negates the whole
     * sum, so -1:30 gives -5400000.
     */
    public static long parseElapsedTime(String s) {
        // Empty text, and any parse failure inside the try, yields Long.MIN_VALUE as a no-value
        // marker.
        if (s.equals("")) {
            return Long.MIN_VALUE;
        }
        String[] ss = s.split(":");
        int l = ss.length;
        long m = 0L;
        long m0 = 0L;
        boolean minus = false;

        m0 = Long.parseLong(ss[0]);
        if (ss[0].startsWith("-")) {
            minus = true;
            m0 = Math.abs(m0);
        }
        try {
            if (l >= 1) {
                m += m0 * 60L * 60L * 1000L;
            }
            if (l >= 2) {
                m += Long.parseLong(ss[1]) * 60L * 1000L;
            }
            if (l == 3) {
                String[] ss0 = ss[2].split("\\.");
                m += Long.parseLong(ss0[0]) * 1000L;
                if (ss0.length == 2) {
                    m += Long.parseLong(ss0[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return Long.MIN_VALUE;
        }
        // Example: 01:02:03.250 gives 3600000 + 120000 + 3000 + 250 = 3723250.
        if (minus) {
            return -m;
        } else {
            return m;
        }
    }

}
