/*
 * Records each command the network handler sends, prefixing the slash the game strips, so stored
 * entries take the same form as typed lines, such as "/tpa".
 */
package com.melrilin.commandhelper.mixin;

import com.melrilin.commandhelper.CommandHistoryManager;
import com.melrilin.commandhelper.CommandHistoryPlus;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records every command the client sends. The game hands the command over without its slash.
 */
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {
    /**
     * Runs at the head and never cancels, so recording cannot stop the command from being sent.
     */
    @Inject(method = "method_45730", at = @At("HEAD"))
    private void commandhelper$onSendCommand(String command, CallbackInfo ci) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        // With no manager available, the command goes out unrecorded.
        if (manager != null) {
            manager.addCommand("/" + command);
        }
    }
}
