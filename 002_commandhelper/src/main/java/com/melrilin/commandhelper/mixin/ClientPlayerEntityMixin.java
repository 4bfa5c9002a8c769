package com.melrilin.commandhelper.mixin;

import com.melrilin.commandhelper.CommandHistoryCommands;
import com.melrilin.commandhelper.CommandHistoryManager;
import com.melrilin.commandhelper.CommandHistoryPlus;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records every command the player sends. The whole chat line passes through here; the manager keeps
 * only the lines that start with a slash. A "/chp" line is then handled here and not sent on.
 */
@Mixin(class_746.class)
public abstract class ClientPlayerEntityMixin {
    @Inject(method = "method_3142", at = @At("HEAD"), cancellable = true)
    private void commandhelper$onSendChatMessage(String message, CallbackInfo ci) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager != null) {
            manager.addCommand(message);
        }
        if (CommandHistoryCommands.handleClientCommand(class_310.method_1551(), message)) {
            ci.cancel();
        }
    }
}
