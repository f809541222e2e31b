// The client side of the start (host stand-in, stubs/): loads ArgonMod as a client would, registers the mod's
// @EventBusSubscriber classes for Dist.CLIENT and posts the client events, so renderers and model loaders can be driven.
package standin.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import fun.syrarel.argonmod.ArgonMod;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ClientMain {
    private static final String DESC = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModelEvent.RegisterGeometryLoaders loaders = new ModelEvent.RegisterGeometryLoaders();
    public final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    public final List<Class<?>> subscribers = new ArrayList<>();

    private ClientMain() {}

    /** Runs in the current folder (the mod writes config/argonmod.json there, as on a real client). */
    public static ClientMain start() throws Exception {
        ClientMain c = new ClientMain();
        new ArgonMod(c.modBus);
        for (String name : findSubscribers()) {
            Class<?> cls = Class.forName(name, false, ClientMain.class.getClassLoader());
            EventBusSubscriber a = cls.getAnnotation(EventBusSubscriber.class);
            if (a == null || !Arrays.asList(a.value()).contains(Dist.CLIENT)) continue;
            (a.bus() == EventBusSubscriber.Bus.MOD ? c.modBus : NeoForge.EVENT_BUS).register(cls);
            c.subscribers.add(cls);
        }
        c.modBus.post(new RegisterEvent());
        c.modBus.post(c.renderers);
        c.modBus.post(c.loaders);
        c.modBus.post(new FMLClientSetupEvent());
        MinecraftServer.print("ArgonMod client loaded: " + c.subscribers.stream().map(Class::getSimpleName).sorted().toList());
        return c;
    }

    /** Classes in the class path's folders whose constant pool names @EventBusSubscriber. */
    static List<String> findSubscribers() throws Exception {
        List<String> out = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (!new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains(DESC)) continue;
                    String rel = root.relativize(f).toString().replace(File.separatorChar, '.');
                    out.add(rel.substring(0, rel.length() - ".class".length()));
                }
            }
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        start();
        MinecraftServer.print("Client started");
    }
}
