/*
 * Renders a text string with a bitmap font, either its own or the shared BitmapFont.instance,
 * wrapped to wrapWidth when one is set and otherwise to the parent's width. The font computes the
 * height from the text and the width, and the result is cached until the text, font or width
 * changes; setHeight fixes the height explicitly. Scrolling moves y within limits set by the crop
 * window. Optional scroll arrows are drawn inside the container's bounds while more text lies
 * above or below. An attribute string supplies the text first, followed by font names, a parent
 * container or keyword commands.
 */
import javax.microedition.lcdui.Graphics;

public final class TextWidget extends Widget implements ResponseProcessor
{
    private String text;
    private BitmapFont font;
    private boolean ellipsis;
    private boolean wrapping;

    public TextWidget()
    {
        ellipsis = false;
        wrapping = true;
        // The 200 is replaced by screenHeight a few lines later, and that is the value that stays.
        cropHeight = 200;
        cropY = 0;
        startLine = -1;
        // -1 means no wrap width was set, so layout takes the parent's width.
        wrapWidth = -1;
        heightDirty = true;
        cropHeight = screenHeight;
    }

    public final void setText(String text)
    {
        this.text = text;
        heightDirty = true;
        markDirty();
    }

    private void setFont(BitmapFont font)
    {
        this.font = font;
        heightDirty = true;
        markDirty();
    }

    public final void setWidth(int width)
    {
        this.wrapWidth = width;
        heightDirty = true;
        markDirty();
    }

    /**
     * Clearing heightDirty makes getHeight return this value until the text, font or width
     * changes.
     */
    public final void setHeight(int height)
    {
        this.height = height;
        heightDirty = false;
        markDirty();
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        // Measures with the current width, so layout must set width before asking for the height.
        if (heightDirty)
        {
            height = getFont().getWrappedHeight(text, width);
            heightDirty = false;
        }
        return height;
    }

    /**
     * Clamps y between cropHeight - cropY - height and 0. With cropHeight 100, cropY 0 and height
     * 250 the range is -150..0, so scrolling by -200 from 0 stops at -150. When the text is
     * shorter than the window, the second check wins and y becomes 0.
     */
    private void scrollBy(int delta)
    {
        super.y += delta;
        if (super.y < cropHeight - cropY - height)
        {
            super.y = cropHeight - cropY - height;
        }
        if (super.y > 0)
        {
            super.y = 0;
        }
        markDirty();
    }

    private void setCrop(int cropY, int cropHeight)
    {
        this.cropY = cropY;
        this.cropHeight = cropHeight;
        markDirty();
    }

    private BitmapFont getFont()
    {
        if (font != null) {
			return font;
		}
        else
        {
            return BitmapFont.instance;
        }
    }

    public final void layout(ContainerWidget parent)
    {
        // Width is assigned before getHeight runs because the wrapped height depends on it. The
        // container is kept for the arrow drawing.
        width = wrapWidth > 0 ? wrapWidth : parent.width;
        height = getHeight();
        super.layout(parent);
        container = parent;
    }

    public final void paintContent(Graphics graphics)
    {
        markClean();
        BitmapFont currentFont = getFont();
        // When wrapWidth is positive, layout has already made width equal to it.
        if (wrapWidth != -1)
        {
            currentFont.drawStringLines(graphics, text, startLine, absX, absY, wrapWidth, anchor, ellipsis, wrapping);
        }
        else
        {
            currentFont.drawStringLines(graphics, text, startLine, absX, absY, width, anchor, ellipsis, wrapping);
        }
        if (scrollArrows != null)
        {
            // The caller's clip is saved so it can be restored after the arrows, which are clipped
            // to the container.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(container.absX, container.absY, container.width, container.height);
            int upArrowX = container.absX + scrollArrows.upX;
            int upArrowY = container.absY + scrollArrows.upY;
            // The up arrow shows only after scrolling away from the top (y not 0).
            boolean textStartsAtBeginning = super.y == 0;
            if (!textStartsAtBeginning && scrollArrows.upImage != null)
            {
                graphics.drawImage(scrollArrows.upImage, upArrowX, upArrowY, Graphics.TOP | Graphics.RIGHT);
            }
            int downArrowX = container.absX + scrollArrows.downX;
            int downArrowY = container.absY + scrollArrows.downY;
            // The down arrow shows only when the text is at least as tall as the crop window and
            // not yet scrolled to its lowest position.
            boolean textEndsAtEnd = super.y == cropHeight - cropY - height;
            boolean textOverflowsCrop = cropHeight <= height;
            if (!textEndsAtEnd && textOverflowsCrop && scrollArrows.downImage != null)
            {
                graphics.drawImage(scrollArrows.downImage, downArrowX, downArrowY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Factory
    public final ResponseProcessor createNext()
    {
        return new TextWidget();
    }

    public final void handle(AttributeReader attributeReader)
    {
        super.handle(attributeReader);
        // The first token is always the text; later tokens are fonts, a parent container or
        // keyword commands.
        text = attributeReader.readToken();
        while (attributeReader.hasMore())
        {
            String key = attributeReader.readToken();
            ResponseProcessor element;
            if (!((element = ComponentRegistry.getElement(key)) instanceof ContainerWidget))
            {
                if (element instanceof BitmapFont)
                {
                    font = (BitmapFont) element;
                }
                else
                {
                    handleKeyed(key, attributeReader);
                }
            }
            else
            {
                ((ContainerWidget) element).addChild(this);
            }
        }
        return;
    }

    public final Object handleKeyed(String key, AttributeReader attributeReader)
    {
        Object t = "";
        if ("setText".equals(key))
            {
                setText(attributeReader.readToken());
            }
            else if ("getText".equals(key))
            {
                t = text;
            }
            else if ("setFont".equals(key))
            {
                setFont((BitmapFont) attributeReader.readElement());
            }
            else
            {
                // setColor is accepted with no effect and is not passed to Widget.
                if ("setColor".equals(key))
                {
                }
                else if ("setSize".equals(key))
                {
                    // setSize sets the wrap width and then an explicit height; setHeight comes
                    // second, so the height stays fixed.
                    setWidth(attributeReader.readInt());
                    setHeight(attributeReader.readInt());
                }
                else if ("setW".equals(key))
                {
                    setWidth(attributeReader.readInt());
                }
                else if ("setH".equals(key))
                {
                    setHeight(attributeReader.readInt());
                }
                else if ("setWrapWidth".equals(key))
                {
                    setWidth(attributeReader.readInt());
                }
                else if ("scrollY".equals(key))
                {
                    scrollBy(attributeReader.readInt());
                }
                else if ("setCrop".equals(key))
                {
                    // setCrop reads four numbers but keeps only the second and fourth.
                    attributeReader.readInt();
                    int cropY = attributeReader.readInt();
                    attributeReader.readInt();
                    int cropHeight = attributeReader.readInt();
                    setCrop(cropY, cropHeight);
                }
                else if ("setScrollingArrows".equals(key))
                {
                    // Arrow positions are offsets from the container's top-left corner. The up
                    // image is anchored at its top-right corner and the down image at its
                    // bottom-right corner.
                    scrollArrows = new ScrollArrows();
                    scrollArrows.upX = attributeReader.readInt();
                    scrollArrows.upY = attributeReader.readInt();
                    scrollArrows.upImage = attributeReader.readImage();
                    scrollArrows.downX = attributeReader.readInt();
                    scrollArrows.downY = attributeReader.readInt();
                    scrollArrows.downImage = attributeReader.readImage();
                    markDirty();
                }
                else if ("setEllipsis".equals(key))
                {
                    ellipsis = attributeReader.readBoolean();
                }
                else if ("setWrapping".equals(key))
                {
                    wrapping = attributeReader.readBoolean();
                }
                else
                {
                    t = super.handleKeyed(key, attributeReader);
                }
            }
        return t;
    }

    private int startLine;
    private int wrapWidth;
    /**
     * True when the cached height must be measured again from the font.
     */
    private boolean heightDirty;

    /**
     * Crop window height and offset, both used as the scroll limits in scrollBy and paintContent.
     */
    public int cropHeight;
    public int cropY;

    public ScrollArrows scrollArrows;

    public ContainerWidget container;
}
