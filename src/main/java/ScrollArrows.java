/*
 * Holds positions and images for the up and down scroll arrows.
 */
import javax.microedition.lcdui.Image;

public final class ScrollArrows
{
    public int upX;
    public int upY;
    public Image upImage;
    public int downX;
    public int downY;
    public Image downImage;

    public ScrollArrows()
    {
    }
}
