// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** A matrix stack, which the stand-in's drawing does not use. */
public class class_4587 {
}
