/*
 * Shows a clipboard popup menu for a Swing component, built from the actions already registered in
 * that component's ActionMap. A type of "input" adds paste and cut items. Any other type gets only
 * copy and select-all. Item labels come from env.dict. Entering the component, or opening the menu
 * on it, requests keyboard focus for it.
 */
package TAD;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class PopupMenuMouseListener implements MouseListener{
    TRAD env;
	String type;
	public PopupMenuMouseListener(TRAD env,String type){
		this.env=env;
		this.type=type;
	}
	@Override
    public void mouseClicked(MouseEvent e) {
    }
        
	@Override
    public void mousePressed(MouseEvent e) {
        // Both press and release are checked because platforms differ on which of the two is the
        // popup trigger.
        mousePopup(e);
    }
        
	@Override
    public void mouseReleased(MouseEvent e) {
        mousePopup(e);
    }
    
	@Override
    public void mouseEntered(MouseEvent e) {
        // The event source must be a JComponent, otherwise the cast fails.
        JComponent c =(JComponent)e.getSource();
        c.requestFocus();
    }
	@Override
    public void mouseExited(MouseEvent e) {
    }
    
    private void mousePopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JComponent c = (JComponent) e.getSource();
            c.requestFocus();
            
            showPopup(c, e.getX(), e.getY());
            // Consuming the event marks the trigger as handled for later listeners.
            e.consume();
        }
    }
    
    // Create and show a JPopupMenu with the cut, copy, paste and select-all menu items.
    // The menu items are set up to perform actions defined in the JComponent.
    protected void showPopup(
                             JComponent component,
                             int x,
                             int y) {
        JPopupMenu menu = new JPopupMenu();
        Action action;
        
        ActionMap map = component.getActionMap();
        
        // Items are added in the order paste, copy, cut, select all. Paste and cut appear only for
        // the "input" type.
        if(type.equals("input")){
	        action = map.get("paste-from-clipboard");
	        addMenu(menu,env.dict.get("paste "),action,
	                KeyEvent.VK_V,KeyStroke.getKeyStroke(
	                KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        }
		// These keys are the standard Swing text-component action names. A component lacking one
		// returns null and that item is skipped, so the menu can open with no items.
		action = map.get("copy-to-clipboard");
        addMenu(menu,env.dict.get("copy "),action,
                KeyEvent.VK_C,KeyStroke.getKeyStroke(
                KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        if(type.equals("input")){
	        action = map.get("cut-to-clipboard");
	        addMenu(menu,env.dict.get("cut "),action,
	                KeyEvent.VK_X,KeyStroke.getKeyStroke(
	                KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
        }
        
	    action = map.get("select-all");
        addMenu(menu,env.dict.get("select all "),action,
                KeyEvent.VK_A,KeyStroke.getKeyStroke(
                KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
        
        menu.show(component, x, y);
    }
    
    // Adds a menu item for the action to the menu, with the given label,
    // mnemonic and accelerator.
    // The action cannot be null in order for the menu item to be created.
    protected void addMenu(
                       JPopupMenu menu,
                       String label,
                       Action action,
                       int mnemonic,
                       KeyStroke accelerator) {
        
        if (action != null) {
            // menu.add binds the item to the action, so the item runs the action and follows its
            // enabled state. A null label or zero mnemonic leaves the text or mnemonic that the
            // action gave the item.
            JMenuItem item = menu.add(action);
            
            if (label != null)
                item.setText(label);
            if (mnemonic != 0)
                item.setMnemonic(mnemonic);
            if (accelerator != null)
                item.setAccelerator(accelerator);
       }
    }
}
