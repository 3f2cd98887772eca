package TAD;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

// Allows the user to resize the JFrame by dragging the mouse to the top, bottom, left or rigth of the window or move it by dragging the mouse
//	in other place of the window
//---------------------------------------------------------------------------//
public class ResizeMoveMouseAdapter extends MouseAdapter {

    /**
     * NO_RESIZE is not a Cursor type constant, so it can't be mistaken for one of the eight resize
     * cursors
     */
    static final int NO_RESIZE = -9999;	// no resize cursor: dragging moves the window

    Window w;					// variable which refers the main windows
    public int leftEdgeW;		// left edge width
    public int rightEdgeW;		// right edge width
    public int upperEdgeH;		// upper edge height
    public int lowerEdgeH;		// lower edge height
    int minW;			// minimum width
    int minH;			// minimum height
    /**
     * set when a drag starts and cleared on release, so the edge or corner picked at press time
     * stays in force for the whole drag
     */
    public boolean cursorLock = false;	// the cursor may change when the variable is false (otherwise it is locked on a given cursor)
    /**
     * drags move the window by the offset from this event; it stays null until a resizable window
     * has been pressed
     */
    public MouseEvent me;			// last pressed mouse event
    public int cursorType = NO_RESIZE;		// cursor type under test
    // cursor types are defined at Cursor Class

    public ResizeMoveMouseAdapter(Window w, TRAD env) {
// constructor
// parameters: Window w - variable which refers the main windows
//			   TRAD env - variable which refers the java class that collects and manages data needed

        this.w = w;
        // edge bands and minimum size scale with env.expand; the cast truncates, e.g. expand 1.5
        // gives 15 px edges and a 45 px minimum, and expand 1.25 gives 12 px edges
        leftEdgeW = rightEdgeW = upperEdgeH = lowerEdgeH = (int) ((double) 10 * env.expand);
        minW = minH = (int) ((double) 30 * env.expand);
    } //---------------------------------------------------------------------------//

    /**
     * all sizes are in pixels, measured inside the window from the matching edge
     */
    public ResizeMoveMouseAdapter(Window w, int leftEdgeW, int rightEdgeW, int upperEdgeH, int lowerEdgeH, int minW, int minH) {
// constructor
// parameters: Window w - variable which refers the main windows
//			   int leftEdgeW - left edge width
//			   int rightEdgeW - right edge width
//			   int upperEdgeH - upper edge height 
//			   int lowerEdgeH - lower edge height 
//			   int minW - minimum width
//			   int minH - minimum height
        this.w = w;
        this.leftEdgeW = leftEdgeW;
        this.rightEdgeW = rightEdgeW;
        this.upperEdgeH = upperEdgeH;
        this.lowerEdgeH = lowerEdgeH;
        this.minW = minW;
        this.minH = minH;
    }//---------------------------------------------------------------------------//

    public void mouseClicked(MouseEvent e) {
    }//---------------------------------------------------------------------------//

    /**
     * a JFrame that is not resizable is ignored here; any other Window always gets resize cursors
     */
    public void mouseEntered(MouseEvent me) {
        if (w instanceof JFrame) {
            if (!((JFrame) w).isResizable()) {
                return;
            }
        }
        changeCursor(me);
    }//---------------------------------------------------------------------------//

    public void mouseExited(MouseEvent me) {
        if (w instanceof JFrame) {
            if (!((JFrame) w).isResizable()) {
                return;
            }
        }
        resetCursor();
    }//---------------------------------------------------------------------------//

    /**
     * the pressed event is kept as the anchor for moving the window in dragged()
     */
    public void mousePressed(MouseEvent me) {
        if (w instanceof JFrame) {
            if (!((JFrame) w).isResizable()) {
                return;
            }
        }
        this.me = me;
        changeCursor(me);
    }//---------------------------------------------------------------------------//

    public void mouseReleased(MouseEvent me) {
        if (w instanceof JFrame) {
            if (!((JFrame) w).isResizable()) {
                return;
            }
        }
        // unlock first, otherwise changeCursor() would return without updating cursorType for the
        // next drag
        cursorLock = false;
        changeCursor(me);
    }//---------------------------------------------------------------------------//

    /**
     * mouseMoved and mouseDragged skip the isResizable check; with no press recorded, a NO_RESIZE
     * drag falls through and, matching no edge or corner, changes nothing
     */
    public void mouseMoved(MouseEvent me) {
        moved(me);
    }//---------------------------------------------------------------------------//

    public void mouseDragged(MouseEvent me) {
        dragged(me);
    }//---------------------------------------------------------------------------//

    /**
     * mouse coordinates are relative to the window, so a drag past an edge gives negative values
     * or values beyond the width or height
     */
    void dragged(MouseEvent me) {
// Resizes or moves the window depending on the drag event
// The cursorType variable is used to indicate which action must be executed
// parameters: me - mouse event 
        int newx, newy;
        Point wLocation;
        // locks cursorType until mouseReleased, so crossing the edge bands while dragging doesn't
        // switch the action
        cursorLock = true;
        if (cursorType == NO_RESIZE & this.me != null) {		// moving the window 
            wLocation = w.getLocation();
            // the offset is taken from the pressed point; e.g. pressed at x=50 and dragged to x=58
            // moves the window 8 px right, after which the pointer is again at x=50 in window
            // coordinates
            newx = wLocation.x + me.getX() - this.me.getX();
            newy = wLocation.y + me.getY() - this.me.getY();
            if (okToMove(newx, newy)) {
                w.setLocation(newx, newy);
            }
            return;
        // end of moving the window
        }
// end of cursor lock on no resize cursor

        if (cursorType == Cursor.S_RESIZE_CURSOR | cursorType == Cursor.N_RESIZE_CURSOR) { 	// on lower edge (S) or upper edge (N) 
            // corners never reach here; they fall through to resizeBoth
            resizeHeight(me);													// resizing the window vertically
            return;
        }
// end of cursor lock on N or S resize cursor

        if (cursorType == Cursor.W_RESIZE_CURSOR | cursorType == Cursor.E_RESIZE_CURSOR) { 	// on left edge (W) or right edge (E) 
            resizeWidth(me);
            return;
        }
// end of cursor lock on W or E resize cursor

        resizeBoth(me);
    }//---------------------------------------------------------------------------//

    /**
     * only clears a resize cursor once the pointer is back in the interior; edge cursors are
     * chosen on enter, press and release
     */
    void moved(MouseEvent me) {
// mouse moved event
// parameters: me - mouse event 
        if (isInside(me)) {
            if (isResizeCursor(w.getCursor())) {
                resetCursor();
            }
        }
    }//---------------------------------------------------------------------------//

    /**
     * the comparisons are strict, so a point exactly on a band boundary is not inside
     */
    boolean isInside(MouseEvent me) {
// true if the mouse cursor is inside the window and it is not in the border region 
//	defined by the edge widths
// parameters: me - mouse event
// returns: true if the mouse cursor is inside the window and it is not in the border region 
//	defined by the edge widths
        int x, y;
        x = me.getX();
        y = me.getY();
        return x > leftEdgeW & x < w.getWidth() - rightEdgeW & y > upperEdgeH & y
                < w.getHeight() - lowerEdgeH;
    }//---------------------------------------------------------------------------//

    boolean isResizeCursor(Cursor c) {
// true if the cursor is one of the 8 types of resize cursors
// parameters: c - cursor
// returns: true if the cursor is one of the 8 types of resize cursors
        int n;
        n = c.getType();
        return n == Cursor.NW_RESIZE_CURSOR | n == Cursor.SE_RESIZE_CURSOR | n == Cursor.W_RESIZE_CURSOR | n == Cursor.SW_RESIZE_CURSOR | n == Cursor.NE_RESIZE_CURSOR | n == Cursor.S_RESIZE_CURSOR | n == Cursor.N_RESIZE_CURSOR | n == Cursor.E_RESIZE_CURSOR;
    }//---------------------------------------------------------------------------//

    /**
     * corners take priority over edges, and the right side is tested before the left, so in a
     * window narrower than both bands together the E, NE and SE cursors win
     */
    void changeCursor(MouseEvent me) {
// Changes the cursor at four corners,four edges or inside the window
// cursorType is set to the current selected cursor
// parameters: me - mouse event
        int x, y;
        // while locked, cursorType keeps the value picked when the drag began
        if (cursorLock) {
            return;
        }
        x = me.getX();
        y = me.getY();
        {			// selecting the appropriate cursor
            // reset first so every path leaves a defined cursorType
            cursorType = NO_RESIZE;
            if (x > w.getWidth() - rightEdgeW) {
                if (y > w.getHeight() - lowerEdgeH) {
                    cursorType = Cursor.SE_RESIZE_CURSOR;
                } else if (y < upperEdgeH) {
                    cursorType = Cursor.NE_RESIZE_CURSOR;
                } else {
                    cursorType = Cursor.E_RESIZE_CURSOR;
                }
            } else if (x < leftEdgeW) {
                if (y > w.getHeight() - lowerEdgeH) {
                    cursorType = Cursor.SW_RESIZE_CURSOR;
                } else if (y < upperEdgeH) {
                    cursorType = Cursor.NW_RESIZE_CURSOR;
                } else {
                    cursorType = Cursor.W_RESIZE_CURSOR;
                }
            } else if (y > w.getHeight() - lowerEdgeH) {
                cursorType = Cursor.S_RESIZE_CURSOR;
            } else if (y < upperEdgeH) {
                cursorType = Cursor.N_RESIZE_CURSOR;
            } else {
                cursorType = NO_RESIZE;
            }
        }		// end of selecting the appropriate cursor
        // setCursor(null) makes the window use its default cursor
        if (cursorType != NO_RESIZE) // no resize cursor uses the default cursor
        {
            w.setCursor(Cursor.getPredefinedCursor(cursorType));
        } else {
            w.setCursor(null);	// restore default cursor
        }
    }//---------------------------------------------------------------------------//

    void resetCursor() {
//	restores the default cursor unless the cursor is locked
        if (cursorLock == false) {
            w.setCursor(null);
        }
    }//---------------------------------------------------------------------------//

    boolean okToMove(int newx, int newy) {
// returns true if the window can be moved to (newx,newy) keeping its size
// returns: true if the window can be moved to (newx,newy) keeping its size
        return ok(newx, newy, w.getWidth(), w.getHeight());
    }//---------------------------------------------------------------------------//

    /**
     * false also for a no-change request, so an unchanged drag step makes no setBounds call; only
     * width and height are checked against the minimum, never the position
     */
    boolean ok(int newx, int newy, int neww, int newh) {
// returns true if (newx,newx,neww,newh) is different from the current values and 
//	neww,newh are not less than the defined minimum width and height
// returns: true if (newx,newx,neww,newh) is different from the current values and 
//	neww,newh are not less than the defined minimum width and height
        if (newx == w.getX() & newy == w.getY() & neww == w.getWidth() & newh == w.getHeight()) {
            return false;
        }
        if (neww < minW | newh < minH) {
            return false;
        }
        return true;
    }//---------------------------------------------------------------------------//

    /**
     * for the left and top sides the pointer offset moves the origin and shrinks the size by the
     * same amount, so the opposite corner stays put; e.g. dragging NW to (-5,-3) moves the origin
     * by (-5,-3) and grows the size by (5,3)
     */
    void resizeBoth(MouseEvent me) {
// dragging on a corner
//	dx and dy measure the drag in the x and y direction
// parameters: me - mouse event
        int dx, dy, newWidth, newHeight;
        int newx, newy;
        if (cursorType == Cursor.NE_RESIZE_CURSOR) {
            // dx is how far the pointer is past the right edge
            dx = me.getX() - w.getWidth();
            dy = me.getY();
            newx = w.getX();
            newy = w.getY() + dy;
            newWidth = w.getWidth() + dx;
            newHeight = w.getHeight() - dy;
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setBounds(newx, newy, newWidth, newHeight);
        } else if (cursorType == Cursor.NW_RESIZE_CURSOR) {	// on left upper edge
            dx = me.getX();
            dy = me.getY();
            newx = w.getX() + dx;
            newy = w.getY() + dy;
            newWidth = w.getWidth() - dx;
            newHeight = w.getHeight() - dy;
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setBounds(newx, newy, newWidth, newHeight);
        } else if (cursorType == Cursor.SW_RESIZE_CURSOR) { 	// on left lower edge
            dx = me.getX();
            dy = me.getY() - w.getHeight();
            newx = w.getX() + dx;
            newy = w.getY();
            newWidth = w.getWidth() - dx;
            newHeight = w.getHeight() + dy;
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setBounds(newx, newy, newWidth, newHeight);
        } else if (cursorType == Cursor.SE_RESIZE_CURSOR) {
            dx = me.getX() - w.getWidth();
            dy = me.getY() - w.getHeight();
            newx = w.getX();
            newy = w.getY();
            newWidth = w.getWidth() + dx;
            newHeight = w.getHeight() + dy;
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            // SE keeps the origin, so only the size changes
            w.setSize(newWidth, newHeight);
        }
    }//---------------------------------------------------------------------------//

    void resizeHeight(MouseEvent me) {
// resizes the height
// parameters: me - mouse event        
        if (cursorType == Cursor.N_RESIZE_CURSOR) {
            int newx = w.getX();
            // me.getY() is negative when dragging above the top edge, so the top moves up and the
            // height grows by the same amount
            int newy = w.getY() + me.getY();
            int newWidth = w.getWidth();
            int newHeight = w.getHeight() - me.getY();
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setBounds(newx, newy, newWidth, newHeight);
        } else {
            int newx = w.getX();
            int newy = w.getY();
            int newWidth = w.getWidth();
            // this works out to me.getY(): the new height is the pointer's distance from the top
            int newHeight = w.getHeight() + me.getY() - w.getHeight();
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setSize(newWidth, newHeight);
        }
    }//---------------------------------------------------------------------------//

    void resizeWidth(MouseEvent me) {
// resizes the width
// parameters: me - mouse event          
        if (cursorType == Cursor.W_RESIZE_CURSOR) {
            // dragging left gives a negative x, moving the left edge out and widening the window
            // by the same amount
            int newx = w.getX() + me.getX();
            int newy = w.getY();
            int newWidth = w.getWidth() - me.getX();
            int newHeight = w.getHeight();
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setBounds(newx, newy, newWidth, newHeight);
        } else {
            int newx = w.getX();
            int newy = w.getY();
            // the new width is the pointer's distance from the left edge
            int newWidth = me.getX();
            int newHeight = w.getHeight();
            if (!ok(newx, newy, newWidth, newHeight)) {
                return;
            }
            w.setSize(newWidth, newHeight);
        }
    }//---------------------------------------------------------------------------//
}
