/*
 * Copies a data file from a URL into a temporary file, leaving out the first offset lines, and
 * keeps a disk cache of downloads in the cache folder under the system temp directory. Each
 * constructor first runs updateCacheList, which rewrites CacheList.txt, whose lines hold a url, a
 * time in milliseconds and a cache file path. An entry for this url younger than a day replaces
 * url with the cached path; an older or missing one makes name a new .data path to download into.
 * getDatafile then reads the network stream or that local file, writing the lines past offset to a
 * temp file and, for a download, every line to name. convertToVector reads such a file back as a
 * Vector of lines.
 */
package Entity;

import TAD.TRAD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DatafileAccess {
    private String url;
    private File file = null;
    /**
     * Number of leading lines getDatafile leaves out of the returned file.
     */
    private int offset;
    /**
     * Path of the cache file a download is copied into; an empty value means no copy is written.
     */
    private String name;
    private boolean stdio = false;
    private int limit  = 7;//cache limit days
    private int readTimeout = 500;
    private int connectTimeout = 500;
    private TRAD env;

    public DatafileAccess(String url,int offset,TRAD env){
        this.url = url;
        this.offset = offset;
        this.env = env;
        // name must start empty, because updateCacheList tests it to tell whether a matching entry
        // gave a path.
        name = "";
        this.updateCacheList();

    }
    public DatafileAccess(String url,int offset,boolean stdio,TRAD env){
        this.stdio = stdio;
        this.url = url;
        this.offset = offset;
        this.env = env;
        name = "";
        this.updateCacheList();
    }

    public File getDatafile(String enc){
        try{
            Object contents = new Object();

            PrintStream data = null;
            // A url in the cache folder is opened as a local file path instead of being fetched.
            if(!url.startsWith(tmpdirName+"cache")){
                URL sourceUrl= new URL(this.url);
                URLConnection con=sourceUrl.openConnection();
                con.setConnectTimeout(this.connectTimeout);
                con.setReadTimeout(this.readTimeout);
                try{
                    con.connect();
                }catch (Exception e){
                    JOptionPane.showMessageDialog(env.frame,env.dict.get("Can not connect to ")+url);
                    return null;
                }
                // Only an InputStream result is copied below; the content handler decides the
                // type.
                contents = con.getContent();
                // The cache copy is opened only when updateCacheList chose a path.
                if(this.name != null && !name.equals("")){data = new PrintStream(new FileOutputStream(new File(this.name)));}
            }else{
                contents = new FileInputStream(this.url);
            }
            if( contents instanceof InputStream ){
                BufferedReader br = new BufferedReader(new InputStreamReader((InputStream) contents,enc));
                // The stream's toString text serves as the temp-file prefix.
                if(!this.createFile(contents.toString())){
                    System.out.println("fail to create temporary File.");
                    return null;
                }
                PrintStream out = new PrintStream( new FileOutputStream(this.file));
                String line = br.readLine();
                int j=0;
                while(line != null){
                    // Lines are numbered from 0, so offset 2 leaves out the first two lines; the
                    // cache copy still gets every line.
                    if(j>=this.offset){out.println(line);}
                    if(data != null){data.println(line);}
                    line = br.readLine();
                    j++;
                }
                out.close();
                br.close();
                if(data != null){data.close();}
                // The temp file is removed when the JVM exits, so callers must read it before
                // then.
                this.file.deleteOnExit();
            }else{
                if(stdio){System.out.println(contents.toString());}
                return null;
            }
        }catch(Exception e){
            System.out.println("DatafileAccess:"+e);
            Suicide suicide = new Suicide();
            suicide.commit(e.toString(),url,env);
        }
        if(stdio){System.out.println("Success to get file");}
        return this.file;
    }

    /**
     * A length of null, "null" or "" reads every line; "3" stops after three lines. A non-numeric
     * length throws and goes to Suicide.commit.
     */
    public Vector convertToVector(File file,String length){
        int l = -1;
        try{
            if(length != null && !length.equals("null") && !length.equals("")){
                l=  Integer.parseInt(length);
            }
            // No charset is given here, matching the default encoding that getDatafile's
            // PrintStream used to write the file.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            Vector vdata = new Vector();
            String line = br.readLine();
            int j=0;
            while(line != null){
                vdata.addElement(line);
                line = br.readLine();
                j++;
                if(length != null && !length.equals("null")  && !length.equals("")){
                    if(l != -1 && j >= l){break;}
                }
            }
            br.close();

            return vdata;
        }catch(Exception e){
            System.out.println(e);
            Suicide suicide = new Suicide();
            suicide.commit(e.toString(),file.getAbsolutePath(),env);
        }
        return null;
    }

    /**
     * Field initializers run before the constructor body, so this is set when updateCacheList
     * runs, even though it is declared below.
     */
    private String tmpdirName=System.getProperty("java.io.tmpdir")+File.separator;

    private void updateCacheList(){
        try{
            // If CacheList.txt or the cache folder is missing, this throws into the empty catch.
            // name then stays empty, and nothing is cached.
            BufferedReader br =new BufferedReader(new InputStreamReader(new FileInputStream(tmpdirName+"cache"+File.separator+"CacheList.txt")));
            String Newlistname = String.valueOf(System.currentTimeMillis());
            PrintStream List = new PrintStream(new FileOutputStream(tmpdirName+"cache"+File.separator+Newlistname));
            String line = br.readLine();
            if(this.stdio){System.out.println(line);}
            while(line != null){
                StringTokenizer st = new StringTokenizer(line," ");
                // A blank or one-token line throws, and the catch ends the update before the move,
                // so CacheList.txt is left unchanged.
                if(st.nextToken().equals(this.url)){
                    long time = Long.parseLong(st.nextToken());
                    // An entry under a day old replaces url with its cached file path, so
                    // getDatafile reads that file instead of downloading.
                    if((System.currentTimeMillis()-time) < (24*60*60*1000)){//under 1day
                        this.url = st.nextToken();
                        List.println(line);
                    }else{
                        this.name = tmpdirName+"cache"+File.separator+Newlistname+".data";
                        List.println(this.url+" "+String.valueOf(System.currentTimeMillis())+" "+this.name);
                    }
                }else{
                    long time = Long.parseLong(st.nextToken());
                    // Other entries are kept only while younger than limit days; with limit 7 that
                    // is 604800000 ms.
                    if((System.currentTimeMillis()-time) < (24*60*60*1000*this.limit)){//under limit days
                        List.println(line);
                    }
                }
                line = br.readLine();
            }
            // With no matching entry, a new entry is added unless the url is in the cache folder.
            if(this.name.equals("")){
                this.name = tmpdirName+"cache"+File.separator+Newlistname+".data";
                if(this.stdio){System.out.println(this.name);}
                if(!this.url.startsWith(tmpdirName+"cache")){List.println(this.url+" "+String.valueOf(System.currentTimeMillis())+" "+this.name);}
            }
            List.close();
            br.close();
            // The rewritten list replaces CacheList.txt only after all lines have been processed.
            if(!this.name.equals("")){Files.move(Paths.get(tmpdirName+"cache"+File.separator+Newlistname),Paths.get(tmpdirName+"cache"+File.separator+"CacheList.txt"), StandardCopyOption.REPLACE_EXISTING);}
        }catch(Exception e){

        }
    }

    private boolean createFile(String prefix){
        try{
            // Sets the file field that getDatafile writes into; any failure is reported as false.
            file = java.io.File.createTempFile(prefix, "");
        }catch(Exception e){
            return false;
        }
        return true;
    }
}
