// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** The chat screen and its text field. */
public class class_408 extends class_437 {
    public final class_342 field_2382 = new class_342();

    public class_408(String text) {
        field_2382.method_1852(text);
        field_2382.method_1872();
    }
}
