import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SoftKeysTest {

    // Job 6: the bar shows sys.in[softkey]/[menu]; a menu opens and runs the chosen video, a lone command runs at once
    @Test
    public void customSoftKeyBarOpensMenusAndRunsCommands() throws Exception {
        MediaController c = Emulator.quiet();
        ListElement.SoftKeyBar bar = (ListElement.SoftKeyBar) ComponentRegistry.getElement("sys.softkeys");
        assertEquals("Options 3 Menu 8", bar.leftCommand.getLabel() + " " + bar.leftMenu.getItemCount() + " "
                + bar.rightCommand.getLabel() + " " + bar.rightMenu.getItemCount());
        Emulator.run("c assign,root,screen");
        String transition = Config.getString("TRANSITION");
        c.mediaEngine.keyAction(-7);
        assertTrue(bar.rightMenuOpen);
        c.mediaEngine.keyAction(-2);
        c.mediaEngine.keyAction(-5);
        assertFalse(bar.rightMenuOpen);
        Emulator.waitFor(() -> ComponentRegistry.getElement("root") == ComponentRegistry.getElement("wscreen"));
        assertEquals(transition, Config.getString("TRANSITION"));
        Emulator.run("v t3go {\nc call,,setMany,,t3ran,T\n}\n"
                + "c call,,setMany,sys.in,[softkey].size,1,[softkey][1].label,Go,[softkey][1].video,*onT3\n"
                + "c call,,setMany,,*onT3,t3go");
        c.mediaEngine.refreshSoftkeys();
        assertEquals("Go", bar.leftCommand.getLabel());
        c.mediaEngine.keyAction(-6);
        assertFalse(bar.leftMenuOpen);
        Emulator.waitFor(() -> "T".equals(Config.getString("t3ran")));
    }

    // Job 6: with customSoftKeys false the commands are the canvas's own and their action runs the same video
    @Test
    public void canvasCommandsRunTheSameVideos() throws Exception {
        Emulator.quiet();
        ResponseProcessor bar = ComponentRegistry.getElement("sys.softkeys");
        Config.setValue("customSoftKeys", "F");
        MainScreen screen = new MainScreen(Emulator.controller);
        Config.setValue("customSoftKeys", null);
        screen.refreshSoftkeys();
        assertSame(bar, ComponentRegistry.getElement("sys.softkeys"));
        Command grid = (Command) screen.menuCommands[0].elementAt(2);
        assertEquals("8 Grid", screen.menuCommands[0].size() + " " + grid.getLabel());
        screen.commandAction(grid, screen.canvas);
        Emulator.waitFor(() -> ComponentRegistry.getElement("root") == ComponentRegistry.getElement("gscreen"));
    }
}
