// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** A screen. */
public class class_437 {
    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
