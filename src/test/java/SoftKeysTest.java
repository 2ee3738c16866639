import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SoftKeysTest {

    // the bar shows sys.in[softkey]/[menu]; a menu opens and runs the chosen video, a lone command runs at once
    @Test
    public void customSoftKeyBarOpensMenusAndRunsCommands() throws Exception {
        MediaController c = Emulator.quiet();
        ListElement.SoftKeyBar bar = (ListElement.SoftKeyBar) ComponentRegistry.getElement("sys.softkeys");
        // Labels and item counts together: the left command Options has 3 entries and the right
        // command Menu has 8.
        assertEquals("Options 3 Menu 8", bar.leftCommand.getLabel() + " " + bar.leftMenu.getItemCount() + " "
                + bar.rightCommand.getLabel() + " " + bar.rightMenu.getItemCount());
        Emulator.run("c assign,root,screen");
        // Taken before the menu pick so that the check after it shows the pick did not change
        // TRANSITION.
        String transition = Config.getString("TRANSITION");
        // After -7 the right menu is open, and -2 then -5 choose an entry and close it, as the
        // asserts and the wait for wscreen show.
        c.mediaEngine.keyAction(-7);
        assertTrue(bar.rightMenuOpen);
        c.mediaEngine.keyAction(-2);
        c.mediaEngine.keyAction(-5);
        assertFalse(bar.rightMenuOpen);
        // The chosen video switches the screen asynchronously, so the test waits for the switch
        // instead of checking at once.
        Emulator.waitFor(() -> ComponentRegistry.getElement("root") == ComponentRegistry.getElement("wscreen"));
        assertEquals(transition, Config.getString("TRANSITION"));
        // A single sys.in[softkey] entry, so the left slot becomes a lone command and not a menu.
        Emulator.run("v testgo {\nc call,,setMany,,testran,T\n}\n"
                + "c call,,setMany,sys.in,[softkey].size,1,[softkey][1].label,Go,[softkey][1].video,*onTest\n"
                + "c call,,setMany,,*onTest,testgo");
        // Rebuilds the bar from the new sys.in entries before the label is read.
        c.mediaEngine.refreshSoftkeys();
        assertEquals("Go", bar.leftCommand.getLabel());
        c.mediaEngine.keyAction(-6);
        // A lone command opens no menu; its video runs straight away and sets testran.
        assertFalse(bar.leftMenuOpen);
        Emulator.waitFor(() -> "T".equals(Config.getString("testran")));
    }

    // slot images set after the commands size the bar; one named image serves the bar and an image widget, in either order
    @Test
    public void slotImagesSizeTheBarAndShareNamedImages() throws Exception {
        MediaController c = Emulator.quiet();
        ListElement.SoftKeyBar bar = (ListElement.SoftKeyBar) ComponentRegistry.getElement("sys.softkeys");
        // t.key goes to an image widget before the bar and t.tile to the bar before a widget,
        // covering both orders.
        Emulator.run("i t.key,image,16,16 @red.png\ni t.tile,image,16,16 @red.png\n"
                + "c assign,root,new,container,0,0,176,200,,setColor,0,0,0\nc assign,t.first,new,image,40,40,t.key,root\n"
                + "c call,sys.softkeys,setLeftImages,t.key,,2,2\nc call,sys.softkeys,setRightImages,t.tile,,2,2\n"
                + "c assign,t.second,new,image,80,40,t.tile,root");
        Image img = Image.createImage(176, 220);
        c.mediaEngine.paint(img.getGraphics());
        // The bar takes its height from the 16x16 slot images.
        assertEquals(16, bar.barHeight);
        int[] px = new int[2];
        // These points lie 5 px inside the widgets at 40,40 and 80,40, and both must show the
        // shared red image.
        img.getRGB(px, 0, 1, 45, 45, 1, 1);
        img.getRGB(px, 1, 1, 85, 45, 1, 1);
        assertArrayEquals(new int[] { 0xffc03030, 0xffc03030 }, px);
    }

    // with customSoftKeys false the commands are the canvas's own and their action runs the same video
    @Test
    public void canvasCommandsRunTheSameVideos() throws Exception {
        Emulator.quiet();
        ResponseProcessor bar = ComponentRegistry.getElement("sys.softkeys");
        // customSoftKeys is F only while the screen is built and is cleared right after, so later
        // tests see the default.
        Config.setValue("customSoftKeys", "F");
        MainScreen screen = new MainScreen(Emulator.controller);
        Config.setValue("customSoftKeys", null);
        screen.refreshSoftkeys();
        // Building a second screen leaves the registered sys.softkeys bar in place.
        assertSame(bar, ComponentRegistry.getElement("sys.softkeys"));
        Command grid = (Command) screen.menuCommands[0].elementAt(2);
        assertEquals("8 Grid", screen.menuCommands[0].size() + " " + grid.getLabel());
        screen.commandAction(grid, screen.canvas);
        Emulator.waitFor(() -> ComponentRegistry.getElement("root") == ComponentRegistry.getElement("gscreen"));
    }
}
