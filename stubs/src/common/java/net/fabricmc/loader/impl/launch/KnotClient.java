// Stand-in for Fabric Loader's launcher, which no registry here serves: it registers the mods' mixin configs with
// the real sponge-mixin, then loads the stand-in game and the mods through a class loader that hands every class
// to Mixin's transformer, and starts the game. Usage: KnotClient GAME_FOLDER
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Unlike Fabric Loader's KnotClient, which only passes its arguments on to Knot and leaves class
 * loading to Knot's own loader, this class runs the whole launch itself and is also the class
 * loader. It runs Mixin's transformer only on classes in the listed packages.
 */
public final class KnotClient extends ClassLoader {
    /** Loaded here, child first; everything else (Mixin, ASM, Gson, slf4j, this loader) comes from the parent. */
    private static final String[] GAME_PACKAGES = {"net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "com.melrilin."};
    private final IMixinTransformer transformer;

    private KnotClient(ClassLoader parent, IMixinTransformer transformer) {
        super(parent);
        this.transformer = transformer;
    }

    public static void main(String[] args) throws Throwable {
        FabricLoader.getInstance().load(Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        FabricLoader.getInstance().getMixinConfigs().forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        StandInMixinService service = (StandInMixinService) MixinService.getService();
        KnotClient loader = new KnotClient(KnotClient.class.getClassLoader(), service.createTransformer());
        service.gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> game = loader.loadClass("net.minecraft.client.main.Main");
        MixinEnvironment.getCurrentEnvironment().audit();
        game.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    static boolean isGameClass(String name) {
        for (String prefix : GAME_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static byte[] readClass(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = readClass(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
