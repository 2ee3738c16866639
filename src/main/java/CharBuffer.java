/**
 * Editable text in a fixed char array, where length counts the used prefix. Appends, deletions and
 * replacements shift the tail in place and never enlarge the array.
 */
public final class CharBuffer
{
    public char[] chars;
    public int length;
    public int[] markStart;
    public int[] markEnd;

    public CharBuffer(int capacity)
    {
        markStart = new int[4];
        markEnd = new int[4];
        chars = new char[capacity];
        length = 0;
    }

    public final void clear()
    {
        length = 0;
    }

    public final char charAt(int index)
    {
        return chars[index];
    }

    public final void append(String string)
    {
        int stringLen = string.length();
        int newLen = length + stringLen;
        // The array must already have room for length plus the string, since it is never grown.
        string.getChars(0, stringLen, chars, length);
        length = newLen;
    }

    public final void delete(int start, int end)
    {
        // Shifts the tail left over the removed range. For example, with length 10, delete(2,5)
        // moves chars 5..9 to 2..6, zeroes 7..9 and leaves length 7.
        System.arraycopy(chars, end, chars, start, length - end);
        for (int i = length - (end - start); i < length; i++)
        {
            chars[i] = 0;
        }
        length += start - end;
    }

    public final void replace(int start, int end, String string)
    {
        int newStringLen = string.length();
        // The tail moves to just past where the new text will end before that text is written,
        // which works both when the text grows and when it shrinks. System.arraycopy copes with
        // the overlap.
        System.arraycopy(chars, end, chars, start + newStringLen, length - end);
        string.getChars(0, newStringLen, chars, start);
        length += newStringLen - (end - start);
    }

    public final boolean regionMatches(int refStart, int refEnd, int checkStart, int checkEnd)
    {
        // Regions of different lengths can never match, so only equal-length regions reach the
        // loop.
        if (refEnd - refStart != checkEnd - checkStart)
        {
            return false;
        }
        for (int i = 0; i < refEnd - refStart; i++)
        {
            if (charAt(i + refStart) != charAt(i + checkStart))
            {
                return false;
            }
        }
        return true;
    }

    public final String substring(int start, int end)
    {
        return new String(chars, start, end - start);
    }

    public final String toString()
    {
        return new String(chars, 0, length);
    }
}
