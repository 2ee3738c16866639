/*
 * Parses one comma-separated attribute string into typed values by consuming tokens from left to
 * right through a shared cursor. nextToken cuts at the next comma. readToken joins a token that
 * ends in a backslash to the following one, so the text a\,b reads as a,b, and then trims it. The
 * typed readers convert what readToken returns or look it up in ComponentRegistry. Each read moves
 * the cursor forward, so callers must read values in the order the string lists them.
 */
import javax.microedition.lcdui.Image;

public final class AttributeReader
{
    private final String source;
    private final int length;
    /**
     * Index of the next unread character; it may end one past length after the last token is
     * taken.
     */
    private int position;

    public AttributeReader(String source)
    {
        position = 0;
        this.source = source;
        // A null source is treated as empty, so hasMore is false at once and every reader returns
        // its empty default.
        length = this.source != null ? this.source.length() : 0;
    }

    public final boolean hasMore()
    {
        boolean result = false;
        if (position < length)
        {
            result = true;
        }
        return result;
    }

    private String nextToken()
    {
        String result = null;
        if (position < length)
        {
            // With no further comma the token runs to the end. For "ab,cd" the first call returns
            // "ab" and sets position to 3, and the second returns "cd" and sets position to 6,
            // past length 5.
            int commaPos = source.indexOf(',', position);
            if (commaPos < 0)
            {
                commaPos = length;
            }
            result = source.substring(position, commaPos);
            // A trailing comma leaves position equal to length, so an empty last field such as the
            // one after "a," is never returned.
            position = commaPos + 1;
        }
        return result;
    }

    public final String readToken()
    {
        String result = null;
        String token = nextToken();
        if (token != null)
        {
            result = token;
            // Escaped commas are rejoined: the tokens x\ and y become x,y. If input ends right
            // after a backslash, the backslash stays in the result. Trimming happens only after
            // all joins.
            while (result.endsWith("\\"))
            {
                token = nextToken();
                if (token == null)
                {
                    break;
                }
                result = new StringBuffer()
                    .append(result.substring(0, result.length() - 1))
                    .append(",")
                    .append(token)
                    .toString();
            }
            result = result.trim();
        }
        return result;
    }

    public final int readInt()
    {
        return parseNumber(readToken());
    }

    public final ResponseProcessor readElement()
    {
        ResponseProcessor result = null;
        String name = readToken();
        // An empty or missing name returns null without a registry lookup, as do readImage and
        // readTile.
        if (name != null && name.length() > 0)
        {
            result = ComponentRegistry.getElement(name);
        }
        return result;
    }

    public final Image readImage()
    {
        Image result = null;
        String name = readToken();
        if (name != null && name.length() > 0)
        {
            result = ComponentRegistry.getImage(name);
        }
        return result;
    }

    public final CachedImage readTile()
    {
        CachedImage result = null;
        String name = readToken();
        if (name != null && name.length() > 0)
        {
            result = ComponentRegistry.getCachedImage(name);
        }
        return result;
    }

    public final char readChar()
    {
        char result = '\0';
        String token = readToken();
        if (token != null)
        {
            // An empty token reads as a space, while no token at all reads as '\0'.
            if (token.length() < 1)
            {
                result = ' ';
            }
            else
            {
                result = token.charAt(0);
            }
        }
        return result;
    }

    public final boolean readBoolean()
    {
        boolean result = false;
        String token = readToken();
        if (token != null)
        {
            if (token.length() < 1)
            {
                result = false;
            }
            else if ("0fF".indexOf(token.charAt(0)) < 0)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Characters outside 0-9, a-f and A-F count as 0.
     */
    private static int hexDigit(char ch)
    {
        int result = 0;
        if (ch >= '0' && ch <= '9')
        {
            result = ch - '0';
        }
        else if (ch >= 'a' && ch <= 'f')
        {
            result = 10 + (ch - 'a');
        }
        else if (ch >= 'A' && ch <= 'F')
        {
            result = 10 + (ch - 'A');
        }
        return result;
    }

    private static int hexPair(char high, char low)
    {
        return hexDigit(high) * 16 + hexDigit(low);
    }

    private static int parseNumber(String str)
    {
        int result = 0;
        if (str != null && str.length() > 0)
        {
            // The #RRGGBB form packs three hex pairs into 0xRRGGBB, for example "#FF8000" gives
            // 0xFF, then 0xFF80, then 0xFF8000 (16744448). Characters after the seventh are
            // ignored. A shorter "#..." string falls through to parseInt, fails and yields 0.
            if (str.charAt(0) == '#' && str.length() >= 7)
            {
                result = hexPair(str.charAt(1), str.charAt(2));
                result = (result << 8) + hexPair(str.charAt(3), str.charAt(4));
                result = (result << 8) + hexPair(str.charAt(5), str.charAt(6));
            }
            else
            {
                try
                {
                    result = Integer.parseInt(str);
                }
                catch (Exception e)
                {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns the unread text without moving the cursor.
     */
    public final String remainder()
    {
        return position < length ? source.substring(position) : "";
    }

    /**
     * Consumes every remaining token. Bits 0-1 hold the horizontal choice and bits 2-3 the
     * vertical one. Masking with -4 or -13 clears one axis before setting it, so "right,bottom"
     * gives 2 and then 10. "center" replaces both axes with 5 (1|4), and unknown tokens are
     * skipped.
     */
    public final int readAlignment()
    {
        int result = 0;
        do
        {
            if (!hasMore())
            {
                return result;
            }
            String token = readToken();
            if ("center".equals(token))
            {
                result = 5;
                continue;
            }
            if ("left".equals(token))
            {
                result = (result & -4) | 0;
                continue;
            }
            if ("hcenter".equals(token))
            {
                result = (result & -4) | 1;
                continue;
            }
            if ("right".equals(token))
            {
                result = (result & -4) | 2;
                continue;
            }
            if ("top".equals(token))
            {
                result = (result & -13) | 0;
                continue;
            }
            if ("vcenter".equals(token))
            {
                result = (result & -13) | 4;
                continue;
            }
            if ("bottom".equals(token))
            {
                result = (result & -13) | 8;
            }
        }
        while (true);
    }
}
