public interface Resizable
{
    public abstract void resize(int i, int j);
    public abstract void refresh();
}
