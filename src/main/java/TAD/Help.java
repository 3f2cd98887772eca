/*
 * Opens help pages in the program's HTML browser; every show overload ends in show(dir, page),
 * which builds dir + "help." + langCode + "/" + page.
 */
package TAD;

/**
 * ヘルプを表示するクラス。
 *
 */
public class Help{
	TRAD	env;
	String	langCode = "en";

    public Help( TRAD env ){
	super();
		this.env = env;
	}

    /**
     * ローカルのトップページへアクセスする。
	 */
	public void show(){
		show( env.getHelpDir(), "index.htm" );
	}

    public void show( String page ){
		show( env.getHelpDir(), page );
	}

    /**
     * ヘルプを表示するメソッド。
     * @param dir ヘルプディレクトリ
     * @param page 選んでいるページ
	 */
    public void show( String dir, String page ){
		// langCode is only ever switched to "ja" here and never back to "en".
		if( env.langs.DefaultLanguage.equals("Japanese") )
			langCode = "ja";
		String	url = dir +"help." + langCode + "/" + page;
		new HtmlBrowser(env).show( url );
	}
}
