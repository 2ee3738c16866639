/*
 * Percent-encodes a string for use in URLs. encode copies the input into a shared static buffer,
 * and escape rewrites it in place. With escapeAll set, every character except an ASCII letter or
 * digit is replaced by its UTF-8 bytes written as lowercase %xx. Calls must not overlap, because
 * they share the one buffer.
 */
import java.io.IOException;

public final class UrlEncoder
{
    public static StringBuffer buffer;

    public UrlEncoder()
    {
    }

    public static String encode(String string)
    {
        buffer.setLength(0);
        buffer.append(string);
        return escape(buffer, true);
    }

    private static char hexDigit(int digit)
    {
        char returnedChar;
        if (digit > 9)
        {
            returnedChar = (char) ('a' + (digit - 10));
        }
        else
        {
            returnedChar = (char) ('0' + digit);
        }
        return returnedChar;
    }

    private static String hexEscape(char theChar)
    {
        byte charInt;
        // The signed byte is taken as 0-255: the byte 0xC3 is -61, adding 256 gives 195, which is
        // 12 and 3, so the result is "c3".
        int high = (((charInt = (byte) theChar) > -1) ? charInt : 256 + charInt) / 16;
        int low = (charInt > -1 ? charInt : 256 + charInt) % 16;
        StringBuffer hex;
        (hex = new StringBuffer(2)).append(hexDigit(high));
        hex.append(hexDigit(low));
        return hex.toString();
    }

    private static boolean isAsciiLetter(char c)
    {
        boolean val;
        if (c >= 'a' && c <= 'z')
        {
            val = true;
        }
        else
        {
            if (c < 'A' || c > 'Z')
            {
                val = false;
                return val;
            }
            val = true;
        }
        return val;
    }

    private static boolean isLetterOrDigit(char c)
    {
        boolean val;
        if ((!isAsciiLetter(c)) && (!Character.isDigit(c)))
        {
            val = false;
        }
        else
        {
            val = true;
        }
        return val;
    }

    private static String escape(StringBuffer s, boolean escapeAll)
    {
        for (int loop = 0; loop < s.length(); ++loop)
        {
            char theChar = s.charAt(loop);
            boolean escapeMe = false;
            if (escapeAll)
            {
                escapeMe = (!isLetterOrDigit(theChar));
            }
            else
            {
                // Without escapeAll, '=' and '&' are left as they are; encode always passes true.
                if ((theChar != '=') && (theChar != '&'))
                {
                    escapeMe = (!isLetterOrDigit(theChar));
                }
            }
            if (escapeMe)
            {
                // a char is escaped as its UTF-8 bytes, one %xx each
                byte[] bytes;
                try
                {
                    // For example 'é' becomes the bytes C3 A9 and is written "%c3%a9", and a space
                    // becomes "%20".
                    bytes = String.valueOf(theChar).getBytes("UTF-8");
                }
                catch (IOException e)
                {
                    // The fallback keeps only the low 8 bits of the character.
                    bytes = new byte[] { (byte) theChar };
                }
                // The first byte replaces the character in place and further bytes are inserted
                // after it. loop moves past every inserted character so the new % signs and digits
                // are not scanned again.
                s.setCharAt(loop, '%');
                s.insert(loop + 1, hexEscape((char) bytes[0]));
                loop += 2;
                for (int i = 1; i < bytes.length; i++, loop += 3)
                {
                    s.insert(loop + 1, "%" + hexEscape((char) bytes[i]));
                }
            }
        }
        return s.toString();
    }

    static
    {
        // Creates the shared buffer once, before any encode call.
        buffer = new StringBuffer();
    }
}
