/*
 * During client setup, queues the plush shoulder renderer registration, but only when the Curios
 * mod is present.
 */
package fun.syrarel.argonmod.plush;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "argonmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PlushCuriosClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel mod setup rather
        // than on the setup worker thread.
        if (ModList.get().isLoaded("curios")) event.enqueueWork(PlushShoulderRenderer::register);
    }
}
