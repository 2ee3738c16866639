import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows a gridmodel (DataTable) as a grid of equal cells.  The keys
// move the selected cell and '+' runs its script from the events model.
public final class GridViewElement extends Widget {

    // Offset of the text from the cell edges.
    public int paddingX = 2;
    public int paddingY = 2;

    public int cellWidth;
    public int cellHeight;

    // Shown cells, and optional per-cell scripts (setEvents).
    public DataTable model;
    public DataTable events;

    public int selectedRow;
    public int selectedCol;

    // Drawing fonts and colors.  The selected cell swaps them.
    public BitmapFont bgFont = new BitmapFont(), fgFont = new BitmapFont();
    public int bgColor = 0x00B6B6AA, fgColor = 0xffffffff;

    // Bounds given to widget cells when they are painted.
    private final ContainerWidget cellBounds = new ContainerWidget();

    private int getRows() {
        return model == null ? 0 : model.rows;
    }

    private int getCols() {
        return model == null ? 0 : model.cols;
    }

    // Compute the widget size from the model and the cell size.
    private void layout() {
        width = getCols() * cellWidth;
        height = getRows() * cellHeight;
    }

    public final void layout(ContainerWidget bounds) {
        layout();
        super.layout(bounds);
    }

    private void setModel(DataTable m) {
        model = m;
        layout();
        setSelected(selectedRow, selectedCol);
    }

    // Select a cell, kept inside the grid.
    private void setSelected(int row, int col) {
        selectedRow = Math.max(0, Math.min(row, getRows() - 1));
        selectedCol = Math.max(0, Math.min(col, getCols() - 1));
        markDirty();
    }

    // Draw the background, then every cell clipped to its rectangle.
    public final void paintContent(Graphics g) {
        markClean();

        g.setColor(bgColor);
        g.fillRect(absX, absY, width, height);

        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        for (int r = 0 ; r < getRows() ; r++) {
            for (int c = 0 ; c < getCols() ; c++) {
                int cx = absX + c * cellWidth, cy = absY + r * cellHeight;
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(cx, cy, cellWidth, cellHeight);
                paintCell(g, model.getCell(r, c), cx, cy,
                        r == selectedRow && c == selectedCol);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintCell(Graphics g, Object cell, int cx, int cy,
                           boolean selected) {
        BitmapFont font = fgFont;
        int color = fgColor;
        if (selected) {
            g.setColor(fgColor);
            g.fillRect(cx, cy, cellWidth, cellHeight);
            font = bgFont;
            color = bgColor;
        }
        if (cell instanceof CachedImage) {
            Image image = ((CachedImage)cell).getImage();
            if (image != null) {
                g.drawImage(image, cx + cellWidth / 2, cy + cellHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (cell instanceof Widget) {
            cellBounds.absX = cx;
            cellBounds.absY = cy;
            cellBounds.width = cellWidth;
            cellBounds.height = cellHeight;
            ((Widget)cell).paintClipped(g, cellBounds);
        } else if (cell != null) {
            // Strings and Integers are drawn as text.
            font.drawString(g, cell.toString(), color,
                    cx + paddingX, cy + paddingY);
        }
    }

    // Navigation event handler, returns false if the key is not
    // handled.
    public final boolean handleKey(int keyCode) {
        if (model == null) {
            return false;
        }
        switch (keyCode) {
            case 'U':
                setSelected(selectedRow - 1, selectedCol);
                return true;
            case 'D':
                setSelected(selectedRow + 1, selectedCol);
                return true;
            case 'L':
                setSelected(selectedRow, selectedCol - 1);
                return true;
            case 'R':
                setSelected(selectedRow, selectedCol + 1);
                return true;
            case '+':
                return activateSelected();
        }
        return false;
    }

    // Run the selected cell's script from the events model.
    private boolean activateSelected() {
        Object script = (events == null) ? null
                : events.getCell(selectedRow, selectedCol);
        if (script instanceof String) {
            ComponentRegistry.evaluate((String)script);
            return true;
        }
        return false;
    }

    public final ResponseProcessor createNext() {
        return new GridViewElement();
    }

    // x, y, cell width, cell height, model name.
    public final void handle(AttributeReader response) {
        super.handle(response);
        cellWidth = Math.max(0, response.readInt());
        cellHeight = Math.max(0, response.readInt());
        setModel((DataTable) response.readElement());
    }

    public final Object handleKeyed(String key, AttributeReader response) {
        if ("setModel".equals(key)) {
            setModel((DataTable) response.readElement());
        } else if ("setEvents".equals(key)) {
            events = (DataTable) response.readElement();
        } else if ("setSelected".equals(key)) {
            setSelected(response.readInt(), response.readInt());
        } else if ("getSelectedIndex".equals(key)) {
            return Integer.toString(selectedRow * getCols() + selectedCol);
        } else if ("setBgColor".equals(key)) {
            bgColor = response.readInt();
        } else if ("setFgColor".equals(key)) {
            fgColor = response.readInt();
        } else if ("setBgFont".equals(key)) {
            bgFont = (BitmapFont) response.readElement();
        } else if ("setFgFont".equals(key)) {
            fgFont = (BitmapFont) response.readElement();
        } else {
            return super.handleKeyed(key, response);
        }
        markDirty();
        return "";
    }
}
