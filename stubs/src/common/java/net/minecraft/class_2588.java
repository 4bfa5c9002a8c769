// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** A translated text: its key looked up in the loaded language files, %s filled with the arguments. */
public class class_2588 implements class_2561 {
    public static final Map<String, String> LANGUAGE = new HashMap<>();
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        String format = LANGUAGE.getOrDefault(key, key);
        Object[] shown = Arrays.stream(args).map(arg -> arg instanceof class_2561 text ? text.getString() : arg).toArray();
        try {
            return String.format(format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    public String method_10851() {
        return getString();
    }
}
