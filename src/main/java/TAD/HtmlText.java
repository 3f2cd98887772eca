/*
 * Shows text in a dialog and lets the user edit it, either in the dialog itself or in an external
 * editor program. showAndEdit either shows read-only HTML and lets a timer task hide the dialog
 * once it loses focus, or shows an editable text area in an application-modal dialog and returns
 * the new text. textEditor and htmlEditor pick a command and call edit, which writes a temporary
 * file, runs the command on a worker thread that stores the Process in a shared field, waits for
 * it and reads the file back. Ctrl+W in its text components hands their text to the introduction
 * setter.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * HTMLを表示するクラス。
 *
 */
class HtmlText{
	TRAD env;
	MyJDialog dialog; //表示に用いるダイアログ

	Dictionary dict;
	Utility util;
	JFrame frame;
	double expand;

	Process process; //外部のエディタ起動のため
	Timer timer; //フォーカスを見るタイマー、ダイアログを隠すと止める
	int flag;	//OKボタンで閉じたら0、それ以外は1

    HtmlText( TRAD env ){
		super();
		this.env = env;
		this.dict = env.dict;
		this.util = env.util;
		this.frame = env.frame;
		this.expand = env.expand;
	}

    /**
     * showAndEdit calls dialog methods directly, so display needs an instance built with this
     * constructor.
     */
    HtmlText( TRAD env, MyJDialog dialog ){
		super();
		this.env = env;
		this.dialog = dialog;
		this.dict = env.dict;
		this.util = env.util;
		this.frame = env.frame;
		this.expand = env.expand;
	}

	public void show( JPanel topPanel, String text, Rectangle bounds ){
		showAndEdit( topPanel, text, false, null, bounds );
	}
	/**
	 * テキストを表示し、編集可能なら編集結果を返すメソッド。
	 * @param topPanel TOP用のパネル
	 * @param text テキスト
	 * @param editable 編集可能かどうか
	 * @param filenameForSave 保存用のファイル名
	 * @param bounds 境界
	 * @return 変更されたテキスト。変更がなければnull。
	 */
    public String showAndEdit( JPanel topPanel, String text, boolean editable,
    					String filenameForSave, Rectangle bounds ){
    	// An already visible dialog is left as it is and nothing is added, so repeated calls do
    	// not stack content.
    	if(dialog != null && dialog.isVisible())
    		return null;

		dialog.addKeyListener(new MyKeyListener());

		dialog.setLayout(new BorderLayout());
		dialog.setBackground( Color.WHITE );
		dialog.setBounds( bounds );
		// The read-only branch returns right after showing; closing is left to the DialogHide
		// task.
		if( !editable ){
			JEditorPane jeditorpane;
			JPanel contentPane;
			contentPane = dialog.getContentPanel();

			contentPane.add( topPanel, BorderLayout.NORTH );
			jeditorpane = getJEditorPane( text );
			contentPane.add( new JScrollPane( jeditorpane ), BorderLayout.CENTER );
			dialog.add( contentPane );
			dialog.setVisible( true );

			  //フォーカスを失ったらダイアログを隠す。
			  timer = new Timer();
			  // The task checks focus every 50 ms and reschedules itself on this timer until focus
			  // is lost.
			  timer.schedule(new DialogHide(), 50);

			return	null;
		}
        else{
			JTextArea	jtextarea = getJTextArea( text );
			JScrollPane	scrollpane = new JScrollPane( jtextarea );
			JPanel		contentPanel = dialog.getContentPanel();
			contentPanel.add( topPanel, BorderLayout.NORTH );
			contentPanel.add( scrollpane, BorderLayout.CENTER ); //text area
		JButton	button;
		button = new JButton( "OK" );
		flag = 1;
		button.addActionListener(
			new ActionListener(){
				public void actionPerformed( ActionEvent ae ){
					flag = 0; //OKで閉じた
					dialog.setVisible( false );
				}
			}

		);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add( button );
		contentPanel.add( buttonPanel, BorderLayout.SOUTH );
		dialog.add( contentPanel );

			// prevText is read after AccomodateBackWithXML has converted the text, so the
			// comparison is against what the area first showed.
			String	prevText = jtextarea.getText();
			// Being modal, setVisible(true) blocks here until OK or the window closes the dialog,
			// so the check below sees the final text.
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			dialog.setVisible( true );
			dialog.setFocusable(true);

			// Example: OK with unchanged text, or closing the window after edits (flag stays 1),
			// both give null.
			boolean	changed = flag == 0 & !prevText.equals( jtextarea.getText() );
			if( changed ){
				return	jtextarea.getText();
			}
		}
		return	null;
	}

	/**
	 * フォーカスがある間は再びタイマーにかけ、なくなればダイアログを隠す。
	 */
	class DialogHide extends TimerTask{

		/**
		 * Runs on the Timer's background thread; each run schedules a fresh one-shot task, so
		 * checks continue every 50 ms until focus leaves, and cancel then stops the timer.
		 */
		public void run(){
			if( dialog.isFocused() ){
				timer.schedule(new DialogHide(), 50 );
			}
			else{ dialog.setVisible(false); timer.cancel(); }
		}
	}

    /**
     * CTRL+Wでテキストを紹介文として設定する。
     */
    class MyKeyListener implements KeyListener {

		public void keyPressed(KeyEvent kEvent) {

			// Only the Ctrl bit is tested, so Ctrl+Shift+W triggers as well.
			int modifiers = kEvent.getModifiersEx();
			int code = kEvent.getKeyCode();
			// Only a text component's whole text is set as the introduction.
			if (!(kEvent.getSource() instanceof JTextComponent)) return;
			JTextComponent source = (JTextComponent) kEvent.getSource();
			if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0) {
				if (code == KeyEvent.VK_W) {
					env.danddEd.setIntroduction(source.getText(),
							env.getDandDInstance().Introductionlist);
				}
			}
		}
		public void keyReleased(KeyEvent kEvent) {
		}
		public void keyTyped(KeyEvent kEvent) {
		}
	}

	/**
	 * 内部で用いるメソッド。Htmlのテキストエリアの取得。
	 * @param text 文字列
	 * @return HTMLエディタパネル(JEditorPane)を返す。
	 */
    JEditorPane getJEditorPane( String text ){
		JEditorPane jeditorpane = new JEditorPane();
		jeditorpane.setContentType( "text/html" );
		jeditorpane.setEditable( false );
		jeditorpane.setOpaque( false ); //透過に変更
		// With this property the pane renders HTML in the font set below when the HTML does not
		// name one.
		jeditorpane.putClientProperty( JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE );
		jeditorpane.setFont( env.menuPlainFont );
		jeditorpane.addHyperlinkListener( new HyperlinkHandler( env ) );
		jeditorpane.addMouseListener( new PopupMenuMouseListener( env, "output" ));
		jeditorpane.addKeyListener(new MyKeyListener());// CTRL+Wで有効になる
		if( text != null ){
			text = util.AccomodateBackWithXML( text );
			jeditorpane.setText( text );
		}

		return	jeditorpane;
	}
	/**
	 * 内部で用いるメソッド。テキストエリアの取得。
	 * @param text 文字列
	 * @return テキストエリアを返す。
	 */
	JTextArea getJTextArea( String text ){
		JTextArea	jtextarea = new JTextArea();
		jtextarea.setEditable( true );
		jtextarea.setLineWrap(true);
		jtextarea.addMouseListener( new PopupMenuMouseListener(env, "output"));
		jtextarea.addKeyListener(new MyKeyListener());// CTRL+Wで有効になる
		if( text != null ){
			text = util.AccomodateBackWithXML( text );
			jtextarea.setText( text );
		}
		return	jtextarea;
	}
	/**
	 * 外部のテキストエディタを利用する場合のメソッド。
	 * @param prolog 編集する文字列
	 * @param fileprefix 一時ファイルの名前
	 * @return 編集結果のテキストを返す。
	 */
	String textEditor( String prolog, String fileprefix ){
		// Without a configured command a one-element command naming notepad is used; edit appends
		// the file path to it.
		ArrayList cmd = env.textEditorCmd;
		if( cmd == null ){
			cmd = new ArrayList();
			cmd.add( "notepad" );
		}
		return	edit( prolog, fileprefix, cmd, ".txt" );
	}
	/**
	 * 外部のHTMLエディタを利用する場合のメソッド。
	 * @param prolog 編集する文字列
	 * @param fileprefix 一時ファイルの名前
	 * @return 編集結果のテキストを返す。
	 */
	String htmlEditor( String prolog, String fileprefix ){
		ArrayList cmd = env.htmlEditorCmd;
		if( cmd == null ){
			cmd = new ArrayList();
			cmd.add( "notepad" );
		}
		return	edit( prolog, fileprefix, cmd, ".html" );
	}

	String edit( String prolog, String fileprefix, ArrayList cmd, String fileSuffix ){
		BufferedReader	br = null;
		File	tmpFile = null;
		BufferedWriter	bw = null;
		String	fileName = null;
		StringBuilder	sb = null;
		String	str;
		try{
			tmpFile = File.createTempFile( fileprefix, fileSuffix );
			// The file stays on disk while the program runs and is removed when the JVM exits.
			tmpFile.deleteOnExit(); //exit後に消える。
			bw = new BufferedWriter( new FileWriter( tmpFile ) );
			fileName = tmpFile.getPath();
			// A newline follows the text, and reading back appends one per line, so a non-empty
			// result ends with a newline.
			bw.write( prolog );
			bw.newLine();
			bw.flush();
			bw.close();
			try{
				Thread.sleep( 200 );
			}catch( InterruptedException exception ){
				exception.printStackTrace( System.err );
			}
			// Copied so appending the file name leaves the configured command list unchanged.
			ArrayList cmdLine = new ArrayList( cmd );
			cmdLine.add( fileName );
			ProcessBuilder pb = new ProcessBuilder( cmdLine );
			OutsideEditorTask	task = new OutsideEditorTask( pb );
			task.start();
					boolean doneProgram = true;
			try{
				// Blocks the caller until the editor ends or is destroyed after a kill request.
				task.join();
			}catch( InterruptedException exception ){
				exception.printStackTrace( System.err );
			}
			if(task.success == false){
				doneProgram = false;
				return null;
			}

					env.setReloadButton();
					// process is the field set by the worker thread; a nonzero exit code means no
					// text is returned.
					if( process.exitValue() != 0 ){
						doneProgram = false;
					}
					if(!doneProgram)
						return null;
					process.destroy();
			//保存された文字コードで読み込む。
					String charsetName = null;
			// The editor may save in another encoding, so the charset is detected before reading.
			charsetName = Utility.charDetector( env, fileName );
			 br = new BufferedReader( new InputStreamReader( new FileInputStream( tmpFile ), charsetName ));
			 sb = new StringBuilder();
			 for( str = br.readLine(); str != null; str = br.readLine() ){
				sb.append( str ).append( "\n" );
			 }
			 br.close();


		}
		catch( IOException exception ){
			JOptionPane.showMessageDialog( env.frame, exception.getLocalizedMessage(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE );
			return	null;
		}
		catch(Exception exception){
			// Other failures are only printed, and the method returns null when sb was never
			// built.
			exception.printStackTrace(System.err);
		}

				if( sb == null ) return	null;
				return	sb.toString();
	}

	/**
	 * Waits in 50 ms steps so TRADClose.killProcess can be checked; once it is set the process is
	 * destroyed and success marked false, and the loop ends when the process exits.
	 */
	public class OutsideEditorTask extends Thread{
		boolean success = true;

		ProcessBuilder pb;

		OutsideEditorTask(ProcessBuilder pb){
			this.pb = pb;
		}
		public void run(){
			try{
				process = pb.start();
				//終了を待ち、強制終了が求められたらプロセスを止める。
				while(!process.waitFor(50, TimeUnit.MILLISECONDS)){
					if(TRADClose.killProcess){
						process.destroy();
						success = false;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace(System.err);
			}
 		}
	}
}
