// The stand-in dedicated server (host stand-in, stubs/): loads ArgonMod, starts the server and runs console lines.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.maxhenkel.corpse.CorpseStandIn;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.SubLevel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.SubLevel;

import fun.syrarel.argonmod.ArgonMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import standin.luckperms.LuckPermsStandIn;
import standin.voice.VoiceChatHost;

/**
 * Run by standin.Start inside its Mixin class loader (or directly, without mixins). The main thread is the
 * server thread: it ticks 20 times a second and runs each console line it is handed by the reader thread.
 *
 * Console lines: join <name> [ip] | leave <name> | <name> /<command> | <name> say <text> | /<command> |
 * tick <n> | op <name> <level> | voice <line for standin.voice.VoiceChatHost> | stop (end of input stops too);
 * player actions "<name> <verb> ..." (see action) and the world lines spawn, entities, block, setblock, click,
 * sable, shown (see world). README.md lists them all.
 */
public final class ServerMain {
    private static final long TICK_NANOS = 50_000_000L;
    /** Put in the line queue when standard input ends. */
    private static final String END = new String("end of input");

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));

        IEventBus modBus = BusBuilder.builder().build();
        new ArgonMod(modBus);
        modBus.post(new RegisterEvent());
        MinecraftServer.print("ArgonMod loaded");
        // the other mods' parts of the stand-in (each does nothing unless that mod counts as loaded)
        LuckPermsStandIn.start();
        CorpseStandIn.start();

        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        VoiceChatHost.start(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        MinecraftServer.print("Server started");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readConsole(lines), "console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long wait = nextTick - System.nanoTime();
            if (wait <= 0) {
                tick(server);
                // after a long pause (a slow line) the clock restarts instead of catching up
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
                continue;
            }
            String line = lines.poll(wait, TimeUnit.NANOSECONDS);
            if (line == null) continue;
            // A bare stop leaves the loop without reaching the command dispatcher, so command
            // listeners never see it; /stop is dispatched like any other slash line.
            if (line == END || line.trim().equals("stop")) break;
            run(server, line.trim());
        }
        server.stopServer();
        MinecraftServer.print("Server stopped");
        System.exit(0);
    }

    private static void readConsole(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lines.add(END);
    }

    private static void tick(MinecraftServer server) {
        try {
            server.tickServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One console line, on the server thread; a failure is reported and the server goes on. */
    private static void run(MinecraftServer server, String line) {
        try {
            runLine(server, line);
        } catch (Exception e) {
            System.err.println("error in line: " + line);
            e.printStackTrace();
        }
    }

    private static void runLine(MinecraftServer server, String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        } else if (w[0].equals("join") && (w.length == 2 || w.length == 3)) {
            server.getPlayerList().login(w[1], w.length == 3 ? w[2] : "127.0.0.1");
        } else if (w[0].equals("leave") && w.length == 2) {
            ServerPlayer p = player(server, w[1]);
            if (p != null) p.connection.onDisconnect();
        } else if (w[0].equals("tick") && w.length == 2 && w[1].matches("\\d+")) {
            int n = Integer.parseInt(w[1]);
            for (int i = 0; i < n; i++) tick(server);
            MinecraftServer.print("ticked " + n);
        } else if (w[0].equals("op") && w.length == 3 && w[2].matches("\\d")) {
            op(server, w[1], Integer.parseInt(w[2]));
        } else if (w[0].equals("voice") && w.length >= 2) {
            if (!VoiceChatHost.command(line.substring(6).trim())) MinecraftServer.print("unknown line: " + line);
        } else if (w.length >= 2 && w[1].startsWith("/")) {
            ServerPlayer p = player(server, w[0]);
            if (p != null) {
                String command = line.substring(line.indexOf('/'));
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
            }
        } else if (w.length >= 3 && w[1].equals("say")) {
            ServerPlayer p = player(server, w[0]);
            if (p != null) chat(server, p, line.substring(w[0].length()).trim().substring(3).trim());
        } else if (WORLD_LINES.contains(w[0])) {
            if (!world(server, w, line)) MinecraftServer.print("unknown line: " + line);
        } else if (w.length >= 2 && ACTIONS.contains(w[1])) {
            ServerPlayer p = player(server, w[0]);
            if (p != null && !action(server, p, w)) MinecraftServer.print("unknown line: " + line);
        } else {
            MinecraftServer.print("unknown line: " + line);
        }
    }

    private static final Set<String> WORLD_LINES = Set.of("spawn", "entities", "block", "setblock", "click", "sable", "shown");
    private static final Set<String> ACTIONS = Set.of("break", "place", "use", "open", "useitem", "interact", "attack",
            "hurt", "die", "respawn", "toss", "pickup", "click", "close", "dim", "tp", "give", "select", "inv", "pos",
            "creative", "xp", "state", "sublevel", "extradrop");

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) MinecraftServer.print("unknown player: " + name);
        return p;
    }

    /** Chat: ServerChatEvent first; unless cancelled everyone sees "<name> text". */
    private static void chat(MinecraftServer server, ServerPlayer player, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        if (event.isCanceled()) return;
        // Sent as a system message with the name built into the text, not as the signed player
        // chat the real server broadcasts, so no chat type decoration applies.
        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "<" + player.getGameProfile().getName() + "> " + event.getMessage().getString()), false);
    }

    /** Sets the op level of a name (online or not); 0 removes it. */
    private static void op(MinecraftServer server, String name, int level) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        GameProfile profile = online != null ? online.getGameProfile()
                : new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        server.getPlayerList().setOpLevel(profile, level);
        MinecraftServer.print(level > 0 ? "Made " + profile.getName() + " a server operator (level " + level + ")"
                : "Made " + profile.getName() + " no longer a server operator");
    }

    // ---- player actions: what the client would send, with the NeoForge event the real server posts ----

    /** "<name> <verb> ..."; false when the arguments do not fit the verb. */
    private static boolean action(MinecraftServer server, ServerPlayer p, String[] w) {
        int n = w.length;
        switch (w[1]) {
            case "break" -> {
                if (n != 5) return false;
                breakBlock(p, blockPos(w, 2));
            }
            case "place" -> {
                if (n != 5 && n != 6) return false;
                ItemStack stack = p.getInventory().getSelected();
                if (n == 6) {
                    Item item = item(w[5]);
                    if (item == null) return true;
                    stack = new ItemStack(item);
                }
                place(p, blockPos(w, 2), stack);
            }
            case "use", "open" -> {
                if (n != 5) return false;
                use(p, blockPos(w, 2));
            }
            case "useitem" -> {
                ItemStack stack = p.getInventory().getSelected();
                boolean cancelled = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, stack)).isCanceled();
                report(p, "useitem", cancelled ? "RightClickItem cancelled" : "used " + describe(stack));
            }
            case "interact" -> {
                if (n != 3) return false;
                // Targets for interactions and attacks are found in every level with no reach
                // check; the real interact packet only looks in the player's own level and refuses
                // entities out of reach.
                Entity target = entity(server, w[2]);
                if (target == null) return true;
                ItemStack stack = p.getInventory().getSelected();
                // the client sends the aimed interaction (INTERACT_AT), then the plain one
                boolean specific = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(p, stack, target)).isCanceled();
                boolean plain = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, stack, target)).isCanceled();
                report(p, "interact", describe(target) + (specific ? ", EntityInteractSpecific cancelled" : "")
                        + (plain ? ", EntityInteract cancelled" : ""));
            }
            case "attack" -> {
                if (n != 3) return false;
                Entity target = entity(server, w[2]);
                if (target == null) return true;
                String before = target instanceof LivingEntity l ? " health " + l.getHealth() : "";
                p.attack(target);
                report(p, "attack", describe(target) + before
                        + (target instanceof LivingEntity l ? " -> " + l.getHealth() : ""));
            }
            case "hurt" -> {
                if (n != 3 && n != 4) return false;
                ServerPlayer attacker = n == 4 ? player(server, w[3]) : null;
                if (n == 4 && attacker == null) return true;
                DamageSource source = attacker == null ? DamageSource.generic() : DamageSource.playerAttack(attacker);
                boolean hurt = p.hurt(source, Float.parseFloat(w[2]));
                report(p, "hurt", (hurt ? "" : "no damage, ") + "health " + p.getHealth());
            }
            case "die" -> {
                if (n != 2 && n != 3) return false;
                ServerPlayer killer = n == 3 ? player(server, w[2]) : null;
                if (n == 3 && killer == null) return true;
                if (p.isDeadOrDying()) {
                    report(p, "die", "already dead");
                    return true;
                }
                // Health goes to 0 and die runs directly, with no hurt call, so the damage path a
                // real kill takes (armour, hurt events) plays no part.
                p.setHealth(0f);
                p.die(killer == null ? DamageSource.genericKill() : DamageSource.playerAttack(killer));
                report(p, "die", "dead, waiting for respawn");
            }
            case "respawn" -> {
                if (!p.isDeadOrDying()) {
                    report(p, "respawn", "not dead");
                    return true;
                }
                ServerPlayer fresh = server.getPlayerList().respawn(p, false);
                report(fresh, "respawn", where(fresh));
            }
            case "toss" -> {
                // A real drop key tosses one item or the whole stack; here any positive count is
                // accepted, and with no count Integer.MAX_VALUE is passed so removeItem takes the
                // whole stack.
                int count = n == 3 ? Integer.parseInt(w[2]) : Integer.MAX_VALUE;
                if (n > 3 || count <= 0) return false;
                toss(p, count);
            }
            case "pickup" -> {
                if (n != 3) return false;
                Entity target = entity(server, w[2]);
                if (target == null) return true;
                if (!(target instanceof ItemEntity item)) {
                    report(p, "pickup", describe(target) + " is not an item");
                    return true;
                }
                ItemStack before = item.getItem().copy();
                // playerTouch runs however far away the item lies; in the game it only runs for
                // item entities inside the player's pickup box.
                item.playerTouch(p);
                int picked = before.getCount() - item.getItem().getCount();
                report(p, "pickup", picked > 0 ? "picked up " + describe(before.copyWithCount(picked)) : "nothing picked up");
            }
            case "click" -> {
                if (n < 3) return false;
                int button = 0;
                boolean shift = false;
                for (int i = 3; i < n; i++) {
                    if (w[i].equals("shift")) shift = true;
                    else button = Integer.parseInt(w[i]);
                }
                AbstractContainerMenu menu = p.containerMenu;
                int slot = Integer.parseInt(w[2]);
                // The click goes straight to the open menu, without the container id, state id,
                // spectator and still-valid checks the real click packet handler makes first.
                menu.clicked(slot, button, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
                report(p, "click", menuName(menu) + (slot >= 0 && slot < menu.slots.size()
                        ? " slot " + slot + ": " + describe(menu.getSlot(slot).getItem()) : "")
                        + ", carried: " + describe(menu.getCarried()));
            }
            case "close" -> {
                AbstractContainerMenu menu = p.containerMenu;
                if (menu == p.inventoryMenu) {
                    report(p, "close", "no menu open");
                    return true;
                }
                p.closeContainer();
                report(p, "close", "closed " + menuName(menu));
            }
            case "dim" -> {
                if (n != 3 && n != 6) return false;
                ServerLevel to = level(server, w[2]);
                if (to == null) return true;
                if (n == 6) p.teleportTo(to, num(w[3]), num(w[4]), num(w[5]), p.getYRot(), p.getXRot());
                else p.teleportTo(to, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
                report(p, "pos", where(p));
            }
            case "tp" -> {
                if (n != 5 && n != 6) return false;
                // moveTo sets the position directly; unlike the /tp command, this line posts no
                // teleport event itself, and the pitch is always kept.
                p.moveTo(num(w[2]), num(w[3]), num(w[4]), n == 6 ? (float) num(w[5]) : p.getYRot(), p.getXRot());
                report(p, "pos", where(p));
            }
            case "give" -> {
                if (n != 3 && n != 4) return false;
                Item item = item(w[2]);
                if (item == null) return true;
                int count = n == 4 ? Integer.parseInt(w[3]) : 1;
                ItemStack stack = new ItemStack(item, count);
                // Vanilla /give drops what does not fit as an item entity; here the rest is only
                // reported, so giving 100 with room for 64 prints "64 ..., 36 did not fit".
                p.getInventory().add(stack);
                report(p, "give", (count - stack.getCount()) + " " + id(item)
                        + (stack.isEmpty() ? "" : ", " + stack.getCount() + " did not fit"));
            }
            case "select" -> {
                if (n != 3 || !Inventory.isHotbarSlot(Integer.parseInt(w[2]))) return false;
                p.getInventory().selected = Integer.parseInt(w[2]);
                report(p, "select", "slot " + w[2] + ": " + describe(p.getInventory().getSelected()));
            }
            case "inv" -> {
                Inventory inv = p.getInventory();
                int stacks = 0;
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack stack = inv.getItem(i);
                    if (stack.isEmpty()) continue;
                    stacks++;
                    report(p, "slot " + i, describe(stack));
                }
                report(p, "inv", stacks + " stacks, selected " + inv.selected);
            }
            case "pos" -> report(p, "pos", where(p));
            case "xp" -> {
                if (n != 2 && n != 3) return false;
                // Only the field is set, with no setter and no change to progress or total
                // experience; unlike /xp, which refuses negative levels, "-3" is stored as it is.
                if (n == 3) p.experienceLevel = Integer.parseInt(w[2]); // as /xp set <name> <n> levels
                report(p, "xp", "level " + p.experienceLevel);
            }
            case "state" -> {
                List<String> effects = new ArrayList<>();
                for (MobEffectInstance e : p.getActiveEffects()) {
                    effects.add(e.getEffect().value().getDescriptionId() + " " + e.getDuration() + "t");
                }
                report(p, "state", "health " + p.getHealth() + "/" + p.getMaxHealth()
                        + (effects.isEmpty() ? "" : ", " + String.join(", ", effects)) + (p.isCurrentlyGlowing() ? ", glowing" : ""));
            }
            case "creative" -> {
                if (n != 4 && n != 5) return false;
                ItemStack stack = ItemStack.EMPTY;
                if (!w[3].equals("empty")) {
                    Item item = item(w[3]);
                    if (item == null) return true;
                    stack = new ItemStack(item, n == 5 ? Integer.parseInt(w[4]) : 1);
                }
                creativeSlot(p, Short.parseShort(w[2]), stack);
            }
            case "sublevel" -> {
                // Sable: the player boards a sub-level (a flying machine) or leaves it
                if (n != 3) return false;
                Sable.HELPER.setContaining(p, w[2].equals("off") ? null : new SubLevel(w[2]));
                report(p, "sublevel", w[2].equals("off") ? "off" : "on " + w[2]);
            }
            case "extradrop" -> {
                // Corpse: an item from another mod's slot that goes into the player's next corpse
                if (n != 3 && n != 4) return false;
                Item item = item(w[2]);
                if (item == null) return true;
                ItemStack stack = new ItemStack(item, n == 4 ? Integer.parseInt(w[3]) : 1);
                CorpseStandIn.addExtraDrop(p.getUUID(), stack);
                report(p, "extradrop", describe(stack) + " for the next corpse");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** As ServerPlayerGameMode.destroyBlock: BreakEvent first, then the block goes and its drops fall. */
    private static void breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            report(p, "break", "no block at " + at(pos));
            return;
        }
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, p);
        // NeoForge hands it over already cancelled when the game mode may not break blocks
        GameType mode = p.gameMode.getGameModeForPlayer();
        // Only the game mode decides here; NeoForge also pre-cancels when the held item cannot
        // attack the block (a sword in creative), and it lets through an adventure player whose
        // tool may break the block.
        if (mode == GameType.ADVENTURE || mode == GameType.SPECTATOR) event.setCanceled(true);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            report(p, "break", "BreakEvent cancelled");
            return;
        }
        BlockEntity be = level.getBlockEntity(pos);
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, p);
        level.removeBlock(pos, false);
        List<String> drops = new ArrayList<>();
        // a container's contents fall out (ChestBlock.onRemove); the block's own drops only outside creative
        if (be instanceof Container c) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack stack = c.getItem(i);
                c.setItem(i, ItemStack.EMPTY);
                if (!stack.isEmpty()) drops.add(describe(stack));
                Block.popResource(level, pos, stack);
            }
        }
        if (!p.isCreative()) {
            // The four-argument getDrops uses no tool, so the held item's enchantments such as
            // silk touch or fortune do not change the drops, and no experience or tool wear
            // follows as in a real break.
            for (ItemStack stack : Block.getDrops(destroyed, level, pos, be)) {
                drops.add(describe(stack));
                Block.popResource(level, pos, stack);
            }
        }
        report(p, "break", id(destroyed) + " at " + at(pos) + (drops.isEmpty() ? "" : ", drops " + String.join(", ", drops)));
    }

    /**
     * A block item used on the top face of the block below: RightClickBlock there, then BlockItem.place, then (as
     * NeoForge's onPlaceItemIntoWorld) EntityPlaceEvent, which undoes the placement and keeps the item when cancelled.
     */
    private static void place(ServerPlayer p, BlockPos pos, ItemStack stack) {
        ServerLevel level = p.serverLevel();
        BlockPos against = pos.relative(Direction.DOWN);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, stack, against, Direction.UP)).isCanceled()) {
            report(p, "place", "RightClickBlock cancelled");
            return;
        }
        if (!(stack.getItem() instanceof BlockItem item)) {
            report(p, "place", describe(stack) + " is not a block");
            return;
        }
        int count = stack.getCount();
        if (!item.place(new BlockPlaceContext(level, p, stack, pos))) {
            report(p, "place", "cannot place at " + at(pos));
            return;
        }
        BlockState placed = level.getBlockState(pos);
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, pos, placed, level.getBlockState(against), p);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            // removeBlock leaves air (or the fluid) rather than the block that was replaced, and
            // only the count of the stack is put back; NeoForge restores its captured block
            // snapshots instead.
            level.removeBlock(pos, false);
            stack.setCount(count);
            report(p, "place", "EntityPlaceEvent cancelled");
            return;
        }
        report(p, "place", id(placed) + " at " + at(pos));
    }

    /** A right-click on a block: RightClickBlock; unless cancelled, a block entity with a menu (a chest) opens it. */
    private static void use(ServerPlayer p, BlockPos pos) {
        ItemStack stack = p.getInventory().getSelected();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, stack, pos, Direction.UP)).isCanceled()) {
            report(p, "use", "RightClickBlock cancelled");
            return;
        }
        String what = id(p.level().getBlockState(pos)) + " at " + at(pos);
        // sneaking with an item in hand skips the block; a crafting table has its menu without a block entity
        BlockState state = p.level().getBlockState(pos);
        MenuProvider provider = p.level().getBlockEntity(pos) instanceof MenuProvider m ? m
                : state.getBlock() instanceof CraftingTableBlock table ? table.getMenuProvider(state, p.level(), pos) : null;
        // Only the selected stack counts for sneaking; the real game also skips the block when the
        // off hand holds something, and blocks that act on use without a menu (a lever) are not
        // changed here.
        if (provider != null && !(p.isSecondaryUseActive() && !stack.isEmpty())) {
            p.openMenu(provider);
            report(p, "use", what + ", menu " + (p.containerMenu == p.inventoryMenu ? "closed" : menuName(p.containerMenu) + " open"));
        } else {
            report(p, "use", what);
        }
    }

    /**
     * The drop key on the selected slot (count items, all by default): ItemTossEvent. As on NeoForge, a
     * cancelled toss has already taken the items out of the inventory; only a listener puts them back.
     */
    private static void toss(ServerPlayer p, int count) {
        Inventory inv = p.getInventory();
        if (inv.getSelected().isEmpty()) {
            report(p, "toss", "nothing in hand");
            return;
        }
        ItemStack removed = inv.removeItem(inv.selected, count);
        ItemEntity entity = p.drop(removed, true);
        if (entity == null) {
            report(p, "toss", "ItemTossEvent cancelled");
            return;
        }
        report(p, "toss", describe(removed) + " as entity " + entity.getId());
    }

    /**
     * As the creative client's packet arrives: handled first off the server thread (which hands it to the server
     * thread, run at the next tick), then again on it.
     */
    private static void creativeSlot(ServerPlayer p, short slot, ItemStack stack) {
        ServerboundSetCreativeModeSlotPacket packet = new ServerboundSetCreativeModeSlotPacket(slot, stack);
        Thread network = new Thread(() -> p.connection.handleSetCreativeModeSlot(packet), "Netty Server IO");
        network.start();
        try {
            network.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        report(p, "creative", "slot " + slot + ": " + describe(stack) + " sent");
    }

    // ---- world lines (the console's own view and setup) ----

    /** spawn, entities, block, setblock, click, sable, shown; false when the arguments do not fit. */
    private static boolean world(MinecraftServer server, String[] w, String line) {
        int n = w.length;
        switch (w[0]) {
            case "spawn" -> {
                if (n < 5) return false;
                int next = 5;
                ServerLevel level = server.overworld();
                if (n > 5 && dimension(w[5]) != null) {
                    level = server.getLevel(dimension(w[5]));
                    next = 6;
                }
                spawn(level, w[1], num(w[2]), num(w[3]), num(w[4]), n > next ? w[next] : null,
                        n > next + 1 ? Integer.parseInt(w[next + 1]) : 1);
            }
            case "entities" -> {
                if (n > 2) return false;
                ServerLevel only = n == 2 ? level(server, w[1]) : null;
                if (n == 2 && only == null) return true;
                int count = 0;
                for (ServerLevel level : server.getAllLevels()) {
                    if (only != null && level != only) continue;
                    for (Entity e : level.getAllEntities()) {
                        count++;
                        MinecraftServer.print("entity " + describe(e) + " at " + fmt(e.getX()) + " " + fmt(e.getY()) + " "
                                + fmt(e.getZ()) + " in " + level.dimension().location());
                    }
                }
                MinecraftServer.print("entities: " + count);
            }
            case "block" -> {
                if (n != 4 && n != 5) return false;
                ServerLevel level = n == 5 ? level(server, w[4]) : server.overworld();
                if (level == null) return true;
                BlockPos pos = blockPos(w, 1);
                BlockEntity be = level.getBlockEntity(pos);
                MinecraftServer.print("block " + at(pos) + " in " + level.dimension().location() + ": " + level.getBlockState(pos)
                        + (be == null ? "" : " with " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())));
            }
            case "setblock" -> {
                if (n != 5 && n != 6) return false;
                ServerLevel level = n == 6 ? level(server, w[5]) : server.overworld();
                if (level == null) return true;
                ResourceLocation id = ResourceLocation.tryParse(w[4]);
                if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                    MinecraftServer.print("unknown block: " + w[4]);
                    return true;
                }
                BlockPos pos = blockPos(w, 1);
                level.setBlock(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState(), Block.UPDATE_ALL);
                MinecraftServer.print("block " + at(pos) + " in " + level.dimension().location() + " set to " + id);
            }
            case "click" -> {
                if (n < 3) return false;
                ServerPlayer p = player(server, w[1]);
                if (p != null) clickMessage(server, p, line.substring(line.indexOf(w[1], w[0].length()) + w[1].length()).trim());
            }
            case "sable" -> {
                if (n != 3) return false;
                Entity e = entity(server, w[1]);
                if (e == null) return true;
                Sable.HELPER.setContaining(e, w[2].equals("none") ? null : new SubLevel(w[2]));
                MinecraftServer.print("entity " + describe(e) + (w[2].equals("none") ? " off sub-levels" : " on sub-level " + w[2]));
            }
            case "shown" -> {
                if (n != 2) return false;
                ServerPlayer p = player(server, w[1]);
                if (p == null) return true;
                if (p.shownMessages.isEmpty()) report(p, "shown", "nothing");
                else shownParts(p, p.shownMessages.get(p.shownMessages.size() - 1));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** One line per part with text of a shown message: its text and its style (colour, formats, click, hover). */
    private static void shownParts(ServerPlayer p, Component part) {
        StringBuilder rest = new StringBuilder();
        for (Component sibling : part.getSiblings()) rest.append(sibling.getString());
        String own = part.getString().substring(0, part.getString().length() - rest.length());
        if (!own.isEmpty()) report(p, "shown", "\"" + own + "\" " + part.getStyle());
        for (Component sibling : part.getSiblings()) shownParts(p, sibling);
    }

    /** A fresh entity of the type (an item entity holds the item) through Level.addFreshEntity (EntityJoinLevelEvent). */
    private static void spawn(ServerLevel level, String typeId, double x, double y, double z, String itemId, int count) {
        ResourceLocation id = ResourceLocation.tryParse(typeId);
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) {
            MinecraftServer.print("cannot spawn: " + typeId);
            return;
        }
        if (entity instanceof ItemEntity item) {
            Item stack = item(itemId == null ? "minecraft:stone" : itemId);
            if (stack == null) return;
            item.setItem(new ItemStack(stack, count));
        }
        entity.moveTo(x, y, z, 0f, 0f);
        if (level.addFreshEntity(entity)) {
            MinecraftServer.print("spawned " + describe(entity) + " at " + fmt(x) + " " + fmt(y) + " " + fmt(z)
                    + " in " + level.dimension().location());
        } else {
            MinecraftServer.print("spawn cancelled: " + id);
        }
    }

    /**
     * Runs the RUN_COMMAND click of the newest chat message the player was shown that has one on a part whose text
     * contains text (as the client sends it: a command, or chat without the slash).
     */
    private static void clickMessage(MinecraftServer server, ServerPlayer p, String text) {
        for (int i = p.shownMessages.size() - 1; i >= 0; i--) {
            ClickEvent click = findClick(p.shownMessages.get(i), text);
            if (click == null) continue;
            report(p, "click", click.getValue());
            if (click.getValue().startsWith("/")) {
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), click.getValue());
            } else {
                chat(server, p, click.getValue());
            }
            return;
        }
        report(p, "click", "no message with a command link containing " + text);
    }

    private static ClickEvent findClick(Component message, String text) {
        ClickEvent click = message.getStyle().getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND && message.getString().contains(text)) {
            return click;
        }
        for (Component sibling : message.getSiblings()) {
            ClickEvent found = findClick(sibling, text);
            if (found != null) return found;
        }
        return null;
    }

    // ---- parsing and printing for these lines ----

    private static void report(ServerPlayer p, String what, String text) {
        MinecraftServer.print("[" + p.getGameProfile().getName() + "] " + what + ": " + text);
    }

    private static BlockPos blockPos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String where(ServerPlayer p) {
        return p.level().dimension().location() + " " + fmt(p.getX()) + " " + fmt(p.getY()) + " " + fmt(p.getZ());
    }

    /** overworld, nether, end or a dimension id; null when it is none of the server's levels. */
    private static ResourceKey<Level> dimension(String name) {
        return switch (name) {
            case "overworld" -> Level.OVERWORLD;
            case "nether" -> Level.NETHER;
            case "end" -> Level.END;
            default -> {
                ResourceLocation id = ResourceLocation.tryParse(name);
                ResourceKey<Level> key = id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
                // Only the three vanilla dimension keys name a level; any other id gives null,
                // even when written out in full.
                yield key != null && (key.equals(Level.OVERWORLD) || key.equals(Level.NETHER) || key.equals(Level.END)) ? key : null;
            }
        };
    }

    private static ServerLevel level(MinecraftServer server, String name) {
        ResourceKey<Level> key = dimension(name);
        if (key == null) MinecraftServer.print("unknown dimension: " + name);
        return key == null ? null : server.getLevel(key);
    }

    private static Item item(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            MinecraftServer.print("unknown item: " + name);
            return null;
        }
        return BuiltInRegistries.ITEM.get(id);
    }

    /** An entity by numeric id, UUID or online player name, in any level. */
    private static Entity entity(MinecraftServer server, String ref) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (ref.equals(String.valueOf(e.getId())) || ref.equalsIgnoreCase(e.getStringUUID())) return e;
            }
        }
        ServerPlayer p = server.getPlayerList().getPlayerByName(ref);
        if (p == null) MinecraftServer.print("unknown entity: " + ref);
        return p;
    }

    private static String id(Item item) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(item));
    }

    private static String id(BlockState state) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** "3 minecraft:diamond", with the shown name after it when it is not the plain item name; "empty". */
    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "empty";
        String name = stack.getHoverName().getString();
        boolean plain = !stack.has(DataComponents.CUSTOM_NAME) && name.equals(stack.getItem().getDescriptionId());
        return stack.getCount() + " " + id(stack.getItem()) + (plain ? "" : " " + name);
    }

    /** "12 minecraft:zombie", a player's name or an item entity's stack after it. */
    private static String describe(Entity e) {
        String text = e.getId() + " " + EntityType.getKey(e.getType());
        if (e instanceof ServerPlayer p) return text + " " + p.getGameProfile().getName();
        if (e instanceof ItemEntity item) return text + " " + describe(item.getItem());
        return text;
    }

    private static String menuName(AbstractContainerMenu menu) {
        try {
            ResourceLocation key = BuiltInRegistries.MENU.getKey(menu.getType());
            if (key != null) return key.toString();
        } catch (UnsupportedOperationException e) {
            // menus without a type (the player's own inventory)
        }
        return menu.getClass().getSimpleName();
    }
}
