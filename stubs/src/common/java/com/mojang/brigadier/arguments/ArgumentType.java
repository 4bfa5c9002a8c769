// Stand-in for Brigadier (com.mojang.brigadier), which no registry here serves: only what the parts call.
package com.mojang.brigadier.arguments;

/** Only greedy arguments exist here: an argument takes all the rest of the input. */
public interface ArgumentType<T> {
    T parse(String remaining);
}
