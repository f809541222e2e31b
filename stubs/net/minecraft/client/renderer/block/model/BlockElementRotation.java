// Stand-in for Minecraft's BlockElementRotation (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

// origin in blocks (the JSON's pixels / 16), angle in degrees.
public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
