import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CanvasTest {

    /** Calls the canvas's public override of a protected Canvas method; returns the event it raised */
    private static String call(Canvas canvas, String method, Object... args) throws Exception {
        // Cleared first, so an empty result means no event ran.
        Config.setValue("testevent", "");
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only int and Graphics parameters are mapped; getMethod needs int.class, since
            // Integer.class would not match an int parameter.
            types[i] = args[i] instanceof Integer ? int.class : Graphics.class;
        }
        // getMethod finds only public methods, so this fails unless the canvas makes the override
        // public.
        canvas.getClass().getMethod(method, types).invoke(canvas, args);
        return Config.getString("testevent");
    }

    // each canvas type passes paint, keys, show, hide (and plain's size change) to MainScreen
    @Test
    public void eachCanvasTypePassesPaintKeysShowHideAndResize() throws Exception {
        MediaController c = Emulator.quiet();
        for (String event : new String[] { "ShowNotify", "HideNotify", "FlipOpen", "FlipClose" }) {
            // Each event stores test<Event> in testevent, which call() returns.
            Config.setValue("*on" + event, "call,,setMany,,testevent,test" + event);
        }
        String[] types = { "plain", "full", "game" };
        Class<?>[] classes = { PlainCanvas.class, ControllerCanvas.class, GameView.class };
        for (int i = 0; i < types.length; i++) {
            Config.setValue("canvasType", types[i]);
            Canvas canvas = new MainScreen(c).canvas;
            assertEquals(classes[i], canvas.getClass());
            // The root's blue value differs per canvas type (10, 11, 12), so a painted pixel shows
            // which canvas drew it.
            Emulator.run("c assign,root,new,container,0,0,176,200,,setColor,0,0," + (10 + i));
            Image img = Image.createImage(176, 220);
            call(canvas, "paint", img.getGraphics());
            int[] px = new int[1];
            img.getRGB(px, 0, 1, 50, 50, 1, 1);
            // The mask drops alpha, leaving the RGB set above.
            assertEquals(types[i], 10 + i, px[0] & 0xffffff);
            // Key codes 49, 50 and 51 are '1', '2' and '3'; the pressed character must end
            // TRANSITION.
            call(canvas, "keyPressed", 49 + i);
            assertTrue(types[i], Config.getString("TRANSITION").endsWith(String.valueOf((char) (49 + i))));
            assertEquals("testShowNotify", call(canvas, "showNotify"));
            assertEquals("testHideNotify", call(canvas, "hideNotify"));
        }
        Config.setValue("canvasType", "plain");
        Canvas plain = new MainScreen(c).canvas;
        // Shrinking the plain canvas raises FlipClose; going back to 176x220 raises FlipOpen.
        assertEquals("testFlipClose", call(plain, "sizeChanged", 100, 100));
        assertEquals("testFlipOpen", call(plain, "sizeChanged", 176, 220));
    }
}
