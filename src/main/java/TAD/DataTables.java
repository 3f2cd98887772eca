/*
 * Shows the data tables (relations) in a dialog as a JTree, either as a flat list in creation
 * order or as a hierarchy built from dotted short names, and lets the user switch, rename or
 * remove tables. set() rebuilds the whole dialog and must run again after any table is added or
 * removed. It fills the shared index array, which maps each visible tree row to a position in
 * env.relations; the click, remove and renderer classes all read that array. Clicking a row
 * changes env.currentRelationId, the text-field editor rewrites the current table's long name, and
 * removal edits env.doc before asking env to redraw.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DataTables {

	TRAD env;

	JFrame frame;
	Utility util;

	/**
	 * Labels for the two buttons of the remove confirmation; the constructor replaces them with
	 * env.options, and choice 0 is the one that removes.
	 */
	Object[] options = new Object[2];

	//
	JTree dataTableTree;
	/**
	 * Rows selected at the previous single-row click; DataTableMouseAdapter compares against it to
	 * tell a repeat click from a change of table.
	 */
	int[] selectedRows;
	/**
	 * Position of env.currentRelationId in env.relations, recomputed by set() and used to choose
	 * the row to select.
	 */
	int currentRelationIndex  = 0;

	//
	JButton dataTableOption;
	/**
	 * One adapter serves every rebuild; each tree builder hands it the new index array.
	 */
	DataTableMouseAdapter dataTableMouseAdapter = new DataTableMouseAdapter();
	JScrollPane dataTableTreeSp;
	/**
	 * Starts at 300 by 120 scaled by env.expand; set() widens it to reach from the relation button
	 * to the frame's right edge, less 10 pixels.
	 */
	Dimension dataTableTreeSpSize;
	int locationX = 0;
	int locationY = 0;
	MyJDialog dataTableDialog;
	String dataTableOrder ="by tree"; // "by tree" or "by time"
	/**
	 * Maps a visible tree row to a position in env.relations, env.relationShortNames and
	 * env.relationLongNames; byTimeTree or relativesTree rebuilds it, and it is null until one of
	 * them runs.
	 */
	int[] index = null;

	JTextField jtf;
	DefaultCellEditor editor;
	/**
	 * Text the field held when it gained focus or was last committed with Enter; focusLost
	 * compares against it.
	 */
	String LongName;
	String oldCurrentRelationId;



	/**
	 * @param env
	 * @param frame
	 */
	DataTables(TRAD env, JFrame frame){

		this.env = env;
		this.frame = frame;
		this.util = env.util;
		options = env.options;
		editor = makeCellEditor();
		dataTableTreeSpSize = new Dimension((int)(300*env.expand), (int)(120*env.expand));
	}



	/**
	 * Toggles between the time-ordered and the tree-ordered view and rebuilds the dialog.
	 */
	private ActionListener myActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(dataTableOrder.equals("by time")) dataTableOrder = "by tree";
			else dataTableOrder = "by time";

			set();
		}
	};




	/**
	 * Build the tree of data tables.
	 *
	 * The tree must be recalculated every time a database addition or deletion modifies the selected database.
	 *
	 *
	 * @return
	 */
	public int set () {

		oldCurrentRelationId = env.currentRelationId;

		// Returns 1 without building anything when there are no tables; 0 is returned only after a
		// full build.
		if(env.relations==null || env.relations.length==0) return 1;

		boolean dialogPreviousState = false;

		// The old dialog is disposed and a new one built; whether it was showing is kept, so a
		// rebuild neither pops it open nor hides it.
		if(dataTableDialog!=null) {
			dialogPreviousState = dataTableDialog.isVisible();
			dataTableDialog.setVisible(false);
			dataTableDialog.dispose();
		}
		dataTableDialog = new MyJDialog(frame, env);
		// Anchors the dialog just below the top panel at the relation button's x, and stretches
		// the tree area to the frame's right edge.
		if(env.topPanel.relationButton.isVisible()) {
			locationX = env.topPanel.relationButton.getLocationOnScreen().x;
			locationY = env.frame.getY() + env.topPanel.getHeight();
			int width = env.frame.getX() + env.frame.getWidth()- locationX - 10;
			dataTableTreeSpSize= new Dimension(width, (int)(120*env.expand));
		}

		dataTableDialog.setTitle(env.dict.get("Data Tabales available"));
		dataTableDialog.setLocation(locationX, locationY);

		JPanel panel = dataTableDialog.getContentPanel(1);

		dataTableDialog.setLayout(new BorderLayout());
		//
		if(dataTableOrder.equals("by time")) {
			// The button shows the icon of the current order, and the icon of the other order on
			// rollover.
			dataTableOption = new JButton(env.images.ScaledIcon(env.images.time, (float)1.2));
			dataTableOption.setRolloverIcon(env.images.ScaledIcon(env.images.dendro, (float)1.2));
		}
		else{
			dataTableOption = new JButton(env.images.ScaledIcon(env.images.dendro, (float)1.2));
			dataTableOption.setRolloverIcon(env.images.ScaledIcon(env.images.time, (float)1.2));
		}
		dataTableOption.setBorder(new BevelBorder(BevelBorder.LOWERED));
		dataTableOption.setToolTipText(env.dict.get("display option"));


		// With no current table, or after the current one was removed, the last table in
		// env.relations becomes current and the warp order menu is reset.
		if(env.currentRelationId == null|| env.relationChange) {
			env.currentRelationId= env.relations[env.relations.length-1];
			env.topPanel.resetOrderOfWarpsMenu(0);
			env.relationChange = false;
		}


		// Stays 0 if the id is not found, so the first table gets selected.
		currentRelationIndex = 0;
		if(env.currentRelationId != null) {
			for(int i=0; i<env.relations.length; i++) {
				if(env.currentRelationId.equals(env.relations[i])) {
					currentRelationIndex = i;
					break;
				}
			}
		}



		NodeList nl = env.doc.getElementsByTagName("Relation");
		// A document with no Relation element hides the plot panel and leaves the dialog unbuilt.
		if(nl.item(0) == null) {

			env.txpPanel.setVisible(false);
			return 1;
		}



		env.updateRelationAndNames(nl);

		String currentRelationShortName = "";
		for(int i=0; i<env.relations.length; i++) {
			if(env.currentRelationId.equals(env.relations[i])) {
				currentRelationShortName = env.relationShortNames[i];
			}
		}

		// The root holds a plain String and is hidden; the tooltip code skips it by testing for
		// MyUserObject.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");

		if(dataTableOrder.equals("by time")) {
			dataTableTree = byTimeTree(root);
		}
		else if(dataTableOrder.equals("by tree")){
			dataTableTree = relativesTree(root);

		} 


		// Several rows may be selected at once, so the remove button can act on all of them.
		dataTableTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		JButton vecButton = new JButton(env.images.ScaledIcon(env.images.warp, (float)1.2));
		vecButton.setBackground(env.bgcolor);
		vecButton.setToolTipText((env.dict.get("Attributes of Data Vectors")));
		vecButton.setBorder(new BevelBorder(BevelBorder.RAISED));
		vecButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {

				env.topPanel.EditDataVectors();
			}

		});
		JButton removeButton = new JButton(env.images.ScaledIcon(env.images.remove, (float)1.1));
		removeButton.setBackground(env.bgcolor);
		removeButton.setToolTipText((env.dict.get("remove data table")));
		// Must come after the tree build: it captures the index array produced by byTimeTree or
		// relativesTree, so the adapter and the tree agree until the next set().
		RemoveMouseAdapter removeMouseAdapter = new RemoveMouseAdapter();
		removeMouseAdapter.setIndex(index);
		removeButton.addMouseListener(removeMouseAdapter);
		removeButton.setBorder(new BevelBorder(BevelBorder.LOWERED));

		dataTableTreeSp = new JScrollPane(dataTableTree);

		dataTableTreeSp.setPreferredSize(dataTableTreeSpSize);

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		p.setBackground(env.bgcolor);

		gbc.gridx  = 0;
		gbc.insets = new Insets(2,3,0,2);
		p.add(vecButton, gbc);
		gbc.gridx  ++;
		p.add(removeButton,gbc);
		gbc.gridx  ++;
		p.add(dataTableOption, gbc);
		JPanel headerPanel = dataTableDialog.getHeaderPanel(p);

		headerPanel.add(new JLabel(env.images.ScaledIcon(env.images.dataTables, (float)2.0)), BorderLayout.WEST);

		panel.add(headerPanel, BorderLayout.NORTH);
		panel.add(dataTableTreeSp, BorderLayout.CENTER);

		dataTableDialog.add(panel);
		dataTableDialog.pack();
		//
		if( env.topPanel.relationButton != null
				& env.txpPanel != null
				& env.topPanel.relationButton.isVisible()
				& env.txpPanel.isVisible()) {

			dataTableDialog.setLocation(env.topPanel.relationButton.getLocationOnScreen().x,env.frame.getY() + env.topPanel.getHeight());
			dataTableDialog.setVisible(dialogPreviousState);
			dataTableDialog.requestFocusInWindow();
		}

		dataTableOption.addActionListener(myActionListener);
		dataTableTree.addMouseListener(dataTableMouseAdapter);

		return 0;
	}

	/**
	 * make cell editor to change the long name.
	 * The addActionListener changes the database value and it updates the plots
	 * @return
	 */
	DefaultCellEditor makeCellEditor() {
		/**
		 * cell entry field for relation short and long names
		 */
		jtf = new JTextField(15);
		// Losing focus also commits an edit, so leaving the field without pressing Enter still
		// renames.
		jtf.addFocusListener(new MyFocusListener());
		jtf.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A JTextField with no action command set reports its text here, so this is the
				// typed long name.
				LongName = e.getActionCommand();

				updateTables(LongName);
			}
		});

				return new DefaultCellEditor(jtf); 
			}

			/**
			 * update the database and relative names in the interface.
			 * @param LongName
			 */
			void updateTables(String LongName) {

				// Always renames the current table, which need not be the table whose cell was
				// edited.
				String relationId = this.env.currentRelationId;
				Element element = env.docEId.getElement(relationId);
				// The LongName attribute holds one entry per language; util.split breaks it up and
				// env.getLanguageNumber picks the shown entry, which is passed with the new text
				// to docEId.setNodeValue.
				String name = util.split(element.getAttribute("LongName"))[env.getLanguageNumber()];
				env.docEId.setNodeValue(name, LongName);

				env.rel.setTitle();  // The title in the info dialog
				env.getTextilePlot().getTitleRegion().setTitle(LongName);
				env.txpPanel.repaint();
				env.showRelationTaskStart(false); 
			}

			/**
			 * fires when focus lost and just update the relation long name
			 *
			 */
			class MyFocusListener implements FocusListener {
				@Override
				public void focusGained (FocusEvent e) {
					LongName = jtf.getText(); 		
				}

				@Override
				public void focusLost (FocusEvent e) {
					String text = jtf.getText(); 
					// Unchanged text triggers no update, so tabbing through the field does not
					// rewrite the document.
					if(!LongName.equals(text)) updateTables(text); 
				}
			}
			/**
			 * Flat list of the data tables in creation order.
			 * @param root
			 * @return
			 */
			JTree byTimeTree(DefaultMutableTreeNode root) {

				// Rows map one to one onto relations, so index is the identity: row 3 is relation
				// 3. The array is sized by env.relations but filled from env.relationLongNames, so
				// both must have the same length.
				index = new int[env.relations.length];
				for(int i=0; i<env.relationLongNames.length; i++) {
					index[i]=i;
					root.add(new DefaultMutableTreeNode(env.relationLongNames[i]));
				}
				dataTableMouseAdapter.setIndex(index);
				dataTableTree = new JTree(root);

				// Tooltips are looked up by row in the short-name array, which works only because
				// rows equal relation positions in this view.
				dataTableTree.setCellRenderer(new ByTimeTreeRenderer(env.relationShortNames));
				ToolTipManager.sharedInstance().registerComponent(dataTableTree);

				dataTableTree.setRootVisible(false);
				dataTableTree.setBackground(env.bgcolor2);
				// Because rows equal relation positions, currentRelationIndex is also the row to
				// select.
				dataTableTree.setSelectionRow(currentRelationIndex);
				selectedRows = new int[1];
				selectedRows[0] = currentRelationIndex;
				dataTableTree.setEditable(true);
				dataTableTree.setCellEditor(editor);
				return dataTableTree;
			}




		JTree relativesTree(DefaultMutableTreeNode root ) {

			// MakeTree adds one path per short name, creating nodes for missing prefixes and
			// merging equal names into one node.
			MakeTree makeTree = new MakeTree(root, index, env.relationShortNames, env.relationLongNames);

			for (int i = 0; i < env.relationShortNames.length; i++)
				makeTree.make(i);
			// The tooltip joins the hovered node's operation token with those of its ancestors,
			// outermost first, with no separator added. It stops below the nearest ancestor that
			// has a long name. For the name a.b.c alone, neither a nor b has a long name, so
			// hovering c gives abc.
			dataTableTree = new JTree(root) {
				public String getToolTipText(MouseEvent e) {

					Object node = null;
					final TreePath path = getPathForLocation(e.getX(), e.getY());
					if (path != null)
						node = path.getLastPathComponent();
					if (node == null)
						return null;


					String toolTipText = ((MyUserObject) ((DefaultMutableTreeNode) node).getUserObject()).operation;
					int level = path.getPathCount() - 2;
					for (int i = level; i > -1; i--) {
						Object obj = ((DefaultMutableTreeNode) path.getPathComponent(i)).getUserObject();
						if (obj instanceof MyUserObject) {
							if(((MyUserObject) obj).LongName != null) return toolTipText; // stop at the nearest ancestor with a long name
							else {
								toolTipText = ((MyUserObject) obj).operation + toolTipText;
							}
						}
					}
					return toolTipText;
				}
			};
			dataTableTree.setRootVisible(false); 
			dataTableTree.setBackground(env.bgcolor2);

			// getRowCount is read on every pass, so rows revealed by expanding are expanded too,
			// and the whole tree is open before rows are numbered.
			for (int i = 0; i < dataTableTree.getRowCount(); i++) dataTableTree.expandRow(i);
			int rowCount = dataTableTree.getRowCount() ;
			// Maps each visible row to the row stored in its node, so a prefix node maps to the
			// table that first created it. With a.b at 0 and c at 1, the rows a, b and c map to 0,
			// 0 and 1.
			index = new int [rowCount];
			for (int i = 0; i < rowCount; i++) {
				TreePath pathForRow = dataTableTree.getPathForRow(i);
				Object node = pathForRow.getLastPathComponent();
				DefaultMutableTreeNode mutNode = (DefaultMutableTreeNode)node;
				Object obj = mutNode.getUserObject();
				MyUserObject userObject = (MyUserObject)obj;
				index[i] = userObject.row;
			}	
			// The first row that maps to the current table is selected, which is the prefix row
			// for a dotted name: in the example above, row a is selected for table 0.
			for (int i = 0; i < rowCount; i++) {
				if(index[i] == currentRelationIndex){
					
					dataTableTree.setSelectionRow(i);
					selectedRows = new int[1];
					selectedRows[0] = i;
					break;
				}
			}

			dataTableTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			dataTableMouseAdapter.setIndex(index);


			RelativesTreeCellRenderer renderer = new RelativesTreeCellRenderer(index, env.relationLongNames);

			dataTableTree.setCellRenderer(renderer);
			ToolTipManager.sharedInstance().registerComponent(dataTableTree);

			dataTableTree.setEditable(true);
			dataTableTree.setCellEditor(editor);

			/*
			 * check duplicate exists: only a warning
			 * 
			 */
			if (dataTableTree.getRowCount() < env.relationShortNames.length)
				JOptionPane.showMessageDialog(null, env.dict.get("duplicated short names"),
					env.dict.get("Warning"), JOptionPane.ERROR_MESSAGE);


			return dataTableTree;

		}

		/**
		 * Removes the selected tables from the document after confirming each one; it refuses to
		 * remove every row, or a top-level table that has dotted children.
		 */
		class RemoveMouseAdapter extends MouseAdapter{

			/**
			 * Row-to-relation map captured in set(); it must match the tree currently shown.
			 */
			int[] index;
			public void setIndex(int[] index) {
				this.index = index;
			}

			public void mouseClicked(MouseEvent e) {
				int[] rows = null; 
				if(dataTableTree.getSelectionRows() == null) return;
				if (dataTableTree.getSelectionRows().length == dataTableTree.getRowCount()) 	{	// cannot cancel all

					JOptionPane.showMessageDialog(null, env.dict.get("No Empty Relations"), env.dict.get("Operation Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Reset here and set to true only if the current table is removed, which decides
				// how the view is refreshed at the end.
				env.relationChange = false;

				rows = dataTableTree.getSelectionRows();
				for(int i=0; i<rows.length; i++) {
					int currentRow = rows[i];
					String relationLongName = env.relationLongNames[index[currentRow]];	// row corrisponde a index
					String relationShortName = env.relationShortNames[index[currentRow]];
					// A top-level name with dotted children (or a duplicate) is refused, so
					// children are never left without a parent.
					if(relationShortName.indexOf('.') == -1) {	// top-level name
						if(isChild(relationShortName, env.relationShortNames)) { 
							JOptionPane.showMessageDialog(null, env.dict.get("No Orphan"), env.dict.get("Operation Error"), JOptionPane.ERROR_MESSAGE);
							continue;
						}
					}
					// options[0] is the default. Only choice 0 removes; the other button or
					// closing the dialog keeps the table.
					int ok = JOptionPane.showOptionDialog(frame, env.dict.get("Remove"), relationLongName, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					if( ok == 0){

						if (index[currentRow] >= env.relations.length) continue;
						String id = env.relations[index[currentRow]]; // devo passare all'indice
						Element element = env.docEId.getElement(id);
						// a parent-only row and its leaf name the same table: it is removed once
						if (element == null) continue;
						// Relation elements are expected directly under the first Data element;
						// DOM removeChild throws if the element is not a child of it.
						Node root = env.doc.getElementsByTagName("Data").item(0);
						root.removeChild(element);
						env.docEId.remove(id);

						if(id.equals(env.currentRelationId)) env.relationChange = true;
					}
				}
				// relationChange stays true after the current table is removed, so the next set()
				// makes the last table current.
				if(env.relationChange) env.showRelationTaskStart();
				else env.showRelationTaskStart(false);
			}// mouseClicked
		}// removeMouseAdapter


		/**
		 * Counts the name itself and every name that starts with it and a dot; any count other
		 * than 1 counts as having children. With the names a, a.b, ab and c, isChild("a") counts
		 * 2 and returns true.
		 */
		boolean isChild (String relationShortName, String[] relationShortNames) {

			int count = 0;
			for(int j=0; j<relationShortNames.length; j++) {
				if(relationShortNames[j].equals(relationShortName) || relationShortNames[j].startsWith(relationShortName + ".")) {
					count ++;
				}
			}
			// A name that is missing counts 0 and also returns true.
			return count != 1;
		}




		/**
		 *  objects in tree nodes
		 *
		 */
		class MyUserObject {

			/**
			 * Token of the short name at this node's depth.
			 */
			String operation;
			/**
			 * Position of the table whose name created the node; a prefix node keeps the position
			 * of the first table that passed through it.
			 */
			int row ;
			int depth;
			/**
			 * Null for a node that exists only as a prefix of longer names; the tooltip walk stops
			 * at the first ancestor where it is set.
			 */
			String LongName = null;

			MyUserObject (String[] relationShortName, int row, int depth){

				operation=relationShortName[depth];
				this.row=row;
				this.depth=depth;
			}
			MyUserObject (String[] relationShortName, int row, int depth, String LongName){
				operation=relationShortName[depth];
				this.row=row;
				this.depth=depth;
				this.LongName=LongName;
			}

			/**
			 * Prefix nodes therefore render with null text, which RelativesTreeCellRenderer leaves
			 * undrawn.
			 */
			public String toString() {
				// for the nodes, the user object is equals to the name
				return LongName ;
			}
		}// MyUserObject


		class MakeTree {
			/* 
			 * Make all the database hierarchy
			 * Every DB should have a name like parent.son of parent.son.yetAnotherSon
			 * if the parent does not exist it is created
			 */


			DefaultMutableTreeNode root;
			int[] index;
			String[] relationShortNames;
			String[] relationLongNames;
			String LongName;
			/**
			 * Recursion depth held as a field: make resets it to 0 and insert advances it, so one
			 * MakeTree inserts one name at a time.
			 */
			int depth;



			MakeTree(DefaultMutableTreeNode root, int[] index, String[] relationShortNames, String[] relationLongNames) {

				this.root=root;
				this.index=index;
				this.relationShortNames = relationShortNames;
				this.relationLongNames = relationLongNames;
			}

			public void make (int row){

				LongName = relationLongNames[row];
				String[] toks = util.splitShortName(relationShortNames[row]).toArray(new String[1]);
				depth=0;
				insert(toks, root, row);
			}
			private void insert(String[] relationShortName, DefaultMutableTreeNode node, int row) {

				// Ends the recursion once every token has its node.
				if(depth>=relationShortName.length) return;
				int childCount = node.getChildCount();
				DefaultMutableTreeNode childNode, myNode = null;
				// The loop does not break, so if several children carry the token, the last one is
				// taken.
				for(int i=0; i<childCount; i++) {
					childNode = (DefaultMutableTreeNode) node.getChildAt(i);
					if(((MyUserObject)childNode.getUserObject()).operation.equals(relationShortName[depth])) myNode = childNode; 
				}
				if(myNode==null){
					
					// Only the node for the last token gets the long name; the nodes before it are
					// prefixes.
					if(depth==relationShortName.length-1) {
						myNode = new DefaultMutableTreeNode(new MyUserObject(relationShortName, row, depth, LongName));
					}
					else myNode = new DefaultMutableTreeNode(new MyUserObject(relationShortName, row, depth));
					node.add(myNode);
				}
				else {
					Object obj = myNode.getUserObject();
					// A prefix node gains the long name when a later table's name ends at it, but
					// its row stays that of its creator. A node that already has a long name is
					// left unchanged, which is how equal short names merge.
					boolean checkOK = ((((MyUserObject)obj).LongName == null)&(depth==relationShortName.length-1));
					if(checkOK) {
						((MyUserObject)obj).LongName=LongName;
						myNode.setUserObject(obj);
					}
				}
				depth++;

				insert(relationShortName, myNode, row);
			}

		}

		/**
		 * Switches the current table when a single, different row is clicked.
		 */
		class DataTableMouseAdapter extends MouseAdapter{

			int[] index;
			public void setIndex(int[] index) {
				this.index = index;
			}

			public void mouseClicked(MouseEvent e) {
				int[] rows = null; 

				if(((JTree)e.getSource()).getSelectionRows() == null) return;
				rows = ((JTree)e.getSource()).getSelectionRows();

				// Clicks that leave several rows selected are ignored and do not update
				// selectedRows.
				if(rows.length==1) {

					if(selectedRows!=null &&selectedRows.length==1) {	// cerca di vedere se è stata selezionata una relazione già acceduta

						// Clicking the already current row does nothing, except that a right click
						// calls env.getTxpPanel().setPanel().
						if( selectedRows[0] == rows[0] 	){

							if (SwingUtilities.isRightMouseButton(e)) 
								env.getTxpPanel().setPanel();
						}
						else {

							env.relationChange = false;
							// index turns the row into a relation position; in the tree view a
							// prefix row maps to the table that created it.
							env.currentRelationId = env.relations[index[rows[0]]];
							env.showRelationTaskStart(env.currentRelationId, true);
						}
					}
					// Recorded only after a single-row click; if the previous selection was empty
					// or held several rows, this click records the row without switching tables.
					selectedRows = new int[rows.length];
					for(int i=0; i<rows.length; i++) selectedRows[i]= rows[i];
				}
			}// mouseClicked
		}// DataTableMouseAdapter



		/**
		 * Renderer for the flat view: default look without icons, with the short name of the same
		 * row as tooltip.
		 */
		class ByTimeTreeRenderer extends DefaultTreeCellRenderer {

			String[] toolTips;
			ByTimeTreeRenderer(String[] relationShortNames) {
				toolTips = relationShortNames;
				super.setBackgroundNonSelectionColor(env.bgcolor2);
			}
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if(row>-1 & row<toolTips.length) setToolTipText(toolTips[row]);
				setIcon(null);
				return c;
			} 
		}

		/**
		 * Paints rows of the tree view itself: a light blue box when selected, env.bgcolor2
		 * otherwise, and the long name in black.
		 */
		class RelativesTreeCellRenderer extends DefaultTreeCellRenderer { 

			/**
			 * Set by the last getTreeCellRendererComponent call and read by paintComponent, so
			 * each paint uses the state of the row configured just before it.
			 */
			private boolean isSelected;
			int[] index;
			String[] LongNames;
			RelativesTreeCellRenderer(int[] index, String[] LongNames) {this.index=index; this.LongNames=LongNames;}

			public Component getTreeCellRendererComponent(JTree tree,
					Object value,
					boolean sel,
					boolean expanded,
					boolean leaf,
					int row,
					boolean hasFocus) {

				isSelected = sel;


				DefaultMutableTreeNode wrapper = (DefaultMutableTreeNode)value;
				Object user_obj = wrapper.getUserObject();
				if(row>-1) setText(user_obj.toString()); // in caso di cancellazione di una riga non succede niente

				return this;
			}

			protected void paintComponent(Graphics g) { 

				if(isSelected) g.setColor(new Color(200,200,255));
				else g.setColor(env.bgcolor2);
				g.fillRect(0, 0, getWidth(), getHeight()+2);
				if(getText()!=null) {
					g.setColor(Color.black);
					g.drawString(getText(), 0, env.menuFont.getSize());
				}
			} 

		}//RelativesTreeCellRenderer

	}// dataTables
