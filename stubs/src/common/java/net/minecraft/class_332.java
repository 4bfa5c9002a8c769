// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** What the HUD draws, printed a line a call: 1.18.2's static helpers and the later drawing context in one. */
public class class_332 {
    public static void method_25294(class_4587 matrices, int x1, int y1, int x2, int y2, int color) {
        System.out.printf("[hud] fill %d,%d %d,%d #%08X%n", x1, y1, x2, y2, color);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        method_25294(null, x1, y1, x2, y2, color);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return drawText(text, x, y, color);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return drawText(text, x, y, color);
    }

    static int drawText(String text, int x, int y, int color) {
        System.out.printf("[hud] text %d,%d #%08X %s%n", x, y, color, text);
        return x + text.length() * 6;
    }
}
