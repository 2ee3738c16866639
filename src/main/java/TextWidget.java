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
        cropWidth = 200;
        cropX = 0;
        startLine = -1;
        wrapWidth = -1;
        dirty2 = true;
        cropWidth = screenHeight;
    }

    public final void setText(String text)
    {
        this.text = text;
        dirty2 = true;
        markDirty();
    }

    private void setFont(BitmapFont font)
    {
        this.font = font;
        dirty2 = true;
        markDirty();
    }

    public final void setWidth(int width)
    {
        this.wrapWidth = width;
        dirty2 = true;
        markDirty();
    }

    public final void setHeight(int height)
    {
        this.height = height;
        dirty2 = false;
        markDirty();
    }

    public final int getWidth2()
    {
        return width;
    }

    public final int getHeight2()
    {
        if (dirty2)
        {
            BitmapFont font = getFont();
            height = font.getWrappedHeight(text, width);
            dirty2 = false;
        }
        return height;
    }

    private void scrollBy(int delta)
    {
        super.y += delta;
        if (super.y < cropWidth - cropX - height)
        {
            super.y = cropWidth - cropX - height;
        }
        if (super.y > 0)
        {
            super.y = 0;
        }
        markDirty();
    }

    private void setCrop(int cropX, int cropWidth)
    {
        this.cropX = cropX;
        this.cropWidth = cropWidth;
        markDirty();
    }

    private BitmapFont getFont()
    {
        if (font != null) {
			return font;
		}
        else
        {
            BitmapFont c;
            return (c = BitmapFont.instance) != null ? c : null;
        }
    }

    public final void layout(ContainerWidget parent)
    {
        width = wrapWidth > 0 ? wrapWidth : parent.width;
        height = getHeight2();
        super.layout(parent);
        parent2 = parent;
    }

    public final void paintContent(Graphics graphics)
    {
        markClean();
        BitmapFont currentFont = getFont();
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
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(parent2.absX, parent2.absY, parent2.width, parent2.height);
            int upArrowX = parent2.absX + scrollArrows.upX;
            int upArrowY = parent2.absY + scrollArrows.upY;
            boolean textStartsAtBeginning = super.y == 0;
            if (!textStartsAtBeginning && scrollArrows.upImage != null)
            {
                graphics.drawImage(scrollArrows.upImage, upArrowX, upArrowY, 24);
            }
            int downArrowX = parent2.absX + scrollArrows.downX;
            int downArrowY = parent2.absY + scrollArrows.downY;
            boolean textEndsAtEnd = super.y == cropWidth - cropX - height;
            boolean textOverflowsCrop = cropWidth <= height;
            if (!textEndsAtEnd && textOverflowsCrop && scrollArrows.downImage != null)
            {
                graphics.drawImage(scrollArrows.downImage, downArrowX, downArrowY, 40);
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
                if ("setColor".equals(key))
                {
                }
                else if ("setSize".equals(key))
                {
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
                    attributeReader.readInt();
                    int y1 = attributeReader.readInt();
                    attributeReader.readInt();
                    int ch = attributeReader.readInt();
                    setCrop(y1, ch);
                }
                else if ("setScrollingArrows".equals(key))
                {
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
    private boolean dirty2;

    public int cropWidth;
    public int cropX;

    public ScrollArrows scrollArrows;

    public ContainerWidget parent2;
}
