package com.melrilin.commandhelper.mixin;

import com.melrilin.commandhelper.CommandOverlay;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the mouse wheel and buttons to the overlay first. An event the overlay takes is not handled by
 * the game.
 */
@Mixin(class_312.class)
public abstract class MouseMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void commandhelper$onMouseScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (CommandOverlay.handleScroll(vertical)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void commandhelper$onMouseButton(long window, int button, int action, int mods, CallbackInfo ci) {
        if (CommandOverlay.handleMouseButton(button, action, mods)) {
            ci.cancel();
        }
    }
}
