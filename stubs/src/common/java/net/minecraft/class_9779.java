// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** A render tick counter, which the parts do not read. */
public class class_9779 {
}
