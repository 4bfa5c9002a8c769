// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** A world's save properties. */
@FunctionalInterface
public interface class_5219 {
    String method_150();
}
