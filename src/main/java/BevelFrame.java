import javax.microedition.lcdui.Graphics;

public final class BevelFrame extends Widget {
    
    /** Width of bevel surface in pixels, or non-positive for an offset from the parent's width. */
    private int offsetX = 0;
    /** Height of bevel surface in pixels, or non-positive for an offset from the parent's height. */
    private int offsetY = 0;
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
        
        offsetX = width;
        markDirty();
    }
    
    public final void setHeight(int height) {
        
        offsetY = height;
        markDirty();
    }
    
    private void setHardness(int hardness) {
        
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
        
        width = (offsetX > 0) ? offsetX : parentWidget.width + offsetX;
        height = (offsetY > 0) ? offsetY : parentWidget.height + offsetY;
        
        super.layout(parentWidget);
    }
    
    public final void paintContent(Graphics g) {
        
        int frontColor;
        int maxLight;
        int minLight;
        
        if (super.selected) {
            frontColor = highlightColor;
            minLight = -hardness;
            maxLight = -sidelight;
        }
        else {
            frontColor = shadowColor;
            minLight = hardness;
            maxLight = sidelight;
        }
        int widthDec = edgeSize;
        int hardness; // side light scaled by the distance to the vertical edges
        int normal;
        
        for (int x = 0; x < width; ) {
            
            int widthVar = widthDec == 0 ? (width - edgeSize * 2) : 1;
            normal = widthDec;
            hardness = (maxLight * normal) / edgeSize;
            
            for (int y = 0, heightDec = edgeSize; y < height; ) {
                
                int heightVar = heightDec == 0 ? (height - edgeSize * 2) : 1;
                
                int distanceX = widthDec;
                int distanceY = heightDec;
                int bevelColor = blendColor(frontColor, distanceX, distanceY,
                                hardness,
                                (distanceY * minLight) / edgeSize);
                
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
    
    private static int adjustBrightness(int rgb, int doMax) {
        
        return (doMax > 0) ?
        /* add up to max */ Math.min(0xFF, 0xFF - ((0xFF - rgb)
                         * (100 - doMax)) / 100)
                         : // else
                        /* scale down towards min */ Math.max(0x00,
                         (rgb * (100 + doMax)) / 100);
    }
    
    private static int toRgb(int r, int g, int b) {
        
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    
    public final ResponseProcessor createNext() {
        
        return new BevelFrame();
    }
    
    public final void handle(AttributeReader reader) {
        
        setX(reader.readInt());
        setY(reader.readInt());
        setWidth(reader.readInt());
        setHeight(reader.readInt());
        
        while (reader.hasMore()) {
            
            String att = reader.readToken();
            ResponseProcessor element = ComponentRegistry.getElement(att);
            
            if (element instanceof ContainerWidget)
                ((ContainerWidget) element).addChild(this);
            
            else
                handleKeyed(att, reader);
        }
    }
    
    public final Object handleKeyed(String att, AttributeReader readerAsInput) {
        
        if ("setColor".equals(att))
            setShadowColor(readerAsInput.readInt(), readerAsInput.readInt(), readerAsInput.readInt());
        else if ("setHighlight".equals(att))
            setHighlightColor(readerAsInput.readInt(), readerAsInput.readInt(), readerAsInput.readInt());
        else if ("setHardness".equals(att))
            setHardness(readerAsInput.readInt());
        else if ("setSidelight".equals(att))
            setSidelight(readerAsInput.readInt());
        else if ("setEdgeSize".equals(att))
            setEdgeSize(readerAsInput.readInt());
        else
            return super.handleKeyed(att, readerAsInput);
        
        return "";
    }
}
