/*
 * Wires the mod up when it loads. Plush and pet content are registered on the mod bus and the
 * config is loaded first. Then each listener object is registered on the game bus, with
 * EventCorpse added only when the "corpse" mod is present. Command registration is hooked in last.
 */
package fun.syrarel.argonmod;

import fun.syrarel.argonmod.command.ModCommands;
import fun.syrarel.argonmod.core.MobCap;
import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.event.EventCorpse;
import fun.syrarel.argonmod.event.EventEvents;
import fun.syrarel.argonmod.listener.ChatFeed;
import fun.syrarel.argonmod.listener.GameEvents;
import fun.syrarel.argonmod.listener.ModeEvents;
import fun.syrarel.argonmod.listener.WatchEvents;
import fun.syrarel.argonmod.pet.PetContent;
import fun.syrarel.argonmod.plush.PlushContent;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Entrypoint: registers content, listeners and the command tree.
 */
@Mod(ArgonMod.ID)
public final class ArgonMod {

    public static final String ID = "argonmod";

    public ArgonMod(IEventBus modBus) {
        PlushContent.register(modBus);
        PetContent.register(modBus);
        ModConfig.load();

        NeoForge.EVENT_BUS.register(new GameEvents());
        NeoForge.EVENT_BUS.register(new WatchEvents());
        NeoForge.EVENT_BUS.register(new ModeEvents());
        NeoForge.EVENT_BUS.register(new EventEvents());
        // EventCorpse is only instantiated and registered when a mod with id "corpse" is loaded;
        // otherwise that listener never exists.
        if (ModList.get().isLoaded("corpse")) {
            NeoForge.EVENT_BUS.register(new EventCorpse());
        }
        NeoForge.EVENT_BUS.register(new ChatFeed());
        NeoForge.EVENT_BUS.register(new MobCap());
        // Registered at LOWEST priority, so ModCommands.register runs after any higher-priority
        // listeners of the same RegisterCommandsEvent and adds its tree to that event's
        // dispatcher.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RegisterCommandsEvent.class,
            event -> ModCommands.register(event.getDispatcher()));
    }
}
