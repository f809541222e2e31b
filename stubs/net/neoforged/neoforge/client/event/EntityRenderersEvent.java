// Stand-in for NeoForge's EntityRenderersEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class EntityRenderersEvent extends net.neoforged.bus.api.Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        /**
         * Each event object keeps its own maps here, unlike NeoForge, where these register calls
         * add to the game's shared renderer registries.
         */
        private final Map<EntityType<?>, EntityRendererProvider<?>> entities = new HashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities = new HashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entities.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            blockEntities.put(type, provider);
        }

        // Host-only: what was registered for a type, or null.
        @SuppressWarnings("unchecked")
        public <T extends Entity> EntityRendererProvider<T> entityRenderer(EntityType<T> type) {
            return (EntityRendererProvider<T>) entities.get(type);
        }

        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityRendererProvider<T> blockEntityRenderer(BlockEntityType<T> type) {
            return (BlockEntityRendererProvider<T>) blockEntities.get(type);
        }
    }
}
