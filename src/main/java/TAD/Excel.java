/*
 * Reads spreadsheets through Apache POI. readExcelFile opens a workbook from a local path or an
 * http address, sheetSelection asks which sheets to use, and sheets turns the chosen sheets into
 * one array of text rows. Rows of the chosen sheets are stacked in selection order; line labels go
 * to LineNumString and each sheet's row count goes to env.SheetNumLines.
 */
package TAD;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

class Excel{
	TRAD env;
	Utility util;
	String LineNumString[];
	JDialog dg;
	
	Excel(TRAD env, Utility util){
		this.env=env;
		this.util=util;
	}
	
    /**
     * Numbers become Double.toString text, so a cell holding 3 reads "3.0". Text loses line breaks
     * and is trimmed by util.Trim; formula, blank, boolean and error cells give an empty string.
     */
    private String CellConvert(Cell cell){
    	CellType ct=cell.getCellTypeEnum();
        switch (ct){
        case NUMERIC:
        	return Double.toString(cell.getNumericCellValue());
        case STRING:
        	String vs=cell.getStringCellValue().replace("\n", "");
            return(util.Trim(vs));
        default: //FORMULA, BLANK, BOOLEAN, ERROR:
        	return "";
        }
    }
    
	public ArrayList<Integer> sheetSelection(String[] sn, Dimension dim, TRAD env){
		 dg = null;
		 int n = sn.length;
		 String cc[] = new String[n]; 
		 JCheckBox cb[] = new JCheckBox[n];
		 CheckBoxListener cl = new CheckBoxListener(cb, env);
		 JPanel pl = new JPanel();
		 pl.setLayout(new GridBagLayout());
		 GridBagConstraints g = new GridBagConstraints();
		 g.fill = GridBagConstraints.HORIZONTAL;
		 g.insets = new Insets(2, 20, 0, 0);
		 g.anchor = GridBagConstraints.WEST;
		 JLabel la0 = new JLabel(env.dict.get("Choose  "));
		 JLabel la1 = new JLabel(env.dict.get("Names: "));
		 g.gridx = 0; g.gridy = 0; pl.add(la0, g);
		 g.gridy = 1; pl.add(la1, g);
		 // Each sheet gets its own column: a check box labelled "sheet 1", "sheet 2" and so on,
		 // above the sheet's real name.
		 for (int i=0; i<n; i++){
			 g.gridx = i+1; 
			 cc[i] = "sheet "+String.valueOf(i+1);
			 cb[i] = new JCheckBox(cc[i]); cb[i].addItemListener(cl);
			 g.gridy = 0; pl.add(cb[i], g);
			 g.gridy = 1; pl.add(new JLabel(sn[i]), g);
		 }
		 JScrollPane sp = new JScrollPane(pl);
		 sp.setPreferredSize(dim);
		 sp.getHorizontalScrollBar().setBlockIncrement(20);
		 sp.getHorizontalScrollBar().setUnitIncrement(20);
		 GridBagLayout gbl = new GridBagLayout();
		 GridBagConstraints gbc = new GridBagConstraints();
		 gbc.anchor = GridBagConstraints.WEST;
		 JPanel pl2 = new JPanel();
		 pl2.setLayout(gbl);
		 gbc.gridx = 0; gbc.gridy = 0; pl2.add(sp, gbc);
		 gbc.gridy =1;
		 JCheckBox cb2 = new JCheckBox(env.dict.get("Union"), false);
		 pl2.add(cb2, gbc);
		 // Overriding selectInitialValue with an empty body keeps the pane from moving focus to
		 // its default button when it opens.
		 JOptionPane jp = new JOptionPane(pl2, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION){
	        @Override public void selectInitialValue() {}
	     };
	     dg = jp.createDialog(env.frame, env.dict.get("Sheets"));
	     dg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); 
	     dg.setVisible(true); 
	     
	     Object sel = jp.getValue();
	     // getValue is null when the dialog is closed without a button and 0 (OK_OPTION) for OK,
	     // so anything else returns null. The Union box is read only on OK.
	     if (sel == null  || !sel.toString().equals("0")) return null;
	     ArrayList<Integer> ss=new ArrayList<Integer>();
	     for (int i=0; i<n; i++){
	    	 if (cb[i].isSelected()) ss.add(i);
	     }
	     env.Union = cb2.isSelected();
	     return ss;
	}
	
	String[][] sheets(String file, int[] ss, boolean uil, Workbook wb){
		int nl = 0;
		// The result is sized to the summed row counts, since each later sheet's rows continue at
		// the index where the previous sheet ended.
		for (int i=0; i<ss.length; i++)
			nl += wb.getSheetAt(ss[i]).getLastRowNum() + 1;
		String rtl[][] = new String[nl][];
		boolean multi = false;
		int ns = ss.length;
		LineNumString = new String[env.maxlines+1];
		int[] SheetNumLines = new int[ns];
		
		try{
			int indcntr = 0; // 実行行のカウンター
			for (int ish=0; ish<ns; ish++){
				Sheet sheet = wb.getSheetAt(ss[ish]);
				SheetNumLines[ish] = sheet.getLastRowNum()+1;
				int i0 = indcntr;
		   		 for(; indcntr<sheet.getLastRowNum()+i0+1; indcntr++){
			    	Row row = sheet.getRow(indcntr-i0);
			    	String ls[];
			    	// Missing or empty rows stay null in the result; a missing cell inside a row
			    	// becomes an empty string.
			    	if (row == null || row.getLastCellNum() < 1){
			    		ls = null;
			    		rtl[indcntr] = null;
			    	} else {
			    		int ncol = row.getLastCellNum();
			    		ls = new String[ncol];
			    		for (int icol=0; icol<ncol; icol++ ){
			    			if (row.getCell(icol) == null) ls[icol] = "";
			    			else ls[icol] = CellConvert(row.getCell(icol));
			    		}
			    		rtl[indcntr] = ls;
			    	}
					// Labels give the row number within its own sheet, e.g. "   3. " for the third
					// row. The first row at index maxlines or beyond gets "(continue)" and later
					// rows get no label, hence the maxlines+1 slots.
					if (indcntr < env.maxlines) {
						String lns = String.format("%4d. ", indcntr-i0+1);  // 行数を記録する
						LineNumString[indcntr] = lns;
					} else if (! multi){
						LineNumString[indcntr] = "(continue)";
						multi = true;
			        }
				}
			}
		}catch(Exception e){
	    	  e.printStackTrace(System.err);
	    	  // After an error the rows read so far are still returned and env.SheetNumLines is
	    	  // still set.
	    	  JOptionPane.showMessageDialog(env.frame, env.dict.get("ReadSheets error:") + file + "," + e.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
	    }
		env.SheetNumLines = SheetNumLines;
		return rtl;
	}
	
	Workbook readExcelFile(String file){
	    env.getVisualOperation();
	    HttpURLConnection conn = null;
    	InputStream in = null;
        Workbook workbook = null;
        
        try{
	    	// Any name starting with "http" is read through an HttpURLConnection stream; anything
	    	// else is opened as a local file.
	    	if (file.startsWith("http")) {
	    		URL url = new URL(file);
	            conn = (HttpURLConnection)url.openConnection();
	            in = conn.getInputStream();
	    	} else {
	    		in = new FileInputStream(file);
	    	}
	    	workbook = WorkbookFactory.create(in);
        }catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(env.frame, e.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
            return null;
        } catch (IOException e) {
        	System.out.println(e.toString());
            JOptionPane.showMessageDialog(env.frame, env.dict.get("Read Error"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            	System.out.println(e.toString());
            	return null;
            }
        }
        return workbook;
	}	
}
