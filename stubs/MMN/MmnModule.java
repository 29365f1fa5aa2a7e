/*
 * Stand-in for the fifth game (slot 4), whose code is not part of this project: a plain screen that
 * owns the display once the front end hands over, and ends the application on any key.
 */
package MMN;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import jukebox.CMIDlet;

public final class MmnModule extends Canvas {
    static MmnModule screen;

    public MmnModule() {
        MmnModule.screen = this;
        this.setFullScreenMode(true);
    }

    public static void runGame() {
        Display.getDisplay(CMIDlet.instance).setCurrent(MmnModule.screen);
    }

    protected void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Slot 4 stand-in", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Any key ends", this.getWidth() / 2, this.getHeight() / 2 + 20, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(final int keyCode) {
        CMIDlet.instance.destroyApp(true);
    }
}
