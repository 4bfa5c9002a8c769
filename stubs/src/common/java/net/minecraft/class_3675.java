// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** Input types. */
public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        field_1668
    }
}
