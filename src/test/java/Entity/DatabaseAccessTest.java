/*
 * Tests DatabaseAccess against a running PostgreSQL server. The first test builds a throwaway
 * table, reads its text column back through execSQL and getLength, then drops the table. The
 * second asks for an unsupported database type and checks that the error dialog and the thrown
 * exception carry the same message. Each test starts the application through AppFixture first,
 * because DatabaseAccess takes the TRAD env.
 */
package Entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import TAD.AppFixture;
import TAD.TRAD;

import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Runs against the local PostgreSQL; settings from PGHOST PGPORT PGUSER PGPASSWORD PGDATABASE,
// defaulting to localhost 5432 tad tad tad (what .ci/run makes).
class DatabaseAccessTest {

  /**
   * Returns the environment value, or the default when the variable is unset or empty; with PGPORT
   * unset, for example, the port is "5432".
   */
  static String setting(String name, String value) {
    String v = System.getenv(name);
    return v == null || v.equals("") ? value : v;
  }

  String host = setting("PGHOST", "localhost");
  String port = setting("PGPORT", "5432");
  String user = setting("PGUSER", "tad");
  String password = setting("PGPASSWORD", "tad");
  String db = setting("PGDATABASE", "tad");

  @Test
  void execSQLReadsTheFirstColumnFromARowOnWithBlanksAsNA() throws Exception {
    TRAD env = AppFixture.start();
    // The process id in the table name keeps concurrent runs against one database from clashing.
    String table = "entity_test_" + ProcessHandle.current().pid();
    try (Connection con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + db, user, password)) {
      con.createStatement().execute("CREATE TABLE " + table + " (n int, v text)");
      try {
        PreparedStatement insert = con.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
        // Rows n = 0 to 4 get these values, so the blank string and the SQL NULL sit at n = 2 and
        // 3.
        String[] values = {"a", "b", "", null, "c"};
        for (int i = 0; i < values.length; i++) {
          insert.setInt(1, i);
          insert.setString(2, values[i]);
          insert.execute();
        }
        String sql = "SELECT v FROM " + table + " ORDER BY n";
        DatabaseAccess access = new DatabaseAccess(host, user, password, "postgresql", port, db, "UTF-8", env);
        // Reading starts at row 2, so "a" is left out; the blank and the NULL both come back as
        // "NA", and the other three of the four rows come back as stored.
        assertEquals(List.of("b", "NA", "NA", "c"), access.execSQL(sql, 2, -1));
        // getLength counts all five rows, blank and NULL included, and returns the count as a
        // string.
        assertEquals("5", access.getLength(sql));
        // the older type name is the same driver
        assertEquals("5", new DatabaseAccess(host, user, password, "postgresql7.3", port, db, "UTF-8", env).getLength(sql));
      } finally {
        // Dropping in finally removes the table even when an assertion fails.
        con.createStatement().execute("DROP TABLE " + table);
      }
    }
  }

  @Test
  void anUnsupportedDatabaseTypeIsReportedAndStopsTheCall() throws Exception {
    TRAD env = AppFixture.start();
    AtomicReference<Object> shown = new AtomicReference<>();
    // Closes the error dialog from another thread, keeping its message.
    Thread closer = new Thread(() -> {
      for (int i = 0; i < 200 && shown.get() == null; i++) {
        for (Window w : Window.getWindows()) {
          // A showing JDialog whose first content component is a JOptionPane is taken to be the
          // error message box.
          if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
            shown.set(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
            // The dispose is queued on the event thread, where Swing windows are changed.
            SwingUtilities.invokeLater(w::dispose);
          }
        }
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    });
    closer.start();
    DatabaseAccess access = new DatabaseAccess(host, user, password, "mysql", port, db, "UTF-8", env);
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> access.execSQL("SELECT 1", 1, -1));
    // Joining ensures the poller has either recorded the message or given up before shown is
    // compared.
    closer.join();
    assertEquals(e.getMessage(), shown.get());
    assertEquals(env.dict.get("Unsupproted database Type") + ": mysql", e.getMessage());
  }
}
