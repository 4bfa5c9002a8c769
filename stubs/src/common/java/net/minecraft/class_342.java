// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** A text field with a cursor. */
public class class_342 {
    private String text = "";
    private int cursor;

    public void method_1852(String text) {
        this.text = text;
        cursor = Math.min(cursor, text.length());
    }

    public String method_1882() {
        return text;
    }

    public void method_1872() {
        cursor = text.length();
    }

    public void method_1872(boolean shiftKeyPressed) {
        method_1872();
    }

    /** The text as drawn, with the cursor shown as '|'. */
    @Override
    public String toString() {
        return text.substring(0, cursor) + "|" + text.substring(cursor);
    }
}
