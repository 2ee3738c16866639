/*
 * A widget that holds an ordered list of child widgets. It paints an optional background fill and
 * then each child clipped to itself, and it forwards key presses and selection to its children.
 * childCount is refreshed from children.size() after each add or remove, and every loop bounds
 * itself by it. Each mutator calls markDirty, and isDirty is true when this widget or any child is
 * dirty. handle and handleKeyed let an attribute string size the widget, set its parent and apply
 * keyword commands.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContainerWidget extends Widget implements ResponseProcessor
{
    /**
     * Created on the first addChild and null until then; childCount 0 keeps the loops from
     * touching it.
     */
    public Vector children;
    /**
     * -1 means no fill; colors built by setColor are 0xRRGGBB and so never negative.
     */
    public int bgColor;
    public int highlightColor;
    public int childCount;
    /**
     * When set, layout shifts this widget by the anchor's absolute offset from the parent.
     */
    public Widget xAnchor;
    public Widget yAnchor;

    public ContainerWidget()
    {
        bgColor = -1;
        highlightColor = -1;
        childCount = 0;
    }

    public ContainerWidget(int x, int y, int w, int h, ContainerWidget parent)
    {
        super(x, y);
        bgColor = -1;
        highlightColor = -1;
        childCount = 0;
        width = w;
        height = h;
        if (parent != null)
        {
            addTo(parent);
        }
    }

    /**
     * parent must be non-null, since its addChild is called directly.
     */
    public final void addTo(ContainerWidget parent)
    {
        parent.addChild(this);
        markDirty();
    }

    public final void addChild(Widget child)
    {
        if (child == null)
        {
            return;
        }
        // A fresh vector is empty, so the duplicate check is needed only when the vector already
        // exists; adding a widget twice is ignored.
        if (children == null)
        {
            children = new Vector();
        }
        else if (children.contains(child))
        {
            return;
        }
        children.addElement(child);
        childCount = children.size();
        markDirty();
    }

    public final void removeChild(Widget child)
    {
        if (child != null && children != null)
        {
            children.removeElement(child);
            childCount = children.size();
            markDirty();
        }
        return;
    }

    /**
     * Clears all children and then adds the given one. A container child goes through addTo, which
     * also marks that child dirty. A null child only clears the list.
     */
    public final void setChild(Widget child)
    {
        if (children != null)
        {
            children.removeAllElements();
            childCount = 0;
        }
        if (child instanceof ContainerWidget)
        {
            ((ContainerWidget) child).addTo(this);
        }
        else
        {
            addChild(child);
        }
        markDirty();
    }

    /**
     * Answers as the strings "T" or "F" because handleKeyed passes the result back as an Object.
     */
    public final String hasChild(Widget child)
    {
        String result = "F";
        if (children != null && children.contains(child))
        {
            result = "T";
        }
        return result;
    }

    public final void setBgColor(int bgColor)
    {
        this.bgColor = bgColor;
        markDirty();
    }

    /**
     * Each component is masked to 8 bits: (255,128,0) gives 0xFF8000, and 300 for red would become
     * 300&255 = 44.
     */
    public final void setColor(int red, int green, int blue)
    {
        int color = ((255 & red) << 16)
            | ((255 & green) << 8)
            | (255 & blue);
        setBgColor(color);
    }

    public final void setHighlight(int red, int green, int blue)
    {
        highlightColor = ((255 & red) << 16)
            | ((255 & green) << 8)
            | (255 & blue);
        // The highlight is passed down recursively, but only to children that are containers
        // themselves.
        for (int i = 0; i < childCount; i++)
        {
            Object t;
            if ((t = getChild(i)) instanceof ContainerWidget)
            {
                ((ContainerWidget) t).setHighlight(red, green, blue);
            }
        }
        markDirty();
    }

    public final void setXAnchor(Widget anchor)
    {
        xAnchor = anchor;
        markDirty();
    }

    public final void setYAnchor(Widget anchor)
    {
        yAnchor = anchor;
        markDirty();
    }

    public final boolean isDirty()
    {
        boolean dirty = false;
        if (super.isDirty())
        {
            dirty = true;
        }
        else
        {
            // Stops at the first dirty child.
            for (int idx = 0; idx < childCount; idx++)
            {
                if (getChild(idx).isDirty())
                {
                    dirty = true;
                    break;
                }
            }
        }
        return dirty;
    }

    public final void layout(ContainerWidget parent)
    {
        super.layout(parent);
        if (xAnchor != null)
        {
            // Uses the anchor's absX as it stands when this runs: with the parent at 10 and the
            // anchor at 40, this widget moves right by 30.
            absX += xAnchor.absX - parent.absX;
        }
        if (yAnchor != null)
        {
            absY += yAnchor.absY - parent.absY;
        }
    }

    public void paintContent(Graphics g)
    {
        // The widget is marked clean before drawing. The highlight color replaces the background
        // only while selected and when one has been set, and a negative choice skips the fill.
        markClean();
        int colour;
        if ((colour = super.selected && highlightColor >= 0 ? highlightColor : bgColor) >= 0)
        {
            g.setColor(colour);
            g.fillRect(absX, absY, width, height);
        }
        for (int i = 0; i < childCount; i++)
        {
            getChild(i).paintClipped(g, this);
        }
    }

    public boolean handleKey(int keyCode)
    {
        boolean result = false;
        // The first child that reports the key as handled stops the search.
        for (int i = 0; i < childCount; i++)
        {
            if (getChild(i).dispatchKey(keyCode))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public final Widget getChild(int index)
    {
        // There is no bounds check, so callers keep index below childCount.
        return (Widget) children.elementAt(index);
    }

    public final void select()
    {
        super.selected = true;
        for (int i = 0; i < childCount; i++)
        {
            getChild(i).select();
        }
    }

    public final void deselect()
    {
        super.selected = false;
        for (int i = 0; i < childCount; i++)
        {
            getChild(i).deselect();
        }
    }

    // Factory
    public ResponseProcessor createNext()
    {
        return new ContainerWidget();
    }

    /**
     * Reads Widget's own fields first, then width, height and an optional parent name, in that
     * fixed order.
     */
    public void handle(AttributeReader attributeReader)
    {
        super.handle(attributeReader);
        width = attributeReader.readInt();
        height = attributeReader.readInt();
        ContainerWidget parent = (ContainerWidget) attributeReader.readElement();
        if (parent != null)
        {
            addTo(parent);
        }
    }

    /**
     * Returns "" except for hasChild. Unknown keys go to Widget.
     */
    public Object handleKeyed(String key, AttributeReader attributeReader)
    {
        Object t = "";
        if ("addChild".equals(key))
            {
                addChild((Widget) attributeReader.readElement());
            }
            else if ("setColor".equals(key))
            {
                setColor(attributeReader.readInt(),
                    attributeReader.readInt(),
                    attributeReader.readInt());
            }
            else if ("setHighlight".equals(key))
            {
                setHighlight(attributeReader.readInt(),
                    attributeReader.readInt(),
                    attributeReader.readInt());
            }
            else if ("setXAnchor".equals(key))
            {
                setXAnchor((Widget) attributeReader.readElement());
            }
            else if ("setYAnchor".equals(key))
            {
                setYAnchor((Widget) attributeReader.readElement());
            }
            else if ("setChild".equals(key))
            {
                setChild((Widget) attributeReader.readElement());
            }
            else if ("hasChild".equals(key))
            {
                t = hasChild((Widget) attributeReader.readElement());
            }
            else if ("setParent".equals(key))
            {
                addTo((ContainerWidget) attributeReader.readElement());
            }
            else if ("removeChild".equals(key))
            {
                removeChild((Widget) attributeReader.readElement());
            }
            else
            {
                t = super.handleKeyed(key, attributeReader);
            }
        return t;
    }
}
