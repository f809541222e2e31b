// Stand-in for the game's model-file reading (host stand-in, stubs/): hands a model JSON to the geometry loader it names.
package standin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public final class ModelReader {
    private record Geometry(Object value) {}

    private ModelReader() {}

    // The loader gets a deserialization context that reads "elements" entries as the game does.
    public static Object read(JsonObject model, ModelEvent.RegisterGeometryLoaders loaders) {
        IGeometryLoader<?> loader = loaders.loader(ResourceLocation.parse(model.get("loader").getAsString()));
        if (loader == null) throw new IllegalArgumentException("No geometry loader " + model.get("loader"));
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(BlockElement.class, new BlockElement.Deserializer())
                .registerTypeAdapter(Geometry.class, (JsonDeserializer<Geometry>) (json, type, context) ->
                        new Geometry(loader.read(json.getAsJsonObject(), context)))
                .create();
        return gson.fromJson(model, Geometry.class).value();
    }
}
