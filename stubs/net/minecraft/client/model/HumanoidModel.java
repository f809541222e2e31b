// Stand-in for Minecraft's HumanoidModel (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends EntityModel<T> {
    public final ModelPart body;

    public HumanoidModel(ModelPart root) {
        this.body = root.getChild("body");
    }
}
