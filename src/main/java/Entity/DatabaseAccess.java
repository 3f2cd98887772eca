/*
 * Runs a SQL query over JDBC and returns the first column as strings, or counts the rows of a
 * result. Both public methods load a driver and build a URL from the stored host, port and
 * database name. postgresql defaults to port 5432, oracle uses the thin form with default port
 * 1521, and access is treated as odbc; any other type goes to Suicide.commit. Both methods also
 * rewrite the type field, so postgresql7.3 becomes postgresql and access becomes odbc for later
 * calls. Each call opens its own connection in con.
 */
package Entity;

import TAD.TRAD;

import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DatabaseAccess {
    private String IP;
    private String user;
    private String passwd;
    private String type;
    private String port;
    private String dbName;
    private String enc;
    /**
     * Holds the connection of the latest call, closed just before that call returns its result.
     */
    private Connection con =null;
    private TRAD env;
    /**
     * Timeouts in milliseconds for the HTTP reachability check, which only execSQL makes.
     */
    private int readTimeout = 500;
    private int connectTimeout = 500;

    public DatabaseAccess(String IP,String user, String passwd, String type,String port,String dbName,String enc,TRAD env){
        this.IP = IP;
        this.user = user;
        this.passwd = passwd;
        this.type = type;
        this.port = port;
        this.dbName = dbName;
        this.enc = enc;
        this.env = env;
    }

    /**
     * Returns column 1 of each row, starting at row fetchSize, with MaxRows as the row limit (-1
     * for none).
     */
    public Vector execSQL(String sql,int fetchSize,int MaxRows) throws Exception{
        String addressAndName = "";
        // Loading the class registers the driver with DriverManager. type is reset to the JDBC
        // subprotocol that the URL below uses.
        if (this.type.equals("postgresql") || this.type.equals("postgresql7.3")){
            Class.forName("org.postgresql.Driver");
            if (port != null && !port.equals("")){
                addressAndName = "//" + IP+":"+port +"/";
            }else{
                addressAndName = "//" + IP+":5432/";
            }
            this.type = "postgresql";
        }else if(this.type.equals("access") || this.type.equals("odbc")){
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            this.type = "odbc";
        }else if (this.type.equals("oracle")){
            Class.forName("oracle.jdbc.driver.OracleDriver");
            if (port != null && !port.equals("")){
                addressAndName = "thin:@" + IP+":"+port+":";
            }else{
                addressAndName = "thin:@" + IP+":1521:";
            }
        }else {
            Suicide suicide = new Suicide();
            suicide.commit("Unsupproted database Type",type,env);
        }
        String urlForDriverType = "jdbc:"+type+":"+addressAndName+dbName ;
        // Before JDBC, an HTTP connect to the host and port with 500 ms timeouts checks
        // reachability (ODBC names a local data source: no check). On failure it shows a dialog
        // and returns null.
        String urlForCheck = "http://"+addressAndName.replaceAll("^//|^thin:@|[/:]$","")+"/";
        if (!addressAndName.equals("")){
            URL url=new URL(urlForCheck);
            URLConnection connection=url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            try{
                connection.connect();
            }catch (Exception e){
                JOptionPane.showMessageDialog(env.frame,env.dict.get("Can not connect to ")+urlForCheck);
                return null;
            }
        }

        try{
            con = DriverManager.getConnection(urlForDriverType,user,passwd);
        }catch(SQLTimeoutException e){
            throw e;
        }catch(SQLException e){
            SQLException ex = e;
            while(ex != null){
                System.err.printf("%s: %s%n",ex.getSQLState(),ex.getMessage());
                ex = ex.getNextException();
            }
            throw e;
        }

        // A scrollable result set is required for the absolute and last positioning calls.
        java.sql.Statement statement = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,
                java.sql.ResultSet.CONCUR_UPDATABLE);


        ResultSet rs = statement.executeQuery(sql);


        // Positions on row fetchSize (1-based), so earlier rows are skipped; fetchSize 1 starts at
        // the first row.
        rs.absolute(fetchSize);
        String oline = rs.getString(1);
        if (oline == null){
            oline = "NA";
        }else if (oline.equals("") || oline.equals(" ") ||oline.equals("\u3000") || oline.equals("\t")){
            oline = "NA";
        }
        Vector vdata = new Vector();
        if (this.type.equals("postgresql7.3")){
            vdata.addElement(oline);
        }else{
            vdata.addElement(oline);
        }
        // j counts rows taken, starting after the first. With MaxRows 3 it adds rows two and three
        // and stops with j at 4; a MaxRows below 2 still lets one extra row in.
        int j=2;
        while(rs.next()){
            String line = rs.getString(1);
            if (line == null){
                line = "NA";
            }
            if (line != null && (line.equals("") || line.equals(" ") ||line.equals("\u3000") || line.equals("\t"))){
                line = "NA";
            }
            if (this.type.equals("postgresql7.3")){
                vdata.addElement(line);
            }else{
                vdata.addElement(line);
            }
            j++;
            if (MaxRows != -1 && j > MaxRows){
                break;
            }

        }
        rs.close();
        con.close();
        return(vdata);
    }

    /**
     * Returns the row count of the query as a string by moving to the last row; there is no
     * reachability check here.
     */
    public String getLength(String sql) throws Exception{
        String addressAndName = "";
        if (this.type.equals("postgresql") || this.type.equals("postgresql7.3")){
            Class.forName("org.postgresql.Driver");
            if (port != null && !port.equals("")){
                addressAndName = "//" + IP+":"+port +"/";
            }else{
                addressAndName = "//" + IP+":5432/";
            }
            this.type = "postgresql";
        }else if(this.type.equals("access") || this.type.equals("odbc")){
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            this.type = "odbc";
        }else if (this.type.equals("oracle")){
            Class.forName("oracle.jdbc.driver.OracleDriver");
            if (port != null && !port.equals("")){
                addressAndName = "thin:@" + IP+":"+port+":";
            }else{
                addressAndName = "thin:@" + IP+":1521:";
            }
        }else {
            Suicide suicide = new Suicide();
            suicide.commit("Unsupported database type",type,env);
        }
        String  DBurl= "jdbc:"+type+":"+addressAndName+dbName  ;

        con = DriverManager.getConnection(DBurl,user,passwd);
        java.sql.Statement stmt = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,
                java.sql.ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = stmt.executeQuery(sql);
        // last() is false when the result has no rows.
        if (!rs.last()){
            Suicide suicide = new Suicide();
            suicide.commit("database access error",DBurl,env);
        }
        // The last row's 1-based number is the count: 250 rows give "250".
        String length = String.valueOf(rs.getRow());
        rs.close();
        con.close();
        return length;
    }

}
