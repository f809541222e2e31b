// Stand-in for NeoForge's ElementsModel (host stand-in, stubs/): only what ArgonMod calls.
package net.neoforged.neoforge.client.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BlockElement;

public class ElementsModel {
    private final List<BlockElement> elements;

    public ElementsModel(List<BlockElement> elements) {
        this.elements = elements;
    }

    // Host-only: the elements a loader produced (the stand-in does not bake them).
    public List<BlockElement> elements() {
        return elements;
    }
}
