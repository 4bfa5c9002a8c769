// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** The text renderer: every glyph is 6 wide and a line 9 high. */
public class class_327 {
    private static final int GLYPH_WIDTH = 6;
    public final int field_2000 = 9;

    public String method_27523(String text, int width) {
        int fitting = Math.min(text.codePointCount(0, text.length()), width / GLYPH_WIDTH);
        return text.substring(0, text.offsetByCodePoints(0, fitting));
    }

    public int method_1720(class_4587 matrices, String text, float x, float y, int color) {
        return class_332.drawText(text, (int) x, (int) y, color);
    }
}
