package app.game2;

import javax.microedition.lcdui.Graphics;

/**
 * The Graphics the frame is drawn to, for the sheet calls that take none (drawFrame).
 */
final class RenderContext {
    static Graphics graphics;
}
