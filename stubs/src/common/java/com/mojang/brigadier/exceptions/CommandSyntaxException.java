// Stand-in for Brigadier (com.mojang.brigadier), which no registry here serves: only what the parts call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
