/**
 * Declares two callbacks: resize receives a done count and a total, and refresh takes no
 * arguments.
 */
public interface Resizable
{
    public abstract void resize(int done, int total);
    public abstract void refresh();
}
