// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

import com.mojang.brigadier.Message;

/** A text; here every text is a translated one. */
public interface class_2561 extends Message {
    static class_2561 method_43471(String key) {
        return new class_2588(key);
    }

    static class_2561 method_43469(String key, Object... args) {
        return new class_2588(key, args);
    }
}
