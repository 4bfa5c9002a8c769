// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** The window: a fixed 854 x 480 pixels at GUI scale 2. */
public class class_1041 {
    public double method_4495() {
        return 2.0;
    }

    public int method_4486() {
        return 427;
    }

    public int method_4502() {
        return 240;
    }
}
