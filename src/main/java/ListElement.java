/*
 * A vertical list widget of label and data rows, drawn with two bitmap fonts and optional row
 * images and scroll arrows, plus a nested soft key bar that uses two such lists as pop-up menus.
 * Scripts configure both through string directives passed to handleKeyed, and setters mark the
 * widget dirty so it is repainted. Key presses go to SoftKeyBar.handleKey, which toggles a menu or
 * fires a command, or forwards navigation keys to the open menu. Activating a menu row calls back
 * into the owning bar's fireCommand, which closes the menus and hands the Command to the listener.
 * A list with no owning bar evaluates String row data as a script instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each row in items is a two-element array {label, data}; selectedIndex and firstVisible both
 * index into that vector.
 */
public final class ListElement extends Widget
        implements ResponseProcessor {

    // Soft key bar with left and right command menus.
    static final class SoftKeyBar extends Widget
            implements ResponseProcessor {

        // Padding between command name and border.
        public int paddingX = 2;
        public int paddingY = 2;

        // Images and insets for the left, center and right slots.
        public Image[] slotImages = new Image[3];
        /**
         * Index 0 is the left slot, 1 the center and 2 the right, matching setLeftImages,
         * setCenterImages and setRightImages.
         */
        public Image[] slotHighlightImages = new Image[3];
        /**
         * Insets are the widths of the unstretched left and right edges of each slot image;
         * measureCommand adds slot 0's insets to the width of both commands.
         */
        public int[] slotLeftInsets = new int[3];
        public int[] slotRightInsets = new int[3];
        
        // if true standard buttons are scaled to any desired width
        // if false standard buttons have width of images
        public boolean stretchButtons = true;

        // Colors and font -- customizable by scripts.
        public volatile BitmapFont bgFont, fgFont;
        /**
         * bgColor fills the bar when there is no center slot image, and fgColor is the text color
         * passed to fgFont.drawString for both labels.
         */
        public volatile int bgColor = 0x00B6B6AA, fgColor = 0xffffffff;

        /**
         * Receives commandAction with a null second argument, either straight from handleSoftKey
         * for a lone command or from fireCommand for a menu row.
         */
        public volatile CommandListener listener;

        // Commands shown on the left and right soft keys.
        public Command leftCommand, rightCommand;

        // Soft key codes, read from the configuration.
        public int leftKeyCode  = Config.getInt("LEFT::SOFTKEY::CODE", -6);
        /**
         * handleKey compares raw key codes against these values; the back code only closes an open
         * menu and is not a soft key for isSoftKeyCode.
         */
        public int rightKeyCode = Config.getInt("RIGHT::SOFTKEY::CODE", -7);
        public int backKeyCode  = Config.getInt("BACK::SOFTKEY::CODE", -8);

        // Vertical offset of the soft key command text.
        public int labelYOffset = Config.getInt("SOFTKEY::TEXT::ADJUST", 0);

        /**
         * barHeight comes from layout(); barY is the absolute top of the bar, e.g. absY 0, parent
         * height 320 and barHeight 20 give barY 300.
         */
        public int barHeight, barY;
        public int leftWidth, rightWidth;
        /**
         * Set by setSlot, setLeftCommands and setRightCommands; layout(ContainerWidget) remeasures
         * the commands only while it is set.
         */
        public boolean needsLayout;

        /**
         * handleSoftKey clears the opposite flag before toggling one, so opening one menu closes
         * the other.
         */
        public volatile boolean leftMenuOpen, rightMenuOpen;
        /**
         * Each menu holds the commands of its side when there are two or more of them.
         */
        public volatile ListElement leftMenu, rightMenu;

        private void setBgColor(int color) {
            bgColor = color;
            markDirty();
        }

        private void setFgColor(int color) {
            fgColor = color;
            markDirty();
        }

        private void setBgFont(BitmapFont font) {
            bgFont = font;
            markDirty();
        }

        private void setFgFont(BitmapFont font) {
            fgFont = font;
            markDirty();
        }

        /**
         * Fonts are created before anything else because measureCommand and layout() read them.
         */
        public SoftKeyBar() {
            setBgFont(new BitmapFont());
            setFgFont(new BitmapFont());
            leftMenu = new ListElement();
            // This back-reference makes the menu's activateSelected send the chosen Command to
            // fireCommand instead of evaluating it as a script.
            leftMenu.softKeys = this;
            leftMenu.anchor = 8; // bottom|left
            rightMenu = new ListElement();
            rightMenu.softKeys = this;
            rightMenu.anchor = 10; // bottom|right
        }

        public final boolean isMenuOpen() {
            return leftMenuOpen || rightMenuOpen;
        }

        private void setSlot(int slot, Image normal,
                         Image highlight, int leftInset, int rightInset) {
            // With no highlight image the slot reuses the normal image, and paintContent then
            // skips the center highlight overlay because the two references are equal.
            if (highlight == null) {
        	highlight = normal;
            }
            slotImages[slot] = normal;
            slotHighlightImages[slot] = highlight;
            slotLeftInsets[slot] = leftInset;
            slotRightInsets[slot] = rightInset;
            needsLayout = true;
            markDirty();
        }

        /**
         * Synchronized on the bar, the same lock handleSoftKey holds while it reads leftCommand
         * and the menu's item count.
         */
        public synchronized final void
                setLeftCommands(Vector commands, String menuName) {
            leftCommand = buildCommand(leftMenu, commands, menuName);
            needsLayout = true;
            markDirty();
        }

        public synchronized final void
                setRightCommands(Vector commands, String menuName) {
            rightCommand = buildCommand(rightMenu, commands, menuName);
            needsLayout = true;
            markDirty();
        }

        // Fill the menu with the commands.  A single command is returned
        // as is; several commands get a new command named menuName.
        private static Command buildCommand(ListElement menu,
                                 Vector commands, String menuName) {
            // The menu is emptied first, so with zero or one command it holds no rows and
            // handleSoftKey fires the command directly.
            menu.clear();
            int n = commands.size();
            // An empty vector leaves that side without a command; paintContent draws nothing when
            // both sides are null.
            if (n <= 0) {
        	return null;
            }
            // A single command goes on the key itself and the menu stays empty.
            if (n == 1) {
        	return (Command)commands.elementAt(0);
            }
            // Each row's label is the command label and its data is the Command, which fireCommand
            // later casts back.
            for (int i = 0 ; i < n ; i++) {
                Command cmd = (Command)commands.elementAt(i);
                menu.addItem(cmd.getLabel(), cmd);
            }
            // This placeholder only opens the menu: handleSoftKey toggles the menu when it has
            // more than one row and does not pass the placeholder to the listener.
            return new Command(menuName, Command.SCREEN, 1);
        }

        private int measureCommand(Command cmd) {
            if (cmd == null) {
                return 0;
            }
            String label = cmd.getLabel();
            // Width is the wider of the two fonts' label widths plus paddingX on each side, e.g.
            // 30 and 32 with paddingX 2 give 36, plus slot 0 insets 4 and 4 for 44.
            int x = Math.max(fgFont.getStringWidth(label),
                            bgFont.getStringWidth(label))
                    + paddingX + paddingX;
            if (slotImages[0] != null) {
                x += slotLeftInsets[0] + slotRightInsets[0];
            }
            return x;
        }

        private void layout() {
            leftWidth = measureCommand(leftCommand);
            rightWidth = measureCommand(rightCommand);
            // E.g. font heights 12 and 14 with paddingY 2 give 18; a left slot image replaces this
            // with its own height.
            barHeight = paddingY + paddingY +
        	    Math.max(fgFont.getHeight(), bgFont.getHeight());
            if (slotImages[0] != null) {
        	barHeight = slotImages[0].getHeight();
            }
        }

        // Draw a slot image stretched to width pw when stretchButtons
        // is set, otherwise at its natural width.
        private void drawSlot(int x, int y, Graphics g, int slot, int pw) {
            // When stretching, a middle slice at most 10 pixels wide is tiled across pw and the
            // two edges are drawn over the ends; the loop advances by mw, so the insets must leave
            // a positive middle width.
            int wi = slotImages[slot].getWidth();
            int hi = slotImages[slot].getHeight();
            if (stretchButtons) {
            int mw = Math.min(10, wi - slotLeftInsets[slot] - slotRightInsets[slot]);

            // E.g. wi 30, insets 5 and 5 and pw 45 give mw 10; tiles land at 0, 10, 20 and 30,
            // then one at 35 so the last gap is covered, then edges at 0 and 40.
            for (int mx = 0 ; mx < pw - mw ; mx += mw) {
                g.drawRegion(slotImages[slot],
                        slotLeftInsets[slot], 0,
                        mw, hi,
                        0, x + mx, y, Graphics.LEFT | Graphics.TOP);
            }
            g.drawRegion(slotImages[slot],
                    slotLeftInsets[slot], 0,
                    mw, hi,
                    0, x + pw - mw, y, Graphics.LEFT | Graphics.TOP);

            // Draw the left and right edges.
            g.drawRegion(slotImages[slot],
                    0, 0, slotLeftInsets[slot], hi, 0, x, y,
                    Graphics.LEFT | Graphics.TOP);
            g.drawRegion(slotImages[slot],
                    wi - slotRightInsets[slot], 0, slotRightInsets[slot], hi, 0,
                    x + pw - slotRightInsets[slot], y,
                    Graphics.LEFT | Graphics.TOP);
            } else {
                // Without stretching the whole image is drawn at its own width and pw is ignored.
                g.drawRegion(slotImages[slot],
                        0, 0, wi, hi,
                        0, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        public final void layout(ContainerWidget parent) {
            // The measuring step runs before barY is computed because barY depends on barHeight.
            if (needsLayout) {
                layout();
                needsLayout = false;
            }
            // The bar takes the full size of its parent; only the strip starting at barY is drawn.
            width = parent.width;
            height = parent.height;
            super.layout(parent);
            barY = absY + parent.height - barHeight;
            // Both menus are given y of -barHeight and then laid out against the same parent as
            // the bar.
            leftMenu.setY(-barHeight);
            rightMenu.setY(-barHeight);
            leftMenu.layout(parent);
            rightMenu.layout(parent);
        }

        private void drawCommand(Graphics g, Command cmd, int slot,
                                  int x, int y, int w, int h) {
            // A null command is drawn as a single space so the slot is still drawn.
            String label = (cmd == null) ? " " : cmd.getLabel();
            int ty = (h - fgFont.getHeight()) >> 1;

            // With a slot image the text starts after the left inset; without one only an outline
            // rectangle is drawn.
            if (slotImages[slot] != null) {
                drawSlot(x, y, g, slot, w);
                x += slotLeftInsets[slot];
            } else {
                g.drawRect(x, y, w, h);
            }
            // The label is centered in the space between the insets, e.g. w 44, insets 4 and 4 and
            // a 30 pixel label give extra 6, so the text starts 4 + 3 pixels in.
            int extra = w
            		- (slotLeftInsets[slot] + slotRightInsets[slot])
            		- fgFont.getStringWidth(label);
            int tx = extra >> 1;

            fgFont.drawString(g, label, fgColor, x + tx, y + ty + labelYOffset);
        }

        public final void paintContent(Graphics g) {
            markClean();
            // With no commands on either side neither the bar nor any open menu is painted.
            if (leftCommand == null && rightCommand == null) {
        	return;
            }

        	g.setColor(0x00595959);
        	g.setColor(0x00000000);

        	g.setColor(bgColor);
        	// Each side's width is its measured command width unless that side has a slot image,
        	// whose own width wins.
        	int mw = leftWidth;
        	if (slotImages[0] != null) {
        	    mw = slotImages[0].getWidth();
        	}
        	int xw = rightWidth;
        	if (slotImages[2] != null) {
        	    xw = slotImages[2].getWidth();
        	}
        	if (slotImages[1] != null) {
        	    // With a center image both side widths are made equal to the larger, e.g. 40 and
        	    // 50 both become 50, and a zero side takes the other's width.
        	    if (mw == 0 || mw < xw) {
        		mw = xw;
        	    } else if (xw == 0 || xw < mw) {
        		xw = mw;
        	    }
        	    // The center slot fills what is left of the screen, e.g. 240 minus 50 and 50 gives
        	    // 140, with the distinct highlight image centered in it.
        	    int cw = Widget.screenWidth - mw - xw;
        	    drawSlot(absX + mw, barY, g, 1, cw);
        	    if (slotImages[1] != slotHighlightImages[1]) {
        		int ww = slotHighlightImages[1].getWidth();
        		int hh = slotHighlightImages[1].getHeight();

        		int ix = absX + mw + ((cw - ww) >> 1);
        		int iy = barY + ((barHeight - hh) >> 1);

        		g.drawImage(slotHighlightImages[1], ix, iy,
                			Graphics.LEFT | Graphics.TOP);
        	    }
        	} else {
            	// With no center image the bar is a flat bgColor strip across the screen width.
            	g.fillRect(absX, barY, Widget.screenWidth, barHeight);
        	}

        	drawCommand(g, leftCommand, 0, absX, barY, mw, barHeight);
        	// The right command is aligned to the right edge of the bar.
        	drawCommand(g, rightCommand, 2, absX + width - xw, barY, xw, barHeight);
        	// Open menus are painted after the bar so they are drawn on top of it.
        	if (leftMenuOpen) {
        	    leftMenu.paintContent(g);
        	}
        	if (rightMenuOpen) {
        	    rightMenu.paintContent(g);
        	}
    }

        public final boolean isSoftKeyCode(int keyCode) {
            return (keyCode == leftKeyCode
                    || keyCode == rightKeyCode);
        }

        // Returns true only when a menu was opened or closed.
        public final boolean handleSoftKey(int keyCode) {
            boolean consumed = false;
            Command action = null;

            // State changes happen under the bar's lock; the listener is called after the block,
            // so it runs without that lock held.
            synchronized (this) {
                if (keyCode == leftKeyCode) {
                    if (leftCommand != null) {
                	rightMenuOpen = false;
                	// More than one row means buildCommand filled the menu, so the key toggles it;
                	// otherwise the command itself is fired.
                	if (leftMenu.getItemCount() > 1) {
                    	    leftMenuOpen = !leftMenuOpen;
                    	    consumed = true;
                	} else {
                       	    action = leftCommand;
                	}
                	this.markDirty();
                    }
                } else if (keyCode == rightKeyCode) {
                    if (rightCommand != null) {
                	leftMenuOpen = false;
                        if (rightMenu.getItemCount() > 1) {
                    	    rightMenuOpen = !rightMenuOpen;
                    	    consumed = true;
                	} else {
                            action = rightCommand;
                	}
                	this.markDirty();
                    }
                }
            }
            if (listener != null && action != null) {
                listener.commandAction(action, null);
            }
            return consumed;
        }

        public final boolean handleKey(int keyCode) {
            // Soft keys are always reported as handled, whatever handleSoftKey returns.
            if (isSoftKeyCode(keyCode)) {
                handleSoftKey(keyCode);
                return true;
            } else if (leftMenuOpen) {
                if (keyCode == backKeyCode) {
                    leftMenuOpen = false;
                    markDirty();
                    return true;
                } else {
                // Other keys go to the open menu's handleKey, which acts on the navigation and
                // fire characters and returns false for the rest.
                return leftMenu.handleKey(keyCode);
                }
            } else if (rightMenuOpen) {
                if (keyCode == backKeyCode) {
                    rightMenuOpen = false;
                    markDirty();
                    return true;
                } else {
                return rightMenu.handleKey(keyCode);
                }
            } else {
                // With no menu open, non-soft keys are left for the caller.
                return false;
            }
        }

        public final void fireCommand(Object data) {
            // Both menus close first, even when data is null.
            rightMenuOpen = leftMenuOpen = false;
            markDirty();
            if (data == null) {
                return;
            }
            // Menu rows built by buildCommand carry a Command as their data.
            Command command = (Command)data;
            if (listener != null) {
                listener.commandAction(command, null);
            }
        }

        public final ResponseProcessor createNext() {
            return new SoftKeyBar();
        }

        public final void handle(AttributeReader response) {
            super.handle(response);
        }

        /**
         * Keys not listed here fall through to Widget's handler; handled setters return an empty
         * result.
         */
        public final Object handleKeyed(String key, AttributeReader response) {
            if ("setLeftImages".equals(key)) {
                setSlotFromArgs(0, response);
            } else if ("setCenterImages".equals(key)) {
                setSlotFromArgs(1, response);
            } else if ("setRightImages".equals(key)) {
                setSlotFromArgs(2, response);
	    } else if ("setBgColor".equals(key)) {
                setBgColor(response.readInt());
            } else if ("setFgColor".equals(key)) {
                setFgColor(response.readInt());
            } else if ("setBgFont".equals(key)) {
                setBgFont((BitmapFont)response.readElement());
            } else if ("setFgFont".equals(key)) {
                setFgFont((BitmapFont)response.readElement());
            } else if ("setButtonStretch".equals(key)) {
                stretchButtons = response.readBoolean();
            } else {
                return super.handleKeyed(key, response);
            }
            return "";
        }

        /**
         * Arguments are read in order: normal image, highlight image, left inset, right inset.
         */
        private void setSlotFromArgs(int slot,
                	AttributeReader response) {
            setSlot(slot, response.readImage(), response.readImage(),
                response.readInt(), response.readInt());
        }

    }

    // Offset of the text from the row edges.
    public int paddingX = 5;
    public int paddingY = 2;

    // Top row when clipped to rectangle.
    public int firstVisible;

    // Number of visible rows, or -1 for all rows.
    public int visibleRows = -1;

    // List of labels with data objects.
    public Vector items = new Vector();

    // Index of highlight.
    public int selectedIndex;

    // Optional arrow images shown when the list can scroll.
    public Image scrollUpImage;
    /**
     * layout() widens itemWidth for these only when visibleRows is limited and both images are
     * set.
     */
    public Image scrollDownImage;

    // When set, width and height are computed from the items.
    public boolean autoWidth = true;

    // Drawing fonts and colors.  The selected row swaps them.
    public BitmapFont bgFont, fgFont;
    /**
     * The selected row is drawn inverted: filled with fgColor, text in bgColor with bgFont.
     */
    public int bgColor = 0x00B6B6AA, fgColor = 0xffffffff;

    // Optional row background images; the row height is taken
    // from the image height.
    public Image normalImage;
    /**
     * Row height follows normalImage only; selectedImage is drawn at the same row size.
     */
    public Image selectedImage;

    // Widths of the left and right image edges that are not stretched.
    public int imageLeftInset;
    public int imageRightInset;

    public int rowHeight;
    public int itemWidth;

    /**
     * Set only by SoftKeyBar for its two menus; when non-null, activation goes to fireCommand.
     */
    public SoftKeyBar softKeys;

    private int getSize() {
        return items.size();
    }

    /**
     * -1, or a count larger than the list, means every item, e.g. visibleRows 5 with 3 items gives
     * 3.
     */
    private int getVisibleRowCount() {
        int n = visibleRows;
        if (n == -1 || n > items.size()) {
            n = items.size();
        }
       return n;
    }

    /**
     * Fonts must exist before addItem, since layout() measures labels with both.
     */
    public ListElement() {
        setBgFont(new BitmapFont());
        setFgFont(new BitmapFont());
    }

    // Add/remove/manipulate data items.
    public final void clear() {
        items.removeAllElements();
        // Selection and scrolling go back to the top, and with autoWidth the size is zeroed until
        // the next addItem.
        selectedIndex = firstVisible = 0;
        if (autoWidth) {
            width = height = 0;
        }
        markDirty();
    }

    public final void addItem(String label, Object data) {
        // With autoWidth each add remeasures every label, so the size always fits the longest one.
        items.addElement(new Object[] { label, data });
        if (autoWidth) {
            layout();
        }
        markDirty();
    }

    private String getItemText(int index) {
        // Vector.elementAt throws for an index out of range, e.g. selectedIndex 0 on an empty
        // list.
        return (String)((Object[])items.elementAt(index))[0];
    }

    private Object getItemData(int index) {
        return ((Object[])items.elementAt(index))[1];
    }
    
    public final int getItemCount() {
    	return items.size();
    }

    /**
     * Changing the flag does not relayout; it takes effect at the next addItem or setVisibleRows.
     */
    private void setAutoWidth(boolean flag) {
        autoWidth = flag;
        markDirty();
    }

    private void setVisibleRows(int n) {
        visibleRows = n;
        if (autoWidth) {
            layout();
        }
        markDirty();
    }

    // Compute the row height, item width and widget size from the
    // labels, fonts and images.
    private void layout() {
        // E.g. widest label 60 and paddingX 5 give itemWidth 70, arrows 8 wide make 78; fonts 14
        // high and paddingY 2 give rowHeight 18, and 4 visible rows give height 72.
        int maxWidth = 0;
        for (int i = 0 ; i < items.size() ; i++) {
            String s = getItemText(i);
            int w = Math.max(fgFont.getStringWidth(s),
                             bgFont.getStringWidth(s));
            if (w > maxWidth) {
                maxWidth = w;
            }
        }

        int fgHeight = fgFont.getHeight();
        int bgHeight = bgFont.getHeight();
        int rowCount = getVisibleRowCount();

        itemWidth = paddingX + paddingX + maxWidth;
        rowHeight = paddingY + paddingY +
                Math.max(fgHeight, bgHeight);

        if (this.visibleRows != -1 &&
            scrollUpImage != null && scrollDownImage != null) {
            itemWidth += Math.max(scrollUpImage.getWidth(),
                    scrollDownImage.getWidth());
        }
        // A row background image fixes the row height at its own height, ignoring font size and
        // padding.
        if (normalImage != null) {
            rowHeight = normalImage.getHeight();
        }
        width = itemWidth;
        height = rowHeight * rowCount;
    }

    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
        markDirty();
    }

    private void setBgColor(int color) {
        bgColor = color;
        markDirty();
    }

    private void setFgColor(int color) {
        fgColor = color;
        markDirty();
    }

    private void setBgFont(BitmapFont font) {
        bgFont = font;
        markDirty();
    }

    private void setFgFont(BitmapFont font) {
        fgFont = font;
        markDirty();
    }

    private void setImages(Image normal, Image selected,
                          int leftInset, int rightInset) {
        normalImage = normal;
        selectedImage = selected;
        imageLeftInset = leftInset;
        imageRightInset = rightInset;
        markDirty();
    }

    /**
     * Same tiling as SoftKeyBar.drawSlot, using the list's insets and always stretching to pw.
     */
    private void drawScalableImage(int x, int y, Graphics g,
                                   Image img, int pw) {
        int wi = img.getWidth();
        int hi = img.getHeight();

        // Stretch the interior part, for long item labels.
        int mw = Math.min(10, wi - imageLeftInset - imageRightInset);
        for (int mx = 0 ; mx < pw - mw ; mx += mw) {
            g.drawRegion(img,
                    imageLeftInset, 0,
                    mw, hi,
                    0, x + mx, y, Graphics.LEFT | Graphics.TOP);
        }
        // The final tile sits flush with the right end so a width that is not a multiple of mw is
        // still covered.
        g.drawRegion(img,
                imageLeftInset, 0, mw, hi,
                0, x + pw - mw, y, Graphics.LEFT | Graphics.TOP);

        // Draw the left and right edges.
        g.drawRegion(img, 0, 0, imageLeftInset, hi, 0, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(img,
                wi - imageRightInset, 0, imageRightInset, hi, 0,
                x + pw - imageRightInset, y, Graphics.LEFT | Graphics.TOP);
    }

    // Draw background, selection, and item labels, with scroll
    // arrows if necessary.
    public final void paintContent(Graphics g) {
        // The whole list area is first filled with bgColor, then each visible row is drawn on top.
        markClean();

        g.setColor(bgColor);
        g.fillRect(absX, absY, width, height);

        int ly = absY;
        int lx = absX;
        int rowCount = getVisibleRowCount();
        
        // Rows firstVisible up to firstVisible + rowCount - 1 are drawn; selectNext and
        // selectPrevious keep that window inside the list.
        for (int i = firstVisible ; i < firstVisible + rowCount ; i++) {
            String label = getItemText(i);

            BitmapFont font;
            Image image;
            int color, textYOffset = paddingY;

            if (i == selectedIndex) {
                g.setColor(fgColor);
                g.fillRect(lx, ly, itemWidth, rowHeight);
                color = bgColor;
                image = selectedImage;
                font = bgFont;
            } else {
                color = fgColor;
                image = normalImage;
                font = fgFont;
            }
            if (image != null) {
                // The row image spans the full widget width and the text is centered vertically;
                // without it the text sits paddingY below the row top.
                drawScalableImage(lx, ly, g, image, width);
                textYOffset = (rowHeight - font.getHeight()) >> 1;
            }
            g.setColor(bgColor);
            font.drawString(g, label, color,
                    lx + paddingX, ly + textYOffset);

            // Draw up arrow at top of list if scrolled down.
            boolean inElem = (i == firstVisible);
            // The up arrow goes on the first visible row, right-aligned at itemWidth, only when
            // the window is scrolled down.
            boolean canScrollUp = (firstVisible != 0);
            if (inElem && canScrollUp && scrollUpImage != null) {
                g.drawImage(scrollUpImage, lx + itemWidth, ly,
                        Graphics.TOP | Graphics.RIGHT);
            }

            // Draw down arrow at the bottom of the list if there are
            // more items below.
            inElem = (i + 1 == firstVisible + rowCount);
            // The down arrow goes on the last visible row, anchored to its bottom, only when items
            // follow it.
            boolean canScrollDown = (i + 1 < getSize());
            if (inElem && canScrollDown && scrollDownImage != null) {
                g.drawImage(scrollDownImage, lx + itemWidth, ly + rowHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }

            // Advance for the next item in the list.
            ly += rowHeight;
        }
    }

    private void selectPrevious() {
        // Stops at the first row; the window scrolls up by one when the selection moves above it.
        if (--selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex < firstVisible) {
            --firstVisible;
        }
        markDirty();
    }

    private void selectNext() {
        int n = items.size();
        // Stops at the last row; on an empty list this leaves selectedIndex at -1.
        if (++selectedIndex >= n) {
            selectedIndex = n - 1;
        }
        // E.g. 10 items, 4 visible, firstVisible 0: moving from 3 to 4 shifts firstVisible to 1.
        if (selectedIndex >= firstVisible + getVisibleRowCount()) {
            ++firstVisible;
        }
        markDirty();
    }

    // Navigation event handler, returns false if the key is not
    // handled.
    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case '+': // fire
                activateSelected();
                return true;
            case 'U': // up
                selectPrevious();
                return true;
            case 'D': // down
                selectNext();
                return true;
            // Left and right are consumed without any effect.
            case 'L': // left
                return true;
            case 'R': // right
                return true;
        }
        return false;
    }

    // Use the data item for a command action or a script.
    private void activateSelected() {
        // Menu rows hold Commands, so they go to the owning bar, which closes the menus and
        // notifies the listener.
        if (softKeys != null) {
            Object data = getItemData(selectedIndex);
            softKeys.fireCommand(data);
            return;
        }
        Object data = getItemData(selectedIndex);
        // Without an owning bar only String data is evaluated as a script; other data is ignored.
        if (data instanceof String) {
            ComponentRegistry.evaluate((String)data);
        }
    }

    public final ResponseProcessor createNext() {
        return new ListElement();
    }

    // Take directives from the response.
    public final void handle(AttributeReader response) {
        // Process attributes as just a container.
        super.handle(response);
    }

    public final Object handleKeyed(String key, AttributeReader response) {
        if ("clear".equals(key)) {
            clear();
        } else if ("setNumRows".equals(key)) {
            setVisibleRows(response.readInt());
        } else if ("addItem".equals(key)) {
            // The first token becomes the label and the rest of the directive becomes the row
            // data.
            addItem(response.readToken(), response.remainder());
        } else if ("setScrollingArrows".equals(key)) {
            // These images do not trigger a relayout, so the widened itemWidth appears at the next
            // layout.
            scrollUpImage = response.readImage();
            scrollDownImage = response.readImage();
            markDirty();
        } else if ("setSelected".equals(key)) {
            setSelectedIndex(response.readInt());
        } else if ("getSelectedIndex".equals(key)) {
            // The index is returned as a decimal string.
            return Integer.toString(selectedIndex);
        } else if ("getSelectedText".equals(key)) {
            return getItemText(selectedIndex);
        } else if ("setImages".equals(key)) {
            setImages(response.readImage(), response.readImage(),
                    response.readInt(), response.readInt());
        } else if ("setAutoWidth".equals(key)) {
            setAutoWidth(response.readBoolean());
        } else if ("setBgColor".equals(key)) {
            setBgColor(response.readInt());
        } else if ("setFgColor".equals(key)) {
            setFgColor(response.readInt());
        } else if ("setBgFont".equals(key)) {
            setBgFont((BitmapFont)response.readElement());
        } else if ("setFgFont".equals(key)) {
            setFgFont((BitmapFont)response.readElement());
        } else {
            return super.handleKeyed(key, response);
        }
        return "";
    }
}
