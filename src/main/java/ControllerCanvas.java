/*
 * Full-screen Nokia canvas that forwards each paint, key and visibility callback to its
 * MainScreen, which does all drawing and input handling; paint and visibility calls also pass this
 * canvas along.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Main canvas
 */
public final class ControllerCanvas extends FullCanvas implements Dimensioned {

    /**
     * Every callback dereferences this, so a null controller throws on the first event.
     */
    private MainScreen controller;

    public ControllerCanvas(MainScreen controller) {
        this.controller = controller;
    }

    public final void paint(Graphics graphics) {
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
}
