/*
 * Recognizes strings that look like dates, times or elapsed times, lets the user say in a modal
 * dialog which field each number is, then converts such strings to milliseconds; it also formats
 * millisecond values back into text. isTimeFormat strips one allowed prefix and postfix, records
 * beginIndex and endIndex, and collects the separators. config builds one combo box per number
 * from those separators and stores the choices in selectedIndices. getConfig and setConfig save
 * and restore that shared state, and getMilliSec uses it, through getRadix, to parse later
 * strings, so isTimeFormat or setConfig must run before config or getMilliSec.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TimeUtility {
	TRAD env;
	SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd");
	DateFormat[] dfmats = new DateFormat[4];
	Locale locale;
	Character[] timeFormatSeparator = {'-','/',' ',':','.','°','\'','\"','年','月','日','時','分','秒'};// Algorithm depends on the position
	/**
	 * For example a first separator ':' gives 4, so the first field defaults to "HH", while '/'
	 * gives 1 and starts at "yyyy".
	 */
	int[] offsets = {1,1,1,4,4,4,5,6,1,2,3,4,5,6};// index of the first combo box for each separator above
	String[] prefixes = {"明","大","昭","平","令","明治","大正","昭和","平成","令和"};
	String[] postfixes = {"GMT","UTC","EST","CST","MST","PST","AKST","HST","WET","CET","EET","JST"};
	Set<Character> sepSet = new HashSet<Character>();
	Set<String> prefixSet = new HashSet<String>();
	Set<String> postfixSet = new HashSet<String>();
	String[] choices = {"yy","yyyy","MM","dd","HH","mm","ss","SSS"};
	String[] choicesE = {"HH","mm","ss","SSS"};// for elapsed time format
	/**
	 * Indices into choices for each number, in order; elapsed-time selections are shifted by 4 so
	 * both data types share that numbering.
	 */
	int[] selectedIndices;
	Calendar calendar = Calendar.getInstance();
	/**
	 * Set to 1 before the dialog opens and cleared only by OK, so closing the window leaves 1 and
	 * config returns null.
	 */
	int flag;
	int yyyy,MM,dd,HH,mm,ss,SSS;
	/**
	 * beginIndex counts the leading prefix characters; endIndex is zero or the negative count of
	 * trailing postfix characters, and is added to the length when cutting.
	 */
	int beginIndex, endIndex;;// to keep adjusting pair of begin index and end index
	ArrayList<Character> separators = new ArrayList<Character>();
	String DataType;
	JComboBox combos[];

	TimeUtility(TRAD env) {
		this.env = env;
		for(int i = 0; i < timeFormatSeparator.length; i++) sepSet.add(timeFormatSeparator[i]);
		for(int i = 0; i < prefixes.length; i++) prefixSet.add(prefixes[i]);
		for(int i = 0; i < postfixes.length; i++) postfixSet.add(postfixes[i]);
		dfmats[0] = dateFormat;
		dfmats[1] = timeFormat;
		dfmats[2] = dateTimeFormat;
		dfmats[3] = fullDateTimeFormat;
	}

	/**
	 * Unknown types give an empty string; elapsed time goes through formatElapsedTime with no
	 * unit, which ends in formatMillis with "S".
	 */
	public String formattedTime(long msecs, int type) {// milliseconds
        if(type == DataVector.TIME) return fullDateTimeFormat.format(msecs);
        else if(type == DataVector.ELAPSED_TIME) return formatElapsedTime(msecs,"");
        else return "";
    }

	/**
	 * The unit may be the English key or its display text from env.dict. A known unit gives one
	 * whole number, e.g. 90061001 ms in "hours" is "25", while any other unit gives H:mm:ss.SSS,
	 * e.g. 3723004 ms becomes "1:02:03.004".
	 */
	public String formatElapsedTime(long msecs, String unit) {
		StringBuilder sb = new StringBuilder(20);
		String neg = "";
		if(msecs < 0) {
			neg = "-";
			msecs = Math.abs(msecs);
		}
		if(unit.equals("days") | unit.equals(env.dict.getDisp("days")))
			append(sb,neg,0,msecs/(1000*60*60*24));
		else if(unit.equals("hours") | unit.equals(env.dict.getDisp("hours"))) 
			append(sb,neg,0,msecs/(1000*60*60));
		else if(unit.equals("min") | unit.equals(env.dict.getDisp("min"))) 
			append(sb,neg,0,msecs/(1000*60));
		else if(unit.equals("secs") | unit.equals(env.dict.getDisp("secs")))
			append(sb,neg,0,msecs/1000);
		else if(unit.equals("msecs") | unit.equals(env.dict.getDisp("msecs")))
			append(sb,neg,0,msecs);
		else
			return neg + formatMillis(msecs,"S");
		return sb.toString();
	}

	/**
	 * unit selects the last field shown, and anything unmatched keeps mode 0 and prints only whole
	 * days. Hours are not wrapped at 24, so 90000000 ms with "s" gives "25:00:00".
	 */
	public static String formatMillis(long msecs, String unit) {
		StringBuilder sb = new StringBuilder(20);
		String neg = "";
		int mode = 0;// d
		if(unit.equals("d")) mode = 0;
		if(unit.equals("H")) mode = 1;
		if(unit.equals("m")) mode = 2;
		if(unit.equals("s")) mode = 3;
		if(unit.equals("S")) mode = 4;

		if(msecs < 0) {
			neg = "-";
			msecs = Math.abs(msecs);
		}
		boolean over24h = msecs > 24*60*60*1000;
		// The sign goes only before the first field; later calls pass the field separator in its
		// place.
		if(mode == 0) append(sb,neg,0,msecs/(1000*60*60*24));
		if(mode > 0) append(sb,neg,0,msecs/(1000*60*60));
		if(mode > 1) append(sb,":",2,msecs%(1000*60*60)/(1000*60));
		if(mode > 2) append(sb,":",2,msecs%(1000*60)/1000);
		if(mode > 3) append(sb,".",3,msecs%1000);
		return sb.toString();
	}

    /**
     * "date" and "date_time" format the value as a calendar date, "time" formats it as an elapsed
     * H:mm:ss through formatMillis, and anything else uses the full date-time format with
     * milliseconds.
     */
    public String getTimeLabel(long msecs, String showTime) {
    	Date date = new Date(msecs);
        if(showTime.equals("date") || showTime.equals(env.dict.getDisp("date"))) 
        	return dfmats[0].format(date).trim();
        else if(showTime.equals("time") || showTime.equals(env.dict.getDisp("time"))) 
        	return formatMillis(msecs,"s");
        else if(showTime.equals("date_time") || showTime.equals(env.dict.getDisp("date_time"))) 
        	return dfmats[2].format(date).trim();
		else 
			return dfmats[3].format(date).trim();
    }

	/**
	 * True only if, after removing one allowed prefix and postfix, the text starts with a digit,
	 * alternates digit runs with single characters from sepSet, has at least one separator and is
	 * not a plain number; e.g. "2024/01/05 10:30" records '/', '/', ' ', ':'. As side effects it
	 * refills separators and sets beginIndex and endIndex.
	 */
	boolean isTimeFormat(String str) {
		str = removePrefixAndPostfix(str);
		if(str == null || str.length() == 0 || str.equals("")) return false;
		try {
			// Anything Java parses as a number, such as "12" or "1.5", is rejected, while "1.5.3"
			// fails both parses and is checked below.
			long l = Long.parseLong(str);
			return false;// exclude integer
		}
		catch(Exception e) {}
		try {
			double d = Double.parseDouble(str);
			return false;// exclude decimal
		}
		catch(Exception e) {}

		if(separators != null) separators.clear();

		// Starting as true sends a non-digit first character into the branch that rejects position
		// 0.
		boolean previousIsDecimal = true;// whether the previous character was a digit

		for(int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			boolean isDecimal = Utility.isDecimal(ch);
			if(previousIsDecimal & isDecimal) ;
			else if(!previousIsDecimal & isDecimal) previousIsDecimal = isDecimal;
			else if(previousIsDecimal & !isDecimal) {
				if(i == 0) return false;
				if(sepSet.contains(ch)) {;}
				else return false;
				// separators keeps every separator in order, duplicates included, which fixes the
				// number of fields at separators.size() + 1.
				separators.add(ch);
				previousIsDecimal = isDecimal;
			}
			else return false;// two non-digits in a row
		}
		if(separators.size()>0) {
			return true;
		}
		return false;
	}

	/**
	 * Needs separators filled by isTimeFormat or setConfig, since makeComboPanel reads the first
	 * one; DataType is set first because makeComboPanel chooses its combo items by it.
	 */
	ArrayList config(String label, Point point, String dataType) {
		DataType = dataType;
		JDialog dialog = new JDialog(env.dg0);
		dialog.setTitle(env.dict.get(dataType));
		dialog.setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		panel.add(makeComboPanel());
		flag = 1;
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				flag = 0;
				dialog.setVisible(false);
		}});
		buttonPanel.add(ok);
		dialog.add(panel,BorderLayout.CENTER);
		dialog.add(buttonPanel,BorderLayout.SOUTH);
		dialog.pack();
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// An application-modal dialog makes setVisible(true) block until OK or the close button
		// hides it, so the flag test below sees the outcome.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setLocation(point);
		dialog.setVisible(true);

		if(flag == 1) return null;

		// combos starts with offset null slots, so j counts only real combo boxes and fills one
		// index per number.
		selectedIndices = new int[separators.size() + 1];
		for(int i = 0, j = 0; i < combos.length; i++) {
			if(combos[i] != null) {
				selectedIndices[j] = combos[i].getSelectedIndex();
				// The elapsed-time combos list choicesE, and adding 4 maps "HH" at 0 there to "HH"
				// at 4 in choices.
				if(dataType.equals("Elapsed Time")) selectedIndices[j] += 4;
				j++;
			}
		}

		if(!Utility.isUnique(selectedIndices)) {
			JOptionPane.showMessageDialog(dialog,
				env.dict.get("Duplicated selection"), env.dict.get("Time format"),
				JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// Choices 0 and 1 are yy and yyyy, which would both write the year.
		if(Utility.andMatch(new int[]{0,1},selectedIndices)) {
			JOptionPane.showMessageDialog(dialog,
				env.dict.get("Both yy and yyyy selected"), env.dict.get("Time format"),
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		return getConfig();
	}

	/**
	 * The order here is the order setConfig reads and identical compares; the separators list is
	 * added as the field itself.
	 */
	ArrayList getConfig() {
		ArrayList list = new ArrayList();
		list.add(beginIndex);// to keep adjusting value with remove prefix and postfix
		list.add(endIndex);// to keep adjusting value with remove prefix and postfix
		list.add(separators);// "separator" list
		list.add(DataType);// data type
		list.add(selectedIndices);// "selected" item indices of combo box
		return list;
	}

	/**
	 * Restores the state from getConfig so getMilliSec can parse further strings without the
	 * dialog; the casts require that exact order.
	 */
	void setConfig(ArrayList list) {
		this.beginIndex = (Integer)list.get(0);// to keep adjusting value with remove prefix and postfix
		this.endIndex = (Integer)list.get(1);// to keep adjusting value with remove prefix and postfix
		this.separators = (ArrayList)list.get(2);// "separator" list
		this.DataType = (String)list.get(3);
		this.selectedIndices = (int[])list.get(4);// "selected" item indices of combo box
	}

	/**
	 * For example with separators '/', '/', ' ', ':' and selections yy, MM, dd, HH, mm, "24/01/05
	 * 10:30" splits into 24, 1, 5, 10, 30, and the year follows the rule below. Fields nobody
	 * selected stay 0, and more numbers than selections make selectedIndices[i] throw.
	 */
	long getMilliSec(String dateString) {
		ArrayList<Integer> radix = getRadix(dateString);// applies beginIndex and endIndex

		int[] elements = new int[8];// yy,yyyy,MM,dd,HH,mm,ss,SSS
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		int index;
		for(int i = 0; i < radix.size(); i++) {
			index = selectedIndices[i];
			if(index == 0) {// for yy
				// A two-digit year lands in the 2000s unless that is past this year, e.g. 5 becomes
				// 2005 and 98 becomes 1998.
				if(radix.get(i) + 2000 <= thisYear) {
					elements[1] = radix.get(i) + 2000;
				}
				else {
					elements[1] = radix.get(i) + 1900;
				}
			}
			else elements[index] = radix.get(i);
		}
		// "Time" builds a calendar date; any other type sums only HH, mm, ss and SSS, so date
		// fields are ignored.
		if(DataType.equals("Time"))
			return getMillisec(elements[1],elements[2],elements[3],elements[4],elements[5],elements[6],elements[7]);
		else
			return getMillisec(elements[4],elements[5],elements[6],elements[7]);
	}

	long getMillisec(int yyyy, int MM, int dd, int HH, int mm, int ss, int SSS) {
		// This set leaves the millisecond field alone, so the next line is needed to replace
		// whatever the shared calendar held there; the default time zone applies.
		calendar.set(yyyy,MM-1,dd,HH,mm,ss);// need to minus month by 1
		calendar.set(Calendar.MILLISECOND,SSS);
		return calendar.getTimeInMillis();
	}

	long getMillisec(int HH, int mm, int ss, int SSS) {
		// The 1000L factors make the products long, so e.g. 600 hours gives 2160000000 ms, past
		// the int limit of 2147483647.
		return HH*60*60*1000L + mm*60*1000L + ss*1000L + SSS*1L;
	}

	/**
	 * The first separator picks offset from offsets, 1 if it is not listed; combos gets offset
	 * leading null slots so box i+offset defaults to choice i+offset, e.g. separators ':', ':',
	 * '.' give HH, mm, ss, SSS.
	 */
	JPanel makeComboPanel() {
		int offset = 1;
		JPanel panel = new JPanel();
		char firstSep = separators.get(0);

		for(int i = 0; i < timeFormatSeparator.length; i++) {
			if(firstSep == timeFormatSeparator[i]) {
				offset = offsets[i];
				break;
			}
		}

		int combosSize = separators.size() + 1;
		combos = new JComboBox[combosSize + offset];
		for(int i = 0; i < combosSize; i++) {
			if(DataType.equals("Time")) {
				combos[i+offset] = new JComboBox(choices);
				// Each field defaults to the choice after the previous one, starting from the
				// offset and stopping at the last choice.
				combos[i+offset].setSelectedIndex(Math.min(i+offset, choices.length-1));
			}
			else {
				combos[i+offset] = new JComboBox(choicesE);
				// A date separator first (offset below 4) starts the fields at "HH".
				combos[i+offset].setSelectedIndex(Math.min(Math.max(i+offset-4, i), choicesE.length-1));
			}
			panel.add(combos[i+offset]);
			// Each separator label sits between two boxes, so none follows the last.
			if(i < combosSize - 1) {
				String label = "" + separators.get(i);
				panel.add(new JLabel(label)); 
			}
		}
		return panel;
	}

	// cut the string with beginIndex and endIndex and split it at the separators
	ArrayList<Integer> getRadix(String str) {
		// endIndex is zero or negative, so e.g. "12:30:00 JST" with beginIndex 0 and endIndex -4
		// is cut to "12:30:00".
		if(beginIndex !=0 | endIndex !=0)
			str = str.substring(beginIndex, str.length()+endIndex);
		ArrayList<Integer> indices = new ArrayList<Integer>();
		StringBuilder sb = new StringBuilder();
		int ptr = 0;
		// Separators are matched in recorded order; after the last one is reached the same
		// character keeps splitting, and every other character is appended to the current number.
		char separator = separators.get(ptr++);
		for(int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);

			if(ch == separator) {
				indices.add(Integer.parseInt(sb.toString()));// react with exception
				sb.setLength(0);
				if(ptr < separators.size()) separator = separators.get(ptr++);
			}
			else sb.append(ch);
		}
		// A trailing separator leaves sb empty and adds no extra number.
		if(sb.length() != 0) indices.add(Integer.parseInt(sb.toString()));

		return indices;
	}

	/**
	 * neg is any leading text: the sign or a field separator. When i is above 1 the value is
	 * zero-padded to i digits, e.g. i = 3 and 45 adds one '0' for "045"; i of 0 or 1 adds no
	 * padding.
	 */
	private static void append(StringBuilder sb, String neg, int i, long msecs_) {
		sb.append(neg);
		long msecs = msecs_;
		int digits = 1;
		if(i > 1) {
			digits = i-1;
			while(msecs > 9 & digits > 0) {
				digits--;
				msecs /= 10;
			}
			for(int k = 0; k < digits; k++) sb.append('0');
		}
		sb.append(msecs_);
	}

	/* remove only 1 prefix and also one postfix */
	String removePrefixAndPostfix(String str) {// accept pre/post-fix with any numerical separator including SPACE
		if(str == null || str.length() == 0 || str.equals("")) return null;
		int i;
		for(i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if(Utility.isDecimal(c)) break;
		}
		// i is 0 when the string starts with a digit, so no prefix is checked; a string with no
		// digits makes the whole string the candidate prefix.
		if((i > 0 & !prefixSet.contains(str.substring(0,i).trim()))) return null;
		beginIndex = i;
		for(i = str.length()-1; i > -1; i--) {
			char c = str.charAt(i);
			if(Utility.isDecimal(c)) break;
		}
		if(i == str.length()-2 && sepSet.contains(str.charAt(i+1))) endIndex = 0;
		if(i < str.length()-1 & !postfixSet.contains(str.substring(i+1).trim())) return null;
		// With no postfix, i is the last index and endIndex becomes 0.
		endIndex = (i+1) - str.length();
		return str.substring(beginIndex, str.length()+endIndex);
	}

	/**
	 * Compares only whether each config has a prefix and a postfix, not their lengths, plus the
	 * separator lists; data type and selections are ignored. For example "平成30/1/5" and "令和1/2/3"
	 * match.
	 */
	boolean identical(ArrayList list, ArrayList list2) {
		boolean b1 = ((Integer)list.get(0) == 0) == ((Integer)list2.get(0) == 0);
		boolean b2 = ((Integer)list.get(1) == 0) == ((Integer)list2.get(1) == 0);
		boolean b3 = ((ArrayList)list.get(2)).equals(((ArrayList)list2.get(2)));
		return b1 & b2 & b3;
	}
}
