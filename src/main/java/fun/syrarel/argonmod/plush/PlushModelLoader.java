/*
 * A geometry loader registered as "argonmod:plush" that reads a model's "plush_elements" array
 * into block elements. Each element is raised by the optional "floor_offset" in pixels, and its
 * rotation angle may be anything from −180 to 180. Each element is parsed with its angle zeroed
 * and then rebuilt with the real angle and the shifted rotation origin.
 */
package fun.syrarel.argonmod.plush;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.ElementsModel;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

@EventBusSubscriber(modid = "argonmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PlushModelLoader implements IGeometryLoader<ElementsModel> {
    @SubscribeEvent
    public static void register(ModelEvent.RegisterGeometryLoaders event) {
        event.register(ResourceLocation.fromNamespaceAndPath("argonmod", "plush"), new PlushModelLoader());
    }

    @Override
    public ElementsModel read(JsonObject model, JsonDeserializationContext context) throws JsonParseException {
        ArrayList<BlockElement> elements = new ArrayList<>();
        float offset = model.has("floor_offset") ? model.get("floor_offset").getAsFloat() : 0F;
        for (JsonElement value : model.getAsJsonArray("plush_elements")) {
            // The deep copy keeps the zeroing of the angle below from changing the model JSON that
            // was passed in.
            JsonObject safe = value.getAsJsonObject().deepCopy();
            JsonObject rotation = safe.has("rotation") ? safe.getAsJsonObject("rotation") : null;
            float angle = rotation == null ? 0F : rotation.get("angle").getAsFloat();
            // A NaN, infinite or beyond-±180 angle throws, which fails loading of this model.
            if (!Float.isFinite(angle) || Math.abs(angle) > 180F) {
                throw new JsonParseException("Invalid plush rotation");
            }
            // The element is parsed with a zero angle and the real angle is applied afterwards
            if (rotation != null) rotation.addProperty("angle", 0);
            // The standard element parser accepts only a few fixed angles, which is why it sees
            // zero here.
            BlockElement parsed = context.deserialize(safe, BlockElement.class);
            // The offset is in pixel units on y; a floor_offset of 2 moves an element spanning
            // 0..8 to 2..10.
            parsed.from.add(0F, offset, 0F);
            parsed.to.add(0F, offset, 0F);
            BlockElementRotation r = parsed.rotation;
            BlockElementRotation actual = r == null ? null : new BlockElementRotation(
                    r.origin().add(0F, offset / 16F, 0F), r.axis(), angle, r.rescale());
            elements.add(new BlockElement(parsed.from, parsed.to, parsed.faces, actual, parsed.shade));
        }
        return new ElementsModel(elements);
    }
}
