// Stand-in for NeoForge's IGeometryLoader (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.client.model.geometry;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public interface IGeometryLoader<T> {
    T read(JsonObject model, JsonDeserializationContext context) throws JsonParseException;
}
