/*
 * Opens an input stream for a URL string, showing a red status message while connecting and a
 * white one once the stream is open; failures to open it show an error dialog and return null.
 */
package TAD;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Webにアクセスするためのクラス。
 *
 */
class Http{

	TRAD env;
    Http( TRAD env ){
	super();
		this.env = env;
	}

    /**
     * 入力ストリームを取得する。
	 */
    public InputStream getInputStream( String str ){
		InputStream	is = null;

		try{
			URL	url = new URL( str );
			env.setBottomPanel( env.dict.get("Checking validity of URL typed"), Color.RED );
			// The cast needs an http or https URL; other schemes give a different connection class
			// and the cast throws ClassCastException.
			HttpURLConnection	httpurlconn = (HttpURLConnection)url.openConnection();
			is = httpurlconn.getInputStream();

			env.setBottomPanel( env.dict.get("URL Validated"), Color.WHITE );
		}
		catch( FileNotFoundException exception ){
			// Caught before IOException because it is a subclass; HttpURLConnection raises it for
			// a missing resource such as a 404.
			JOptionPane.showMessageDialog( env.frame, exception.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE );
			return	null;
		}
		catch( MalformedURLException exception ){
			JOptionPane.showMessageDialog( env.frame, exception.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE );
			return	null;
		}
		catch( IOException exception ){
			exception.printStackTrace( System.err );
			JOptionPane.showMessageDialog( env.frame, env.dict.get("Open error")+" "+str, env.dict.get("Error"), JOptionPane.ERROR_MESSAGE );
			return null;
		}

		return	is;
	}
}
