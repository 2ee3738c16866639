import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget implements ResponseProcessor
{
    private CachedImage normalTile;
    private CachedImage highlightTile;
    private Image image;
    private int mode = 0;
    public int tileHeight = 0;
    public int tileWidth = 0;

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

    public final void setWidth(int width)
    {
        this.tileWidth = width;
    }

    public final void setHeight(int height)
    {
        this.tileHeight = height;
    }

    private void enableTiling()
    {
        mode = -1;
    }

    private CachedImage activeTile()
    {
        return visible && highlightTile != null ? highlightTile : normalTile;
    }

    public final void layout(ContainerWidget parent)
    {
        if (mode == 0)
        {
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
            if (tileWidth > 0 || tileHeight > 0)
            {
                imageToDraw = applyTileScale(image);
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

    private Image applyTileScale(Image image)
    {
        Image scaled = image;
        if (tileWidth > 0)
        {
            scaled = stretchWidth(scaled);
        }
        if (tileHeight > 0)
        {
            scaled = stretchHeight(scaled);
        }
        return scaled;
    }

    private Image stretchHeight(Image image)
    {
        int height = image.getHeight();
        int width = image.getWidth();
        Image scaled = Image.createImage(width, tileHeight);
        Graphics g = scaled.getGraphics();
        int step = (height << 16) / tileHeight;
        int offset = step / 2;
        for (int y = 0; y < tileHeight; y++)
        {
            g.setClip(0, y, width, 1);
            g.drawImage(image, 0, y - (offset >> 16), Graphics.TOP | Graphics.LEFT);
            offset += step;
        }
        return scaled;
    }

    private Image stretchWidth(Image image)
    {
        int height = image.getHeight();
        int width = image.getWidth();
        Image scaled = Image.createImage(tileWidth, height);
        Graphics g = scaled.getGraphics();
        int step = (width << 16) / tileWidth;
        int offset = step / 2;
        for (int x = 0; x < tileWidth; x++)
        {
            g.setClip(x, 0, 1, height);
            g.drawImage(image, x - (offset >> 16), 0, Graphics.TOP | Graphics.LEFT);
            offset += step;
        }
        return scaled;
    }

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
            this.tileWidth = attributeReader.readInt();
        }
        else if ("setH".equals(key))
        {
            this.tileHeight = attributeReader.readInt();
        }
        else
        {
            t = super.handleKeyed(key, attributeReader);
        }
        return t;
    }
}
