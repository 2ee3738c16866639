/**
 * Lets implementing types report a width and height as ints.
 */
public interface Dimensioned {
	public int getWidth();
	public int getHeight();
}
