// Stand-in for Brigadier (com.mojang.brigadier), which no registry here serves: only what the parts call.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
