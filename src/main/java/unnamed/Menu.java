/*
 * Holds a vertical list of text items with a selected index that wraps at both ends and draws them
 * at a fixed row height, outlining the selected row. getSelectedId yields the selected item's
 * kind, not its index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {
    public static final class MenuItem {
        public String text = "";
        public int kind = 0;

        public MenuItem(String text, int kind) {
            this.text = text;
            this.kind = kind;
        }
        public final String getText(){
            String s=text;
            // Kind 3 items get a suffix picked by settings[0]: texts[18] when it is zero,
            // texts[17] otherwise.
            if(kind==3){
                if(GameScreen2.dataCache.settings[0]==0)s+=GameScreen2.texts[18];
                else s+=GameScreen2.texts[17];                
            }
            return s;
        }
    }
    public Vector items = null;

    public int selected = 0;

    public int rowHeight = 15;
    
    public Menu() {
        items = new Vector();
        selected=0;
    }

    public final void addItem(String s, int k) {
        items.addElement(new MenuItem(s,k));
    }
    /**
     * Static scratch reference shared by all menus, overwritten by getSelectedId and by each draw.
     */
    public static MenuItem current=null;
    public final int getSelectedId(){
        current=(MenuItem)items.elementAt(selected);
        return current.kind;
    }
    /**
     * Row i is drawn at y + rowHeight*i, so with the default 15 the third item sits at y+30.
     */
    public final void draw(Graphics g, int x, int y, int align) {
        for (int i = 0; i < items.size(); i++) {
            current = (MenuItem) items.elementAt(i);
            if (selected != i) {
                g.setColor(0x00aacaff);
                GameScreen.painter.drawString(current.text, x, y + ((rowHeight) * i), align);
            } else {
                GameScreen.drawOutlinedText(current.text, x, y + ((rowHeight) * i), 0x00ffffff, 0x00465369);
            }
        }
    }

    public final void next() {
        selected++;
        if (selected == items.size()) {
            selected = 0;
        }

    }

    public final void previous() {
        selected--;
        if (selected < 0) {
            selected = items.size() - 1;
        }

    }
}
