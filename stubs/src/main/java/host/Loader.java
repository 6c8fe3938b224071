package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The stand-in host's loader (a java agent, run before the game's classes load): reads the mod's
 * fabric.mod.json and weaves the mixins of its mixin configs into each class as it is loaded, with
 * the real Mixin library. A failed weave is printed and stops the game, as the configs are required.
 */
public final class Loader {
    private Loader() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (JsonElement config : modJson().getAsJsonArray("mixins")) {
            // Fabric also accepts an object entry with a "config" field; only string entries work
            // here.
            Mixins.addConfiguration(config.getAsString());
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            private boolean transforming;

            @Override
            public synchronized byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                // One class at a time; those that Mixin loads while it weaves are its own, never targets.
                if (loader == null || transforming) {
                    return null;
                }
                transforming = true;
                try {
                    String className = name.replace('/', '.');
                    return MixinService.transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    System.err.println("[host] Mixin failed on " + name);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                } finally {
                    transforming = false;
                }
            }
        });
    }

    /** The mod's fabric.mod.json. */
    public static JsonObject modJson() throws Exception {
        try (Reader in = new InputStreamReader(ClassLoader.getSystemResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
