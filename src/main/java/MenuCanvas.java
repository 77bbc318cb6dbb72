/*
 * Paints a paged list of labelled entries, nine rows per page, and turns number keys, UP/DOWN/FIRE
 * and two commands into calls of listener.select with an entry id. Entries are added with addItem
 * and can be greyed out by id; greyed entries are still drawn but are never passed to select.
 * pageStart is the index of the first entry on the page and selectedRow the highlighted row within
 * it, so the highlighted entry is pageStart + selectedRow. showNotify resets both and installs the
 * commands each time the canvas is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Generic menu widget drawn on a Canvas. */
public final class MenuCanvas extends Canvas implements CommandListener {
  /** font used for the item labels */
  private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
                                                Font.STYLE_PLAIN,
                                                Font.SIZE_MEDIUM);
  private static final Command cancelCommand = new Command("cancel", Command.CANCEL, 10);
  private static final Command nextPageCommand = new Command("次頁", Command.CANCEL, 100);
  /**
   * Receives select(id) for chosen entries and select(-1) for cancel; it must be set before any
   * key or command arrives.
   */
  public DataModel listener = null;
  private Vector items = new Vector();
  public String title = null;
  private int pageStart = 0, selectedRow = 0;
  
  public final void paint(Graphics g) {
    g.setColor(0x306030);
    g.fillRect(9, 29, 222, 223);
    g.setColor(0xffffff);
    g.fillRect(11, 52, 218, 198);
    g.drawString(title, 10, 30, Graphics.TOP|Graphics.LEFT); // title
    g.setColor(0x000000);
    g.setFont(font);
    // At most nine rows of 22 pixels starting at y 52, which exactly fills the 198-pixel white
    // area; row i shows entry pageStart + i.
    for (int i = 0, y = 52, idx = pageStart; i < 9 && idx < items.size(); y += 22, idx++, i++) {
      if (i == selectedRow) {
        g.setColor(0x804040);
        g.fillRect(27, y, 202, 22);
        g.setColor(0xffffff);
      }
      MenuItem item = (MenuItem)items.elementAt(idx);
      if (!item.enabled) {
        g.setColor(0x808080); // disabled item
      }
      g.drawString(item.label, 27, y, Graphics.TOP|Graphics.LEFT);
      // Resets to black so the number and the next row start from black, whatever highlight or
      // grey was set above.
      g.setColor(0);
      g.drawString((i + 1) + ".", 11,
                   y, Graphics.TOP|Graphics.LEFT); // draw the item number for quick-selects
    }
  }
  
  public final void keyPressed(int key) {
    handleKey(key);
  }
  
  public final void keyRepeated(int key) {
    handleKey(key);
  }
  
  private final void handleKey(int key) {
    if (key >= KEY_NUM1 && key <= KEY_NUM9) { // item quick selected via keyboard
      // NUM1..NUM9 map to rows 0..8 of the current page, so key 3 with pageStart 9 picks entry 11;
      // the highlight does not move.
      int i = key - KEY_NUM1;
      if ((pageStart + i) >= items.size()) { return; } // 空行
      MenuItem item = (MenuItem)items.elementAt(pageStart + i);
      if (!item.enabled) { return; } // disabled item can't be selected
      listener.select(item.id);
    } else {
      switch (getGameAction(key)) {
      case UP:
        if (selectedRow > 0) {
          selectedRow--;
        } else if (pageStart == 0) { // go to last page
          while ((pageStart + 9) < items.size()) { pageStart += 9; }
          selectedRow = items.size() - pageStart - 1;
        } else{
          // pageStart only moves in steps of nine, so the page before is full and row 8 exists.
          pageStart -= 9;
          selectedRow = 8;
        }
        break;
      case DOWN:
        if (selectedRow < 8) {
          // Stepping past the last entry of a short page wraps to the first entry of the first
          // page.
          if ((selectedRow + pageStart + 1) < items.size()) {
            selectedRow++;
          } else {
            pageStart = 0;
            selectedRow = 0;
          }
        } else {
          // Leaving the ninth row goes to the next page, or back to page 0 once pageStart passes
          // the end; with 20 entries, pageStart 9 becomes 18.
          pageStart += 9;
          if (pageStart >= items.size()) { pageStart = 0; }
          selectedRow = 0;
        }
        break;
      case FIRE: {
        MenuItem item = (MenuItem)items.elementAt(pageStart + selectedRow);
        // Returning here also skips the repaint, since nothing changed.
        if (!item.enabled) { return; } // disabled item can't be selected
        listener.select(item.id);
        break;
      } // case FIRE
      } // switch (getGameAction(key))
    } // else (not 1-9)
    repaint();
  } // handleKey()
  
  /**
   * Both commands are of CANCEL type, so they are told apart by identity, and anything other than
   * cancelCommand is treated as next page.
   */
  public final void commandAction(Command c, Displayable s) {
    if (c == cancelCommand) { listener.select(-1); } // 'cancel' item id is -1
    else { // nextPage
      pageStart += 9;
      if (pageStart >= items.size()) { pageStart = 0; }
      // Clamps the highlight onto the last entry of a short page: with 20 entries, pageStart 9 and
      // row 5, pageStart becomes 18, and 18 + 5 + 1 >= 20 gives row 1.
      if ((pageStart + selectedRow + 1) >= items.size()) {
        selectedRow = items.size() - pageStart - 1;
      }
      repaint();
    }
  } // commandAction()
  
  public final void setTitle(String title) { this.title = title; }
  
  public final void addItem(int id, String label) {
    items.addElement(new MenuItem(id, label)); // enabled by default
  }
  
  /**
   * Linear search that returns the first entry with the id, or null, so disableItem and enableItem
   * ignore unknown ids.
   */
  private final MenuItem findItem(int id) {
    for (int i = 0; i < items.size(); i++) {
      MenuItem item = (MenuItem)items.elementAt(i);
      if (item.id == id) { return item; }
    }
    return null;
  }
  
  public final void disableItem(int id) {
    MenuItem item = findItem(id);
    if (item != null) { item.enabled = false; }
  }
  
  public final void enableItem(int id) {
    MenuItem item = findItem(id);
    if (item != null) { item.enabled = true; }
  }
  
  public final void showNotify() {
    selectedRow = pageStart = 0;
    addCommand(cancelCommand);
    // Next page is only offered when the entries exceed one page of nine.
    if (items.size() > 9) { addCommand(nextPageCommand); }
    if (title == null) { title = "menu"; } // default title
    setCommandListener(this);
  }
  
  private final static class MenuItem {
    public int id;
    public String label;
    public boolean enabled; // if true then the menu item responds to selections, otherwise it's greyed out
    
    MenuItem(int id, String label) {
      this.id = id;
      this.label = label;
      this.enabled = true;
    }
  } // class MenuItem
} // MenuCanvas
