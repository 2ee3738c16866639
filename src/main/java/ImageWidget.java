/*
 * Draws an optional plain image and, on top of it, an optional tile image. The highlight tile
 * replaces the normal tile while the widget is selected. In mode 0, layout sizes the widget from
 * the active tile, else from the image, else to zero. In tiling mode (-1) it takes the parent's
 * size, and paint repeats the tile across that area. The plain image can be stretched to
 * scaleWidth and/or scaleHeight by copying source rows and columns nearest-neighbour style. handle
 * treats the first cached-image name as the normal tile and later ones as the highlight tile. A
 * container name attaches the widget, and any other token runs as a keyword command.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget implements ResponseProcessor
{
    private CachedImage normalTile;
    private CachedImage highlightTile;
    private Image image;
    /**
     * 0 draws the tile once at natural size; -1, set only by enableTiling, fills the widget with
     * repeated tiles.
     */
    private int mode = 0;
    /**
     * Target sizes for stretching the plain image; 0 keeps that dimension as is.
     */
    public int scaleHeight = 0;
    public int scaleWidth = 0;

    public final void setImage(Image img)
    {
        this.image = img;
        markDirty();
    }

    private void setNormalTile(CachedImage tile)
    {
        this.normalTile = tile;
        markDirty();
    }

    private void setHighlightTile(CachedImage tile)
    {
        this.highlightTile = tile;
        markDirty();
    }

    /**
     * Sets only the stretch target, not the laid-out width, and does not mark the widget dirty.
     */
    public final void setWidth(int width)
    {
        this.scaleWidth = width;
    }

    public final void setHeight(int height)
    {
        this.scaleHeight = height;
    }

    private void enableTiling()
    {
        mode = -1;
    }

    private CachedImage activeTile()
    {
        // Falls back to the normal tile when not selected or when no highlight tile is set.
        return selected && highlightTile != null ? highlightTile : normalTile;
    }

    public final void layout(ContainerWidget parent)
    {
        if (mode == 0)
        {
            // Layout uses natural sizes, so a stretched plain image is not reflected in width and
            // height.
            CachedImage tile = activeTile();
            if (tile != null)
            {
                width = tile.getWidth();
                height = tile.getHeight();
            }
            else if (image != null)
            {
                width = image.getWidth();
                height = image.getHeight();
            }
            else
            {
                width = 0;
                height = 0;
            }
        }
        else
        {
            width = parent.width;
            height = parent.height;
        }
        super.layout(parent);
    }

    public final void paintContent(Graphics graphics)
    {
        markClean();
        if (image != null)
        {
            Image imageToDraw = image;
            if (scaleWidth > 0 || scaleHeight > 0)
            {
                // A new stretched image is built on every paint.
                imageToDraw = scaleImage(image);
            }
            graphics.drawImage(imageToDraw, absX, absY, Graphics.TOP | Graphics.LEFT);
        }
        CachedImage tileImage = activeTile();
        if (tileImage != null)
        {
            Image tile = tileImage.getImage();
            switch (mode)
            {
                case 0:
                    graphics.drawImage(tile, absX, absY, Graphics.TOP | Graphics.LEFT);
                    break;

                case -1:
                    int tileW = tile.getWidth();
                    int tileH = tile.getHeight();
                    // Copies start at 0 and continue while below the size, so the last row and
                    // column may overhang: a width of 50 with 20-pixel tiles draws at 0, 20 and
                    // 40.
                    for (int x = 0; x < width; x += tileW)
                    {
                        for (int y = 0; y < height; y += tileH)
                        {
                            graphics.drawImage(tile, absX + x, absY + y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
            }
        }
    }

    private Image scaleImage(Image image)
    {
        Image scaled = image;
        if (scaleWidth > 0)
        {
            scaled = stretchWidth(scaled);
        }
        if (scaleHeight > 0)
        {
            scaled = stretchHeight(scaled);
        }
        return scaled;
    }

    /**
     * Uses 16.16 fixed point: step is source rows per output row, and offset starts at half a step
     * to sample row centres. Each output row is clipped to one pixel, and the source is drawn
     * shifted so that row offset>>16 lands there. For 10 rows stretched to 20, step is 32768, and
     * rows 0 and 1 take source row 0 while row 2 takes row 1. scaleImage calls this only with
     * scaleHeight above 0.
     */
    private Image stretchHeight(Image image)
    {
        int height = image.getHeight();
        int width = image.getWidth();
        Image scaled = Image.createImage(width, scaleHeight);
        Graphics g = scaled.getGraphics();
        int step = (height << 16) / scaleHeight;
        int offset = step / 2;
        for (int y = 0; y < scaleHeight; y++)
        {
            g.setClip(0, y, width, 1);
            g.drawImage(image, 0, y - (offset >> 16), Graphics.TOP | Graphics.LEFT);
            offset += step;
        }
        return scaled;
    }

    /**
     * Works like stretchHeight but on columns, with the clip one pixel wide.
     */
    private Image stretchWidth(Image image)
    {
        int height = image.getHeight();
        int width = image.getWidth();
        Image scaled = Image.createImage(scaleWidth, height);
        Graphics g = scaled.getGraphics();
        int step = (width << 16) / scaleWidth;
        int offset = step / 2;
        for (int x = 0; x < scaleWidth; x++)
        {
            g.setClip(x, 0, 1, height);
            g.drawImage(image, x - (offset >> 16), 0, Graphics.TOP | Graphics.LEFT);
            offset += step;
        }
        return scaled;
    }

    /**
     * Reports the normal tile first, then the highlight tile, then 0; the plain image is not
     * considered.
     */
    private int getImageWidth()
    {
        if (normalTile != null)
        {
            return normalTile.getWidth();
        }
        if (highlightTile != null)
        {
            return highlightTile.getWidth();
        }
        return 0;
    }

    private int getImageHeight()
    {
        if (normalTile != null)
        {
            return normalTile.getHeight();
        }
        if (highlightTile != null)
        {
            return highlightTile.getHeight();
        }
        return 0;
    }

    // Factory
    public final ResponseProcessor createNext()
    {
        return new ImageWidget();
    }

    /**
     * highlightMode turns on after the first cached image, so a third image name replaces the
     * highlight tile. A keyword command may consume further tokens as its arguments before the
     * loop continues.
     */
    public final void handle(AttributeReader attributeReader)
    {
        super.handle(attributeReader);
        boolean highlightMode = false;
        while (attributeReader.hasMore())
        {
            String token = attributeReader.readToken();
            CachedImage cachedImage = ComponentRegistry.getCachedImage(token);
            if (cachedImage != null)
            {
                if (highlightMode)
                {
                    highlightTile = cachedImage;
                }
                else
                {
                    normalTile = cachedImage;
                }
                highlightMode = true;
            }
            else
            {
                ResponseProcessor element = ComponentRegistry.getElement(token);
                if (element != null)
                {
                    if (element instanceof ContainerWidget)
                    {
                        ((ContainerWidget) element).addChild(this);
                    }
                }
                else
                {
                    handleKeyed(token, attributeReader);
                }
            }
        }
        return;
    }

    public final Object handleKeyed(String key, AttributeReader attributeReader)
    {
        Object t = "";
        if ("setImage".equals(key))
        {
            // readTile returns null for an empty or unknown name, which clears the tile.
            setNormalTile(attributeReader.readTile());
        }
        else if ("setHighlightImage".equals(key))
        {
            setHighlightTile(attributeReader.readTile());
        }
        else if ("getWidth".equals(key))
        {
            t = Integer.toString(getImageWidth());
        }
        else if ("getHeight".equals(key))
        {
            t = Integer.toString(getImageHeight());
        }
        else if ("setTile".equals(key))
        {
            enableTiling();
        }
        else if ("setW".equals(key))
        {
            this.scaleWidth = attributeReader.readInt();
        }
        else if ("setH".equals(key))
        {
            this.scaleHeight = attributeReader.readInt();
        }
        else
        {
            t = super.handleKeyed(key, attributeReader);
        }
        return t;
    }
}
