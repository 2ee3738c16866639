import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class KeysTest {

    // mapped game keys go to the root: a list moves and fires its item, a selection switches target and runs events
    @Test
    public void theRootWidgetTakesMappedKeys() throws Exception {
        MediaController c = Emulator.quiet();
        String transition = Config.getString("TRANSITION");
        Emulator.run("c assign,root,new,list,0,0\nc call,root,addItem,A,call,,setMany,,picked,A\n"
                + "c call,root,addItem,B,call,,setMany,,picked,B");
        // -2 moves the list down to B and -5 fires it; -1 then moves back up to index 0.
        c.mediaEngine.keyAction(-2);
        c.mediaEngine.keyAction(-5);
        assertEquals("B", Config.getString("picked"));
        c.mediaEngine.keyAction(-1);
        assertEquals("0", ComponentRegistry.evaluate("call,root,getSelectedIndex"));
        Emulator.run("c assign,root,new,container,0,0,176,200,,setColor,0,0,0\n"
                + "c assign,b1,new,container,0,0,20,20,root,setColor,80,80,80,setHighlight,255,0,0\n"
                + "c assign,b2,new,container,30,0,20,20,root,setColor,80,80,80,setHighlight,0,255,0\n"
                + "c assign,sel,new,selection,2\nc call,root,addChild,sel\nc call,sel,arraySetTargets,0,2,b1,b2\n"
                + "c call,sel,arraySetKeyTransitions,0,2,R,1,1\nc call,sel,addEvent,1,@,call,,setMany,,picked,b2\n"
                + "c call,sel,setSelection,0");
        // -4 follows transition R from target 0 to target 1, which fires event 1.
        c.mediaEngine.keyAction(-4);
        assertEquals("b2", Config.getString("picked"));
        Image img = Image.createImage(176, 220);
        c.mediaEngine.paint(img.getGraphics());
        int[] px = new int[2];
        img.getRGB(px, 0, 1, 10, 10, 1, 1);
        img.getRGB(px, 1, 1, 40, 10, 1, 1);
        // b1 shows its own colour (80,80,80 = 0x505050), while the selected b2 shows its green
        // highlight.
        assertArrayEquals(new int[] { 0xff505050, 0xff00ff00 }, px);
        // Keys taken by the widgets are not added to TRANSITION.
        assertEquals(transition, Config.getString("TRANSITION"));
    }

    // a selection with nothing selected passes mapped keys on; a selected target with no highlight keeps its colour
    @Test
    public void selectionWithoutSelectionOrHighlight() throws Exception {
        MediaController c = Emulator.quiet();
        Emulator.run("c assign,root,new,container,0,0,176,200,,setColor,0,0,0\n"
                + "c assign,b3,new,container,0,0,20,20,root,setColor,0,0,255\nc assign,sel3,new,selection,1\n"
                + "c call,root,addChild,sel3\nc call,sel3,arraySetTargets,0,1,b3\nc call,sel3,arraySetKeyTransitions,0,1,R,0");
        String transition = Config.getString("TRANSITION");
        // With nothing selected, the key passes on and its transition R is appended to TRANSITION.
        c.mediaEngine.keyAction(-4);
        assertEquals(transition + "R", Config.getString("TRANSITION"));
        Emulator.run("c call,sel3,setSelection,0");
        Image img = Image.createImage(176, 220);
        c.mediaEngine.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 10, 10, 1, 1);
        // The selected b3 has no highlight, so it keeps its blue.
        assertEquals(0xff0000ff, px[0]);
    }

    // other keys run *onKeyPressed, sys.in[dispatch] and TRANSITION; keyPress and onKeyPress do it from scripts
    @Test
    public void otherKeysRunEventsAndScriptsPressKeys() throws Exception {
        MediaController c = Emulator.quiet();
        Emulator.run("c assign,root,screen\nv testkeyed {\nc call,,setMany,,testvideo,ran\n}");
        String transition = Config.getString("TRANSITION");
        // 53 is '5'; it runs *onKeyPressed, which sets both texts.
        c.mediaEngine.keyAction(53);
        assertEquals("Key pressed Five pressed", Emulator.text("sys.overlay") + " " + Emulator.text("sys.caption"));
        // The texts are cleared first, so the same result proves keyPress ran the events again.
        Emulator.run("c call,sys.caption,setText,\nc call,sys.overlay,setText,\nc call,,keyPress,53");
        assertEquals("Key pressed Five pressed", Emulator.text("sys.overlay") + " " + Emulator.text("sys.caption"));
        // testkeyed is set to run on the next key, here 50.
        Emulator.run("c call,,onKeyPress,testkeyed");
        c.mediaEngine.keyAction(50);
        Emulator.waitFor(() -> "ran".equals(Config.getString("testvideo")));
        // One character per key: '5' from keyAction, '5' from keyPress, '2' from keyAction.
        assertEquals(transition + "552", Config.getString("TRANSITION"));
    }
}
