// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** The mouse: its position in window pixels, and the game's own handling of buttons and the wheel. */
public class class_312 {
    private double x;
    private double y;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    public void method_1600(long window, double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void method_1601(long window, int button, int action, int mods) {
        System.out.println("[game] mouse button " + button + " action " + action);
    }

    public void method_1598(long window, double horizontal, double vertical) {
        System.out.println("[game] scroll " + vertical);
    }
}
