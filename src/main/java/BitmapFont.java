/*
 * Measures and draws text, either with glyphs cut from one bitmap image or, when no image is
 * loaded, with a built-in MIDP Font. updateFont chooses the mode and sets lineHeight, and every
 * measuring and drawing method calls it first. drawStringLines and getWrappedHeight split text
 * with wrapLine, which returns where the next line starts and leaves the current line's visible
 * end and width in lastLineEnd and lastLineWidth for the caller to read at once. handle and
 * handleKeyed configure the font from parsed tokens, including the glyph table.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont implements ResponseProcessor {
    
    /**
     * Shared default font; createNext still builds separate instances.
     */
    public static final BitmapFont instance = new BitmapFont();
    /**
     * Locates one glyph's top-left corner inside glyphImage and gives its advance width, which is
     * also the clip width when it is drawn.
     */
    private static final class Glyph {
        
        public int offsetX;
        public int offsetY;
        public int width;
        
        Glyph(int offsetX, int offsetY, int width) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.width = width;
        }
    }
    /** Bitmaps of font (if not built-in). */
    private Image glyphImage;
    /** Character mappings. */
    private Glyph[] glyphs;
    /** User-specified height in pixels. */
    private int cellHeight = 0;
    /** Current built-in font face. */
    private int fontFace = Font.FACE_PROPORTIONAL;
    /** Current built-in font style. */
    private int fontStyle = Font.STYLE_PLAIN;
    /** Current built-in font. */
    private Font font;
    /** Current RGB-packed drawing color. */
    private int color = 0x00FFFFFF;
    /** User-defined fixed height in pixels, or negative for automatic. */
    private int fixedHeight = -1;
    /** Whether the system font is used instead of font images. */
    private boolean useSystemFont;
    /** Height in pixels of a line. */
    private int lineHeight;
    /** Width in pixels of the last line drawn. */
    private int lastLineWidth;
    /** Index after last character of last line drawn. */
    private int lastLineEnd;
    
    /**
     * The table has 256 slots indexed by the character's low byte, so characters alike in that
     * byte share a slot and the later glyph wins; it is created on the first call.
     */
    private void addGlyph(char c, int offsetX, int offsetY, int width) {
        
        if (glyphs == null)
            glyphs = new Glyph[256];
        
        glyphs[c & 0xFF] = new Glyph(offsetX, offsetY, width);
    }
    
    private void setColor(int r, int g, int b) {
        
        color = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    
    public final int getHeight() {
        
        updateFont();
        return lineHeight;
    }
    
    public final int getStringWidth(String str) {
        
        if (str == null)
            return 0;
        
        updateFont();
        
        if (useSystemFont)
            return font.stringWidth(str);
        
        int result = 0;
        
        for (int i = 0; i < str.length(); i++) {
            
            char c = str.charAt(i);
            Glyph glyph = glyphs[c & 0xFF];
            // A character with no glyph advances by a third of cellHeight, the same amount
            // drawChar and wrapLine use, so measuring and drawing agree.
            result += (glyph == null) ? (cellHeight / 3) : glyph.width;
        }
        return result;
    }
    
    public final int getCharWidth(char c) {
        
        updateFont();
        
        if (useSystemFont)
            return font.charWidth(c);
        
        Glyph glyph = glyphs[c & 0xFF];
        return (glyph == null) ? (cellHeight / 3) : glyph.width;
    }
    
    /**
     * Returns the x for the next character. The clip is narrowed to the glyph's cell, the whole
     * image is drawn shifted so the glyph's corner lands at (x, y), then the saved clip is
     * restored, because clipRect only shrinks the clip and would cut off later characters.
     */
    private int drawChar(Graphics g, char c, int x, int y) {
        
        Glyph glyph = glyphs[c & 0xFF];
        
        if ((glyph == null) || (glyphImage == null)) {
            x += (cellHeight / 3);
        }
        else {
            
            int clipX = g.getClipX(), clipY = g.getClipY();
            int clipW = g.getClipWidth(), clipH = g.getClipHeight();
            
            g.clipRect(x, y, glyph.width, cellHeight + 1);
            g.drawImage(glyphImage, x - glyph.offsetX, y - glyph.offsetY,
                            Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
            x += glyph.width;
        }
        return x;
    }
    
    public final void drawString(Graphics g, String str, int color,
                                    int x, int y) {
        
        // Left-aligned with a 10000-pixel width, so lines in practice break only at newlines.
        drawStringWrapped(g, str, color, x, y, 10000, 0);
    }
    
    /**
     * toCharArray gives a new array, which wrapLine may write into; null or empty text yields null
     * so callers draw or measure nothing.
     */
    private static char[] nonEmptyChars(String str) {
        
        if (str == null)
            return null;
        
        char[] chars = str.toCharArray();
        
        if (chars.length <= 0)
            return null;
        
        return chars;
    }
    
    public final void drawStringAligned(Graphics g, String str,
                                            int x, int y, int width, int align) {
        
        // Color -1 makes the system-font path use the color set by setColor.
        drawStringLines(g, str, -1, x, y, width, align, false, true);
    }
    
    private void drawStringWrapped(Graphics g, String str, int color,
                                    int x, int y, int width, int align) {
        
        drawStringLines(g, str, color, x, y, width, align, false, true);
    }
    
    /**
     * The color argument affects only the system font; bitmap glyphs keep the image's own pixels.
     * hideAtEnd ends the last visible line with "..." when text remains, and wrapLines false
     * limits output to a single line.
     */
    public final void drawStringLines(
                            Graphics g, String str, int color, int x, int y,
                            int width, int align, boolean hideAtEnd, boolean wrapLines) {
        
        char[] chars = nonEmptyChars(str);
        
        if (chars == null)
            return;
        
        updateFont();
        
        if (useSystemFont) {
            g.setFont(font);
            g.setColor((color >= 0) ? color : this.color);
        }
        
        int length = chars.length;
        // Only the low two bits count: 1 centers (matching Graphics.HCENTER) and 2 right-aligns.
        int alignX = align & 3;
        int endY = g.getClipY() + g.getClipHeight();
        boolean stop = false;
        
        for (int start = 0; (start < length) && !stop; y += lineHeight) {
            
            // A line is the last one when wrapping is off or a further full line would pass the
            // clip bottom; with lineHeight 12 and the clip ending at 100, y 80 gives 104 > 100, so
            // the line at 80 is last.
            stop = !wrapLines || ((y + lineHeight * 2) > endY);
            int end = wrapLine(chars, start, length, width);
            
            // The line is drawn whole unless it is the last, truncation is asked for, text follows
            // it, and it holds more than three characters.
            if (!stop || !hideAtEnd || (end == length) ||
                            ((lastLineEnd - start) <= "...".length())) {
                
                if (useSystemFont) {
                    
                    // bit 2 of the alignment means right-aligned
                    if ((alignX & 2) != 0) {
                        g.drawChars(chars, start, lastLineEnd - start,
                                        x + width, y, Graphics.RIGHT | Graphics.TOP);
                    }
                    else if ((alignX & Graphics.HCENTER) != 0) {
                        g.drawChars(chars, start, lastLineEnd - start,
                                        x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
                    }
                    else {
                        g.drawChars(chars, start, lastLineEnd - start,
                                        x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                else {
                    
                    int drawX = x;
                    
                    if (alignX > 0)
                        drawX += ((width - lastLineWidth) * alignX) / 2;
                    
                    for (int i = start; i < lastLineEnd; i++)
                        drawX = drawChar(g, chars[i], drawX, y);
                }
            }
            else {
                
                // Characters from start are added to the ellipsis width until the total reaches
                // the line width, and the last one counted is dropped, so the fragment plus dots
                // fits when the loop stopped on width.
                int fragLength = 0, fragWidth = getStringWidth("..."), edge = start;
                
                while ((fragWidth < width) && (edge < chars.length)) {
                    fragWidth += getCharWidth(chars[edge++]);
                }
                fragLength = edge - start - 1;
                
                char[] frag = new char[fragLength + "...".length()];
                System.arraycopy(chars, start, frag, 0, fragLength);
                System.arraycopy("...".toCharArray(), 0, frag,
                                frag.length - "...".length(), "...".length());
                
                if (useSystemFont) {
                    
                    // bit 2 of the alignment means right-aligned
                    if ((alignX & 2) != 0) {
                        g.drawChars(frag, 0, frag.length,
                                        x + width, y, Graphics.RIGHT | Graphics.TOP);
                    }
                    else if ((alignX & Graphics.HCENTER) != 0) {
                        g.drawChars(frag, 0, frag.length,
                                        x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
                    }
                    else {
                        g.drawChars(frag, 0, frag.length,
                                        x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                else {
                    
                    int drawX = x;
                    
                    if (alignX > 0)
                        drawX += ((width - lastLineWidth) * alignX) / 2;
                    
                    for (int i = 0; i < frag.length; i++)
                        drawX = drawChar(g, frag[i], drawX, y);
                }
            }
            // The next line begins at the index wrapLine returned, past any breaking blank or
            // newline.
            start = end;
        }
    }
    
    /**
     * Uses the same wrapLine breaks as drawing but with no clip limit, so three lines at
     * lineHeight 12 give 36.
     */
    public final int getWrappedHeight(String str, int maxWidth) {
        
        char[] chars = nonEmptyChars(str);
        
        if (chars == null)
            return 0;
        
        updateFont();
        int endY = 0;
        int length = chars.length;
        
        for (int start = 0; start < length; ) {
            
            endY += lineHeight;
            start = wrapLine(chars, start, length, maxWidth);
        }
        return endY;
    }
    
    /**
     * The mode follows whether a glyph image is loaded. In system mode the Font is built once and
     * kept, with cellHeight as the size argument, which handle sets to one of Font's SIZE
     * constants. In bitmap mode lineHeight is fixedHeight when positive, else cellHeight.
     */
    private void updateFont() {
        
        useSystemFont = glyphImage == null;
        
        if (useSystemFont) {
            
            if (font != null)
                return;
            
            font = Font.getFont(fontFace, fontStyle, cellHeight);
            lineHeight = font.getHeight();
        }
        else {
            lineHeight = (fixedHeight > 0) ? fixedHeight : cellHeight;
        }
    }
    
    /**
     * Returns the index where the next line starts. A line ends after the last whole word that
     * fits in maxWidth, at a newline, or at the text end; lastLineEnd leaves out trailing blanks
     * and lastLineWidth is the width up to it. With "ab cd" and room only for "ab c", the overflow
     * at 'd' returns 3, with lastLineEnd 2 and the width of "ab".
     */
    private int wrapLine(char[] chars, int start, int end, int maxWidth) {
        
        char c;
        int width = 0;
        // Starting at one character and one pixel keeps every line at least one character long, so
        // a glyph wider than maxWidth still moves the caller forward.
        int wordWidth = 1;
        int wordEnd = start + 1;
        lastLineWidth = 0;
        lastLineEnd = start + 1;
        int result = start + 1;
        boolean whitespace = false;
        
        for (int i = start; i < end; i++) {
            
            c = chars[i];
            
            width += useSystemFont ?
            	         font.charWidth(c)
                         : // else
                        (glyphs[c & 0xFF] != null) ?
                                glyphs[c & 0xFF].width : cellHeight / 3;
            
            // Any space or control character is a break point; a following line would start just
            // after it.
            if (c <= ' ') {
                
                result = i + 1;
                lastLineWidth = wordWidth;
                lastLineEnd = wordEnd;
                whitespace = true;
                
                if (c == '\n') {
                    // The newline is overwritten with a space in the passed array, the copy made
                    // by nonEmptyChars.
                    chars[i] = ' ';
                    return result;
                }
            }
            else {
                
                if (width > maxWidth) {
                    
                    // With no blank seen on this line, the word is cut after the last character
                    // that still fit.
                    if (!whitespace) {
                        
                        lastLineWidth = wordWidth;
                        lastLineEnd = wordEnd;
                        result = wordEnd;
                    }
                    return result;
                }
                wordWidth = width;
                wordEnd = i + 1;
            }
        }
        lastLineWidth = wordWidth;
        lastLineEnd = wordEnd;
        return end;
    }
    
    public final ResponseProcessor createNext() {
        
        return new BitmapFont();
    }
    
    public final void handle(AttributeReader reader) {
        
        // A leading "bitmap" token loads the glyph image, cell height and fixed height and reads
        // nothing more. Otherwise face and style reset to proportional plain, and tokens are read
        // until readToken returns null, each setting size, a style bit or face, or going to
        // handleKeyed.
        String att = reader.readToken();
        
        if ("bitmap".equals(att)) {
            
            glyphImage = reader.readImage();
            cellHeight = reader.readInt();
            fixedHeight = reader.readInt();
            return;
        }
        fontStyle = Font.STYLE_PLAIN;
        fontFace = Font.FACE_PROPORTIONAL;
        
        while (att != null) {
            
            if ("large".equals(att))
                cellHeight = Font.SIZE_LARGE;
            else if ("med".equals(att) || "medium".equals(att))
                cellHeight = Font.SIZE_MEDIUM;
            else if ("small".equals(att))
                cellHeight = Font.SIZE_SMALL;
            else if ("bold".equals(att))
                fontStyle |= Font.STYLE_BOLD;
            else if ("italic".equals(att))
                fontStyle |= Font.STYLE_ITALIC;
            else if ("underlined".equals(att))
                fontStyle |= Font.STYLE_UNDERLINED;
            else if ("system".equals(att))
                fontFace = Font.FACE_SYSTEM;
            else if ("mono".equals(att))
                fontFace = Font.FACE_MONOSPACE;
            else if ("prop".equals(att) || "proportional".equals(att))
                fontFace = Font.FACE_PROPORTIONAL;
            else
                handleKeyed(att, reader);
            
            att = reader.readToken();
        }
    }
    
    public final Object handleKeyed(String opcode, AttributeReader reader) {
        
        if ("addGlyph".equals(opcode)) {
            addGlyph(reader.readChar(),
                            reader.readInt(), reader.readInt(),
                            reader.readInt());
        }
        else if ("addGlyphs".equals(opcode)) {
            
            // Glyphs sit side by side in one row at offsetY; each entry is a character and its
            // right edge, which becomes the next left edge, minus gap pixels. With left 0 and gap
            // 1, 'A' at 6 gets offsetX 0 width 5, then 'B' at 13 gets offsetX 6 width 6.
            int offsetY = reader.readInt();
            int gap = reader.readInt();
            int glyphCount = reader.readInt();
            int left = reader.readInt(), right = left;
            
            for (int i = 0; i < glyphCount; i++) {
                char c = reader.readChar();
                right = reader.readInt();
                addGlyph(c, left, offsetY, right - left - gap);
                left = right;
            }
        }
        else if ("setColor".equals(opcode)) {
            setColor(reader.readInt(),
                            reader.readInt(), reader.readInt());
        }
        else if ("setHeight".equals(opcode)) {
            // Zero or negative makes bitmap line height fall back to cellHeight at the next
            // updateFont.
            fixedHeight = reader.readInt();
        }
        else if ("getHeight".equals(opcode)) {
            // The only command with a result: the line height as decimal text; every other
            // command, known or not, returns an empty string.
            return Integer.toString(getHeight());
        }
        return "";
    }
}
