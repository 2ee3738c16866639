/*
 * Forwards each MIDP canvas callback (paint, key press and repeat, show, hide, resize) to the
 * MainScreen it was built with, which holds the drawing and input logic.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Plain MIDP canvas, the default
 */
public final class PlainCanvas extends Canvas implements Dimensioned {

    private MainScreen controller;

    public PlainCanvas(MainScreen controller) {
        this.controller = controller;
    }

    public final void paint(Graphics graphics) {
        // Passes itself along with the Graphics, as the show and hide callbacks do.
        controller.paintCanvas(this, graphics);
    }

    public final void keyPressed(int keyCode) {
        controller.onKeyPress(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        controller.onKeyRepeat(keyCode);
    }

    public final void hideNotify() {
        controller.onCanvasHidden(this);
    }

    public final void showNotify() {
        controller.onCanvasShown(this);
    }

    public final void sizeChanged(int width, int height) {
        controller.onResize(width, height);
    }
}
