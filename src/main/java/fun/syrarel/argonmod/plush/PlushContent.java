/*
 * Declares the plush feature's blocks, items, block entity type, data component and creative tab
 * through deferred registers. register must be called with the mod event bus so that the entries
 * are created when the registries fire. Suppliers refer to other holders, so an item's supplier
 * calls block.get() and the tab lists both items and blocks; this works because the suppliers run
 * only at registration. Whether Curios is loaded is checked inside the item suppliers, which picks
 * the item classes.
 */
package fun.syrarel.argonmod.plush;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PlushContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("argonmod");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("argonmod");
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "argonmod");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "argonmod");
    private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents("argonmod");
    /**
     * Each of the four names registers a block and an item under the same id, name + "_plush".
     * Only the block holders are kept, in list order, and their items stack to 16.
     */
    public static final List<DeferredBlock<PlushBlock>> PLUSHES = List.of("bostking102", "amirlan", "kulturch", "puupsssss").stream()
            .map(name -> {
                DeferredBlock<PlushBlock> block = BLOCKS.register(name + "_plush", () -> new PlushBlock(BlockBehaviour.Properties.of()
                        .strength(0.5F).sound(SoundType.WOOL).noOcclusion()));
                // With Curios loaded, the item is a PlushCurioItem instead of a plain BlockItem.
                ITEMS.register(name + "_plush", () -> ModList.get().isLoaded("curios")
                        ? new PlushCurioItem(block.get(), new Item.Properties().stacksTo(16))
                        : new BlockItem(block.get(), new Item.Properties().stacksTo(16)));
                return block;
            })
            .toList();
    /**
     * Persistent means the owner is saved with the stack, and network-synchronized means clients
     * receive it for names and tooltips.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ChibikOwner>> CHIBIK_OWNER = COMPONENTS.registerComponentType("chibik_owner",
            builder -> builder.persistent(ChibikOwner.CODEC).networkSynchronized(ChibikOwner.STREAM_CODEC));

    public static final DeferredBlock<ChibikBlock> CHIBIK_BLOCK = BLOCKS.register("chibik", () ->
            new ChibikBlock(BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.WOOL).noOcclusion()));

    /**
     * The field is typed as BlockItem because either ChibikCurioItem or ChibikItem may be created.
     */
    public static final DeferredItem<BlockItem> CHIBIK_ITEM = ITEMS.register("chibik", () ->
            ModList.get().isLoaded("curios")
                    ? new ChibikCurioItem(CHIBIK_BLOCK.get(), new Item.Properties().stacksTo(16))
                    : new ChibikItem(CHIBIK_BLOCK.get(), new Item.Properties().stacksTo(16)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChibikBlockEntity>> CHIBIK_BE =
            BLOCK_ENTITIES.register("chibik", () -> BlockEntityType.Builder.of(ChibikBlockEntity::new, CHIBIK_BLOCK.get()).build(null));

    static {
        // The tab's icon is the first plush, and it lists the chibik item first, followed by the
        // plushes in list order.
        TABS.register("plushes", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.argonmod.plushes"))
                .icon(() -> new ItemStack(PLUSHES.getFirst().get()))
                .displayItems((parameters, output) -> {
                    output.accept(CHIBIK_ITEM.get());
                    PLUSHES.forEach(block -> output.accept(block.get()));
                })
                .build());
    }

    private PlushContent() {}

    /**
     * Each deferred register attaches to the bus here, and entries declared after this call would
     * not be registered.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
        BLOCK_ENTITIES.register(bus);
        COMPONENTS.register(bus);
    }
}
