/*
 * Hooks the chibik block entity renderer into the client mod bus.
 */
package fun.syrarel.argonmod.plush;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "argonmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChibikClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference acts as the provider, and the game calls it with a context
        // whenever block entity renderers are built.
        event.registerBlockEntityRenderer(PlushContent.CHIBIK_BE.get(), ChibikBlockEntityRenderer::new);
    }
}
