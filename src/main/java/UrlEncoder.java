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

    private static char hexDigit(int intValue)
    {
        char returnedChar;
        if (intValue > 9)
        {
            returnedChar = (char) (97 + (intValue - 10));
        }
        else
        {
            returnedChar = (char) (48 + intValue);
        }
        return returnedChar;
    }

    private static String hexEscape(char theChar)
    {
        byte charInt;
        int high = ((((int) (charInt = (byte) theChar)) > -1) ? charInt : 256 + charInt) / 16;
        int low = (((int) charInt) > -1 ? charInt : 256 + charInt) % 16;
        StringBuffer mBuffer;
        (mBuffer = new StringBuffer(2)).append(hexDigit(high));
        mBuffer.append(hexDigit(low));
        String tString = mBuffer.toString();
        return tString;
    }

    private static boolean isAsciiLetter(char nchar)
    {
        boolean val;
        if (nchar >= 97 && nchar <= 122)
        {
            val = true;
        }
        else
        {
            if (nchar < 65 || nchar > 90)
            {
                val = false;
                return val;
            }
            val = true;
        }
        return val;
    }

    private static boolean isUnreserved(char nchar)
    {
        boolean val;
        if ((!isAsciiLetter(nchar)) && (!Character.isDigit(nchar)))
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
                escapeMe = (!isUnreserved(theChar));
            }
            else
            {
                if ((theChar != 61) && (theChar != 38))
                {
                    escapeMe = (!isUnreserved(theChar));
                }
            }
            if (escapeMe)
            {
                // a char is escaped as its UTF-8 bytes, one %xx each
                byte[] bytes;
                try
                {
                    bytes = String.valueOf(theChar).getBytes("UTF-8");
                }
                catch (IOException e)
                {
                    bytes = new byte[] { (byte) theChar };
                }
                s.setCharAt(loop, '%');
                s.insert(loop + 1, hexEscape((char) bytes[0]));
                loop += 2;
                for (int i = 1; i < bytes.length; i++, loop += 3)
                {
                    s.insert(loop + 1, "%" + hexEscape((char) bytes[i]));
                }
            }
        }
        String newString = s.toString();
        return newString;
    }

    static
    {
        buffer = new StringBuffer();
    }
}
