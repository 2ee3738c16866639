import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WidgetsTest {

    private static Image paint(MediaController c) {
        Image img = Image.createImage(176, 220);
        c.mediaEngine.paint(img.getGraphics());
        return img;
    }

    private static int[] rgb(Image img, int... xy) {
        int[] px = new int[xy.length / 2];
        for (int i = 0; i < px.length; i++) {
            img.getRGB(px, i, 1, xy[2 * i], xy[2 * i + 1], 1, 1);
            // Alpha is masked off so the expected values are plain 0xRRGGBB.
            px[i] &= 0xffffff;
        }
        return px;
    }

    // new/call/assign build every widget type and both kinds of font, the root is painted, exists answers
    @Test
    public void scriptsBuildWidgetsAndTheRootIsPainted() throws Exception {
        MediaController c = Emulator.quiet();
        Emulator.run("i red,image,16,16 @red.png\ni glyphs,image,30,10 @glyphs.png\n"
                + "c assign,w,new,container,0,0,176,200,,setColor,0,0,200\n"
                + "c assign,bv,new,bevel,10,10,40,20,w,setColor,0,200,0\n"
                + "c assign,gf,new,font,bitmap,glyphs,10,10\nc call,gf,addGlyphs,0,1,3,0,A,10,B,20,C,30\n"
                + "c call,gf,addGlyph,Z,10,0,9\nc assign,gt,new,text,60,10,AZ,w,gf\n"
                + "c assign,sf,new,font,system,bold\nc assign,st,new,text,100,10,Hello,w,sf\n"
                + "c assign,im,new,image,10,40,red,w\nc assign,l,new,list,10,70\nc call,l,addItem,One,noOp\n"
                + "c call,l,addItem,Two,noOp\nc call,l,setSelected,1\nc call,w,addChild,l\n"
                + "c assign,m,new,gridmodel,1,2,setStrings,0,0,1,2,a,b\n"
                + "c assign,gv,new,gridview,10,120,20,20,m,setSelected,0,1\nc call,w,addChild,gv\nc assign,root,w");
        // Half the list's height is one row's height for its two items, so 71 + row falls in the
        // second row.
        int row = (Integer) ComponentRegistry.evaluate("call,l,getH") / 2;
        assertEquals("Two", ComponentRegistry.evaluate("call,l,getSelectedText"));
        Image img = paint(c);
        // container, bevel face and edge, image, glyphs A, Z and Z's clear corner, list rows, grid cells
        assertArrayEquals(new int[] { 0xc8, 0xc800, 0x5fdd5f, 0xc03030, 0xffcc00, 0xffcc00, 0xc8,
                0xb6b6aa, 0xffffff, 0xb6b6aa, 0xffffff },
                rgb(img, 170, 190, 30, 20, 10, 10, 15, 45, 64, 14, 70, 14, 69, 10, 11, 71, 11, 71 + row, 28, 138, 48, 138));
        int[] text = new int[40 * 15];
        // Glyph placement depends on the system font, so the test scans a 40x15 area for any white
        // pixel.
        img.getRGB(text, 0, 40, 100, 10, 40, 15);
        assertTrue(Arrays.stream(text).anyMatch(p -> (p & 0xffffff) == 0xffffff));
        assertEquals(Boolean.TRUE, ComponentRegistry.evaluate("exists,gv"));
        // Assigning "nothing" removes gv, and exists then answers false.
        ComponentRegistry.evaluate("assign,gv,nothing");
        assertEquals(Boolean.FALSE, ComponentRegistry.evaluate("exists,gv"));
    }

    // mapped keys move a grid's selection within bounds, '+' runs the cell's event script or falls through
    @Test
    public void gridSelectionMovesWithKeysAndFireRunsTheCellScript() throws Exception {
        MediaController c = Emulator.quiet();
        Emulator.run("i red,image,16,16 @red.png\nc assign,gs,new,container,0,0,176,200,,setColor,0,48,0\n"
                + "c assign,cells,new,gridmodel,2,3,setStrings,0,0,1,2,One,Two,setImages,1,2,1,1,red\n"
                + "c assign,clicks,new,gridmodel,2,3\nc call,clicks,setEvents,1,2,1,1,call,gs,setColor,96,0,0\n"
                + "c assign,g,new,gridview,8,30,48,24,cells,setEvents,clicks\nc call,gs,addChild,g\nc assign,root,gs");
        String transition = Config.getString("TRANSITION");
        for (int key : new int[] { 65532, 65532, 65532, 65534, 65534 }) {
            c.handleKey(key);
        }
        // 5 is the last of the 2x3 model's six cells, so the extra presses stayed in bounds.
        assertEquals("5", ComponentRegistry.evaluate("call,g,getSelectedIndex"));
        // 0x3000 at 170,190 is the container colour 0,48,0.
        assertArrayEquals(new int[] { 0xb6b6aa, 0xffffff, 0xc03030, 0x3000 },
                rgb(paint(c), 9, 31, 105, 55, 128, 66, 170, 190));
        c.handleKey(65531);
        // The cell's event set the container to 96,0,0, which is 0x600000.
        assertArrayEquals(new int[] { 0x600000 }, rgb(paint(c), 170, 190));
        // A cell that has an event handles the key itself, so TRANSITION stays unchanged.
        assertEquals(transition, Config.getString("TRANSITION"));
        c.handleKey(65533);
        c.handleKey(65531);
        assertEquals("4", ComponentRegistry.evaluate("call,g,getSelectedIndex"));
        // Cell 4 has no event, so the key falls through and TRANSITION gains "+".
        assertEquals(transition + "+", Config.getString("TRANSITION"));
    }
}
