/*
 * Registers ChibikPetRenderer as the client renderer for the pet entity type on the mod event bus.
 */
package fun.syrarel.argonmod.pet;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "argonmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PetClient {

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // CHIBIK_PET is resolved here, so the entity type must already be registered when
        // renderers are set up.
        event.registerEntityRenderer(PetContent.CHIBIK_PET.get(), ChibikPetRenderer::new);
    }
}
