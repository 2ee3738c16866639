/*
 * Moves a selection among indexed child widgets in response to key codes and runs scripts tied to
 * an index and a key. handle must run first, since it sizes every per-index array the other
 * methods use. For each key, keyTransitions maps an index to the index that key leads to, and
 * events holds scripts evaluated through ComponentRegistry. handleKey uses both; setSelection
 * deselects the old target, selects the new one, moves an optional scroll target, and fires the
 * pseudo-keys '.' on leaving and '@' on entering.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class KeySelector extends Widget {
    
    /** Index of the selected widget. */
    private int selectedIndex = -1;
    /** Total number of registered widgets. */
    private int count;
    /** Targeted child at each index. */
    private Widget[] targets;
    /** Array of target changes for each key, per target. */
    private int[][] keyTransitions;
    /** Scripts associated with this event, per index per key. */
    private Object[][] events;
    /** Widget whose coordinates are set at each selection. */
    private Widget scrollTarget;
    /** X coordinate of the scroll target at each selection. */
    private int[] scrollX;
    /** Y coordinate of the scroll target at each selection. */
    private int[] scrollY;
    
    /**
     * Key tables have 128 slots, one per 7-bit key code, each given a count-long array on first
     * use; calling this again discards all targets, transitions, events and scroll positions.
     */
    private void allocate(int length) {
        
        count = length;
        targets = new Widget[length];
        keyTransitions = new int[128][];
        events = new Object[128][];
        scrollX = new int[length];
        scrollY = new int[length];
    }
    
    /**
     * Keys are cut to 7 bits, so codes 65 and 193 share a table. A new table maps each index to
     * itself, so with count 3 and only 0→1 set, the table is {1, 1, 2}.
     */
    private void setKeyTransition(int index, char key, int value) {
        
        if ((index < 0) || (index >= count))
            return;
        
        key &= 127;
        int[] transitions = keyTransitions[key];
        
        if (transitions == null) {
            
            transitions = new int[count];
            
            for (int i = 0; i < count; i++)
                transitions[i] = i;
            
            keyTransitions[key] = transitions;
        }
        transitions[index] = value;
    }
    
    private void setTarget(int index, Widget w) {
        
        if ((index < 0) || (index >= count))
            return;
        
        targets[index] = w;
    }
    
    /**
     * One script is kept as a String and a second turns the slot into a Vector holding both, in
     * the order added.
     */
    private void addEvent(int index, int key, String script) {
        
        if ((index < 0) || (index >= count))
            return;
        
        key &= 127;
        Object[] eventsAtKey = events[key];
        
        if (eventsAtKey == null) {
            eventsAtKey = new Object[count];
            events[key] = eventsAtKey;
        }
        
        Object previousEvent = eventsAtKey[index];
        
        if (previousEvent == null) {
            eventsAtKey[index] = script;
        }
        else if (previousEvent instanceof String) {
            
            Vector scripts = new Vector();
            scripts.addElement(previousEvent);
            scripts.addElement(script);
            eventsAtKey[index] = scripts;
        }
        else {
            ((Vector) previousEvent).addElement(script);
        }
    }
    
    /**
     * Returns true only when a script was found and evaluated; an out-of-range index, an unused
     * key or an empty slot gives false.
     */
    private boolean fireEvents(int index, int key) {
        
        if ((index < 0) || (index >= count))
            return false;
        
        Object[] eventsAtKey = events[key & 127];
        
        if (eventsAtKey == null)
            return false;
        
        Object event = eventsAtKey[index];
        
        if (event == null)
            return false;
        
        else if (event instanceof String) {
            ComponentRegistry.evaluate((String) event);
        }
        else {
            
            Vector allScripts = (Vector) event;
            int length = allScripts.size();
            
            for (int i = 0; i < length; i++)
                ComponentRegistry.evaluate((String) allScripts.elementAt(i));
        }
        return true;
    }
    
    /**
     * The old target's '.' events fire while selectedIndex still names it. An out-of-range index
     * such as -1 leaves nothing selected and fires no '@'; choosing the current index deselects
     * and then reselects it.
     */
    private void setSelection(int index) {
        
        // deselect previous selection
        
        if ((selectedIndex >= 0) && (selectedIndex < count)) {
            
            Widget target = targets[selectedIndex];
            
            if (target != null)
                target.deselect();
            
            // key '.' carries the deselection events
            fireEvents(selectedIndex, '.');
        }
        selectedIndex = index;
        
        if ((selectedIndex < 0) || (selectedIndex >= count))
            return;
        
        Widget target = targets[selectedIndex];
        if (target != null)
            target.select();
        
        // a scroll pane's offsets may be updated to respect the new contents
        
        if (scrollTarget != null) {
            scrollTarget.setX(scrollX[selectedIndex]);
            scrollTarget.setY(scrollY[selectedIndex]);
        }
        
        // key '@' carries the selection events
        
        fireEvents(selectedIndex, '@');
    }
    
    private void setScrollPosition(int index, int x, int y) {
        
        if ((index < 0) || (index >= count))
            return;
        
        scrollX[index] = x;
        scrollY[index] = y;
    }
    
    private void initGridPageScrolling(
                            int rowCount, int colCount, int rowsPerPage, int colsPerPage,
                            int selectionWidth, int selectionHeight) {
        
        // Indexes run row by row. With colsPerPage 3 and selectionWidth 40, columns 0 to 2 get x 0
        // and columns 3 to 5 get -40; rows page the same way with selectionHeight.
        for (int y = 0, index = 0; (y < rowCount) && (index < count); y++) {
            
            for (int x = 0; (x < colCount) && (index < count); x++, index++) {
                
                scrollX[index] = -1 * selectionWidth * (x / colsPerPage);
                scrollY[index] = -1 * selectionHeight * (y / rowsPerPage);
            }
        }
    }
    
    /**
     * Without a table for the key or a valid selection, only that key's events at the current
     * index can run, and the result says whether any did. With a table the key is always consumed:
     * a self-transition fires its events in place, otherwise selection moves first, firing '.' and
     * '@', and the key's events fire at the new index.
     */
    public final boolean handleKey(int key) {
        
        int[] transitions = keyTransitions[key & 127];
        int index;
        
        if ((transitions == null) || (selectedIndex < 0) || (selectedIndex >= count)) {
            return fireEvents(selectedIndex, key);
        }
        else if ((index = transitions[selectedIndex]) == selectedIndex) {
            fireEvents(selectedIndex, key);
            return true;
        }
        setSelection(index);
        fireEvents(selectedIndex, key);
        return true;
    }
    
    /**
     * Draws nothing; it only steers the selection of other widgets.
     */
    public final void paintContent(Graphics gfx) {
    }
    
    public final ResponseProcessor createNext() {
        
        return new KeySelector();
    }
    
    public final void handle(AttributeReader reader) {
        
        // The single attribute is the number of selectable indexes.
        allocate(reader.readInt());
    }
    
    public final Object handleKeyed(String opcode, AttributeReader reader) {
        
        if ("setSelection".equals(opcode)) {
            setSelection(reader.readInt());
        }
        else if ("setScrollTarget".equals(opcode)) {
            
            ResponseProcessor scrollComp = reader.readElement();
            
            // A non-widget element is ignored and the previous scroll target kept.
            if (scrollComp instanceof Widget)
                scrollTarget = (Widget) scrollComp;
        }
        else if ("initGridPageScrolling".equals(opcode)) {
            initGridPageScrolling(reader.readInt(), reader.readInt(),
                            reader.readInt(), reader.readInt(),
                            reader.readInt(), reader.readInt());
        }
        else if (opcode.startsWith("array")) {
            
            // Each array command reads a start index and a length, then items for start, start + 1
            // and so on; the setters skip indexes outside 0..count-1.
            int start = reader.readInt();
            int length = reader.readInt();
            
            if ("arraySetTargets".equals(opcode)) {
                
                for (int i = 0; (i < length) && reader.hasMore(); i++) {
                    
                    ResponseProcessor w = reader.readElement();
                    
                    if (w instanceof Widget)
                        setTarget(start + i, (Widget) w);
                }
            }
            else if ("arraySetKeyTransitions".equals(opcode)) {
                
                // One key applies to the whole run, and each item is the index that key leads to
                // from start + i.
                char key = reader.readChar();
                
                for (int i = 0; (i < length) && reader.hasMore(); i++)
                    setKeyTransition(start + i, key, reader.readInt());
            }
            else if ("arrayAddEvents".equals(opcode)) {
                
                char key = reader.readChar();
                String script = reader.remainder();
                
                for (int i = 0; (i < length) && reader.hasMore(); i++)
                    addEvent(start + i, key, script);
            }
            else if ("arraySetScrollXYs".equals(opcode)) {
                
                for (int i = 0; (i < length) && reader.hasMore(); i++) {
                    // Each item is an x, y pair, read in that order.
                    setScrollPosition(start + i,
                                    reader.readInt(), reader.readInt());
                }
            }
        }
        else if ("addEvent".equals(opcode)) {
            // Reads the index, then the key character, and takes the rest of the input as the
            // script.
            addEvent(reader.readInt(),
                            reader.readChar(), reader.remainder());
        }
        else {
            // Unknown commands go to Widget's handler; handled ones return an empty string.
            return super.handleKeyed(opcode, reader);
        }
        return "";
    }
}
