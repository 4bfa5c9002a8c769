// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

/** A server entry. */
public class class_642 {
    public final String field_3761;

    public class_642(String address) {
        field_3761 = address;
    }
}
