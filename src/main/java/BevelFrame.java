/*
 * Paints a rectangle as a bevel: a flat face color in the middle, with one-pixel edge bands
 * lightened on one pair of sides and darkened on the other. layout sizes the frame from its own
 * settings or from the parent's size. paintContent walks the area in columns and rows and gets
 * each cell's color from blendColor, which uses adjustBrightness and toRgb. Selecting the widget
 * swaps to the highlight color and negates both lights, so the lit and shaded sides trade places.
 */
import javax.microedition.lcdui.Graphics;

public final class BevelFrame extends Widget {
    
    /** Width of bevel surface in pixels, or non-positive for an offset from the parent's width. */
    private int bevelWidth = 0;
    /** Height of bevel surface in pixels, or non-positive for an offset from the parent's height. */
    private int bevelHeight = 0;
    /** RGB-packed shadow color. */
    private int shadowColor = 0x00808080;
    /** RGB-packed highlight color. */
    private int highlightColor = 0x00DDBB00;
    /** The amount an edge blend is progressed. */
    private byte hardness = 50;
    /** The brightnesses of the left and top edges. */
    private byte sidelight = 25;
    /** Width of bevel in pixels. */
    private byte edgeSize = 2;
    
    private void setShadowColor(int r, int g, int b) {
        
        shadowColor = toRgb(r, g, b);
        markDirty();
    }
    
    private void setHighlightColor(int r, int g, int b) {
        
        highlightColor = toRgb(r, g, b);
        markDirty();
    }
    
    public final void setWidth(int width) {
        
        bevelWidth = width;
        markDirty();
    }
    
    public final void setHeight(int height) {
        
        bevelHeight = height;
        markDirty();
    }
    
    private void setHardness(int hardness) {
        
        // The byte cast keeps only the low 8 bits, so values outside -128..127 wrap; the value
        // ends up as a percentage for adjustBrightness.
        this.hardness = (byte) hardness;
        markDirty();
    }
    
    private void setSidelight(int sidelight) {
        
        this.sidelight = (byte) sidelight;
        markDirty();
    }
    
    private void setEdgeSize(int edgeSize) {
        
        this.edgeSize = (byte) edgeSize;
        markDirty();
    }
    
    public final void layout(ContainerWidget parentWidget) {
        
        // A positive setting is an absolute size; zero or negative is added to the parent's size,
        // so -4 in a 100-pixel parent gives 96 and 0 fills it.
        width = (bevelWidth > 0) ? bevelWidth : parentWidget.width + bevelWidth;
        height = (bevelHeight > 0) ? bevelHeight : parentWidget.height + bevelHeight;
        
        super.layout(parentWidget);
    }
    
    public final void paintContent(Graphics g) {
        
        int frontColor;
        int xLight;
        int yLight;
        
        // Unselected, the top and left edges brighten and the bottom and right edges darken; the
        // negated lights of a selected frame reverse that.
        if (super.selected) {
            frontColor = highlightColor;
            yLight = -hardness;
            xLight = -sidelight;
        }
        else {
            frontColor = shadowColor;
            yLight = hardness;
            xLight = sidelight;
        }
        // widthDec counts down from edgeSize across the left edge, hits 0 at the one wide middle
        // column, then goes negative across the right edge, so its sign gives the side and its
        // size the nearness to the outer border.
        int widthDec = edgeSize;
        int scaledXLight; // side light scaled by the distance to the vertical edges
        
        for (int x = 0; x < width; ) {
            
            // With width 10 and edgeSize 2, x runs 0 and 1 (widthDec 2, 1), then a 6-pixel column
            // at 2, then 8 and 9 (widthDec -1, -2).
            int widthVar = widthDec == 0 ? (width - edgeSize * 2) : 1;
            // With sidelight 25 and edgeSize 2 the left columns get 25 and 12, the right ones -12
            // and -25.
            scaledXLight = (xLight * widthDec) / edgeSize;
            
            for (int y = 0, heightDec = edgeSize; y < height; ) {
                
                int heightVar = heightDec == 0 ? (height - edgeSize * 2) : 1;
                
                int distanceX = widthDec;
                int distanceY = heightDec;
                int bevelColor = blendColor(frontColor, distanceX, distanceY,
                                scaledXLight,
                                (distanceY * yLight) / edgeSize);
                
                g.setColor(bevelColor);
                
                if ((widthVar == 1) || (heightVar == 1)) {
                    g.drawLine(absX + x, absY + y, absX + x
                                    + widthVar - 1, absY + y + heightVar - 1);
                }
                else {
                    g.fillRect(absX + x, absY + y, widthVar, heightVar);
                }
                y += heightVar;
                heightDec--;
            }
            x += widthVar;
            widthDec--;
        }
    }
    
    /**
     * Both distances zero marks the middle face, which keeps its plain color. Otherwise the lights
     * are weighted by cx² and cy²: cx 2, cy 1, aLight 25, bLight 50 gives (100 + 50) / 5 = 30, and
     * a cell with cy 0 takes aLight unchanged.
     */
    private static int blendColor(int frontColor, int cx, int cy, int aLight, int bLight) {
        
        if ((cx == 0) && (cy == 0))
            return frontColor;
        
        int aAmount = cx * cx;
        int bAmount = cy * cy;
        
        // weighted mix of both light values
        int light = (aLight * aAmount + bLight * bAmount) / (aAmount + bAmount);
        
        int r = (frontColor >> 16) & 0xFF;
        int g = (frontColor >> 8) & 0xFF;
        int b = frontColor & 0xFF;
        
        return toRgb(adjustBrightness(r, light), adjustBrightness(g, light),
                        adjustBrightness(b, light));
    }
    
    /**
     * A positive percent moves the channel that share of the way to 255 (100 at 50 gives 178);
     * zero or negative scales it toward 0 (100 at -50 gives 50); the clamps catch values beyond
     * ±100.
     */
    private static int adjustBrightness(int channel, int percent) {
        
        return (percent > 0) ?
        /* add up to max */ Math.min(0xFF, 0xFF - ((0xFF - channel)
                         * (100 - percent)) / 100)
                         : // else
                        /* scale down towards min */ Math.max(0x00,
                         (channel * (100 + percent)) / 100);
    }
    
    private static int toRgb(int r, int g, int b) {
        
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    
    public final ResponseProcessor createNext() {
        
        return new BevelFrame();
    }
    
    /**
     * Position and size come first in fixed order; each later token either names a registered
     * container, which this frame adds itself to, or is a command for handleKeyed.
     */
    public final void handle(AttributeReader reader) {
        
        setX(reader.readInt());
        setY(reader.readInt());
        setWidth(reader.readInt());
        setHeight(reader.readInt());
        
        while (reader.hasMore()) {
            
            String token = reader.readToken();
            ResponseProcessor element = ComponentRegistry.getElement(token);
            
            if (element instanceof ContainerWidget)
                ((ContainerWidget) element).addChild(this);
            
            else
                handleKeyed(token, reader);
        }
    }
    
    public final Object handleKeyed(String opcode, AttributeReader reader) {
        
        // setColor sets the unselected face color and setHighlight the selected one; the three
        // integers are read as red, green, blue, since Java evaluates arguments left to right.
        if ("setColor".equals(opcode))
            setShadowColor(reader.readInt(), reader.readInt(), reader.readInt());
        else if ("setHighlight".equals(opcode))
            setHighlightColor(reader.readInt(), reader.readInt(), reader.readInt());
        else if ("setHardness".equals(opcode))
            setHardness(reader.readInt());
        else if ("setSidelight".equals(opcode))
            setSidelight(reader.readInt());
        else if ("setEdgeSize".equals(opcode))
            setEdgeSize(reader.readInt());
        else
            return super.handleKeyed(opcode, reader);
        
        return "";
    }
}
