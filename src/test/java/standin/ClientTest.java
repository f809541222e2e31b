/*
 * Runs the client checks in a second JVM whose working folder is a fresh temporary directory, and
 * passes only if that JVM prints its success line within a minute. In that JVM, main starts
 * ClientMain and then checks, in order, the plush model loader, the lang keys and creative tab,
 * the chibik item and its block entity, and the block entity, pet and shoulder renderers. Later
 * checks reuse objects built by earlier ones: the stack, the block entity and the baked quad. Any
 * failed assertion escapes main, so the success line is never printed and the outer test reports
 * the child's whole output.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import fun.syrarel.argonmod.pet.ChibikPet;
import fun.syrarel.argonmod.pet.PetContent;
import fun.syrarel.argonmod.plush.ChibikBlockEntity;
import fun.syrarel.argonmod.plush.ChibikOwner;
import fun.syrarel.argonmod.plush.Chibiks;
import fun.syrarel.argonmod.plush.PlushContent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.ElementsModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.client.ClientMain;
import standin.client.ModelReader;
import standin.client.RecordingBuffers;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** C4 (and the C1 item/block-entity paths): a client run of the stand-in in a child JVM (the mod writes config/ in its folder). */
class ClientTest {
    /**
     * Sixty-four characters from [a-z0-9], so ChibikSkins.get keeps the key unchanged and the
     * expected texture path is just the key plus ".png".
     */
    static final String KEY = "ab".repeat(32);

    /**
     * Deleted after the test, so each run gives the child an empty working folder.
     */
    @TempDir Path dir;

    @Test
    void clientRun() throws Exception {
        // Uses the same java binary and class path as this JVM, with ClientTest as the main class.
        // Errors are merged into the output, so a stack trace from main reaches the failure
        // message.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ClientTest.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from stalling on a full
        // pipe. The read ends when the child closes its output, which normally happens at exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("client checks passed"), out);
    }

    /**
     * Entry point of the child JVM. An assertion that fails here ends the JVM with a stack trace
     * and without the success line.
     */
    public static void main(String[] args) throws Exception {
        ClientMain c = ClientMain.start();
        // ClientMain must have recorded exactly four subscribers; the list itself becomes the
        // failure message.
        assertEquals(4, c.subscribers.size(), c.subscribers.toString());

        // Resources: the shipped plush model through the argonmod:plush loader; floor_offset and free angles.
        JsonObject shipped = json("/assets/argonmod/models/block/bostking102_plush.json");
        assertEquals(2, ((ElementsModel) ModelReader.read(shipped, c.loaders)).elements().size());
        // An inline model with floor_offset 2 and one element from y 0 to 4, turned 30 degrees
        // about y around the block centre.
        BlockElement e = ((ElementsModel) ModelReader.read(JsonParser.parseString("{\"loader\":\"argonmod:plush\",\"floor_offset\":2,"
                + "\"plush_elements\":[{\"from\":[0,0,0],\"to\":[4,4,4],\"rotation\":{\"origin\":[8,8,8],\"axis\":\"y\",\"angle\":30},"
                + "\"faces\":{\"up\":{\"texture\":\"#p\"}}}]}").getAsJsonObject(), c.loaders)).elements().getFirst();
        // floor_offset is added to both ends in pixels: from.y becomes 0 + 2 = 2, and to.y becomes
        // 4 + 2 = 6.
        assertEquals(2F, e.from.y);
        assertEquals(6F, e.to.y);
        // 30 is not one of the 22.5 degree steps that vanilla block models allow, yet it comes
        // through unchanged.
        assertEquals(30F, e.rotation.angle());
        // The origin moves up with the floor as well and is stored in block units: (8 + 2) / 16 =
        // 0.625.
        assertEquals(0.625F, e.rotation.origin().y);

        // Lang keys the code names exist in both lang files; the tab lists the chibik first.
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("argonmod", "plushes"));
        assertEquals(PlushContent.CHIBIK_ITEM.get(), tab.getDisplayItems().getFirst().getItem());
        // Asks for 40 chibiks; the count check further down shows the stack holds 16.
        ItemStack stack = Chibiks.stack(KEY, "Steve", 40);
        List<Component> tooltip = new ArrayList<>();
        // Translated text reads back as its raw key here. That is why the expected last line is
        // the lang key followed by the skin key.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertEquals("tooltip.argonmod.chibik.skin " + KEY, tooltip.getLast().getString());
        // Each entry yields a lang key. The tab title and the hover name of a chibik with no owner
        // read back as keys, just like the tooltip does.
        List<String> keys = new ArrayList<>(List.of(tab.getDisplayName().getString(), "tooltip.argonmod.chibik.skin",
                PetContent.CHIBIK_PET.get().getDescriptionId(), new ItemStack(PlushContent.CHIBIK_ITEM.get()).getHoverName().getString()));
        PlushContent.PLUSHES.forEach(b -> keys.add(b.get().getDescriptionId()));
        // Both languages must contain every key; a failure names the file and the missing key.
        for (String lang : List.of("en_us", "ru_ru")) {
            JsonObject l = json("/assets/argonmod/lang/" + lang + ".json");
            for (String k : keys) assertTrue(l.has(k), lang + " lacks " + k);
        }

        // Item: owner name as its name, 1..16 per stack; block entity takes the owner on placing and gives it back on breaking.
        assertEquals("Steve", stack.getHoverName().getString());
        assertEquals(16, stack.getCount());
        // With no player, the context reports north as the horizontal direction, so
        // getStateForPlacement uses its opposite and the state faces SOUTH.
        BlockState state = PlushContent.CHIBIK_BLOCK.get().getStateForPlacement(new BlockPlaceContext(null, null, stack, new BlockPos(0, 64, 0)));
        ChibikBlockEntity be = new ChibikBlockEntity(new BlockPos(0, 64, 0), state);
        // Applying the stack runs applyImplicitComponents, which takes the owner from the
        // chibik_owner component. Collecting then hands the owner back, because it is not the
        // empty one.
        be.applyComponentsFromItemStack(stack);
        assertEquals(new ChibikOwner(KEY, "Steve"), be.collectComponents().get(PlushContent.CHIBIK_OWNER.get()));

        // The first plush's baked model: one north face whose sprite spans u 0.25..0.5, v 0.5..0.75 of the atlas.
        TextureAtlasSprite sprite = new TextureAtlasSprite(0.25F, 0.5F, 0.5F, 0.75F);
        // Each row holds x, y, z, u and v of one corner. The uv values lie inside the sprite's
        // area of the atlas.
        float[][] v = {{1, 1, 0, 0.25F, 0.5F}, {1, 0, 0, 0.25F, 0.75F}, {0, 0, 0, 0.5F, 0.75F}, {0, 1, 0, 0.5F, 0.5F}};
        // Eight ints per vertex, laid out as in the block vertex format: position in ints 0 to 2,
        // colour in 3, uv in 4 and 5, light in 6 and normal in 7. Colour, light and normal are
        // left at 0.
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) data[i * 8 + j] = Float.floatToIntBits(v[i][j]);
            data[i * 8 + 4] = Float.floatToIntBits(v[i][3]);
            data[i * 8 + 5] = Float.floatToIntBits(v[i][4]);
        }
        BakedQuad quad = new BakedQuad(data, Direction.NORTH, sprite);
        // The lambda returns the single quad only for the unculled side (null) and nothing for any
        // named side.
        Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().put(PlushContent.PLUSHES.getFirst().get().defaultBlockState(),
                (s, side, r) -> side == null ? List.of(quad) : List.of());

        // Block entity renderer: facing SOUTH (placed with no player looking north) turns the mesh 180 degrees.
        RecordingBuffers buf = new RecordingBuffers();
        // Partial tick 0 and a fresh pose stack, so the only transform applied is the renderer's
        // own.
        c.renderers.blockEntityRenderer(PlushContent.CHIBIK_BE.get()).create(new BlockEntityRendererProvider.Context())
                .render(be, 0F, new PoseStack(), buf, 0xF000F0, 0);
        assertEquals("argonmod:textures/chibik/" + KEY + ".png", buf.buffers().keySet().iterator().next().texture().toString());
        // Trace: the quad's corner (1,1,0), turned 180 degrees about the block's centre, lands on
        // (0,1,1). Its atlas uv (0.25,0.5), taken relative to the sprite's area of 0.25..0.5 by
        // 0.5..0.75, becomes (0,0). The normal points to +z.
        assertVertex(buf.vertices().getFirst(), 0, 1, 1, 0, 0, 1);
        // In the same way, the corner (0,0,0) with atlas uv (0.5,0.75) becomes (1,0,1) with uv
        // (1,1).
        assertVertex(buf.vertices().get(2), 1, 0, 1, 1, 1, 1);

        // Pet renderer: yaw 90 turns the mesh by 90 degrees, scaled 0.6 and centred on the pet; a blank skin gives the default.
        ChibikPet pet = PetContent.CHIBIK_PET.get().create(null);
        buf = new RecordingBuffers();
        // A yaw of 90 makes the renderer turn by 180 - 90 = 90 degrees.
        c.renderers.entityRenderer(PetContent.CHIBIK_PET.get()).create(new EntityRendererProvider.Context())
                .render(pet, 90F, 0F, new PoseStack(), buf, 0xF000F0);
        assertEquals("argonmod:textures/chibik/default.png", buf.buffers().keySet().iterator().next().texture().toString());
        assertNotNull(ClientTest.class.getResource("/assets/argonmod/textures/chibik/default.png"));
        // Trace: the corner (1,1,0) moved back half a block is (0.5,1,-0.5). Scaled by 0.6 it is
        // (0.3,0.6,-0.3), and turned 90 degrees about y it is (-0.3,0.6,-0.3). An nz of 0 skips
        // the normal check.
        assertVertex(buf.vertices().getFirst(), -0.3F, 0.6F, -0.3F, 0, 0, 0);

        // Shoulder renderer: even slots on the body's left (+x), odd on its right (-x); a plain plush draws its block model; hidden slots draw nothing.
        HumanoidModel<?> model = new HumanoidModel<>(new ModelPart(Map.of("body", new ModelPart(Map.of()))));
        // Slot 0 is even, so the mesh sits on the +x side, and the mean x of its vertices is 0.35.
        assertEquals(0.35, meanX(shoulder(PlushContent.CHIBIK_ITEM.get(), stack, 0, true, model)), 1e-4);
        // Slot 3 is odd, which gives the mirror image at -0.35.
        assertEquals(-0.35, meanX(shoulder(PlushContent.CHIBIK_ITEM.get(), stack, 3, true, model)), 1e-4);
        Item plush = PlushContent.PLUSHES.getFirst().get().asItem();
        // A plain plush item draws into the buffer named "cutout".
        assertEquals("cutout", shoulder(plush, new ItemStack(plush), 2, true, model).buffers().keySet().iterator().next().name());
        // With visible set to false, the renderer records no vertices at all.
        assertTrue(shoulder(plush, new ItemStack(plush), 0, false, model).vertices().isEmpty());
        System.out.println("client checks passed");
    }

    /**
     * ICurioRenderer.render is generic over entity and model types; a raw renderer and a raw
     * parent avoid spelling those types out.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static RecordingBuffers shoulder(Item item, ItemStack stack, int slot, boolean visible, HumanoidModel<?> model) {
        // Throws if no curio renderer is registered for the item.
        ICurioRenderer r = CuriosRendererRegistry.getRenderer(item).orElseThrow();
        RecordingBuffers buf = new RecordingBuffers();
        RenderLayerParent parent = () -> model;
        // The slot context gives the slot id "plush_shoulder", no entity, the given index,
        // non-cosmetic and the given visibility. The six trailing zeros set the remaining
        // animation arguments to zero.
        r.render(stack, new SlotContext("plush_shoulder", null, slot, false, visible), new PoseStack(), parent, buf, 0xF000F0, 0, 0, 0, 0, 0, 0);
        return buf;
    }

    /**
     * Mean x over every recorded vertex; orElseThrow fails when nothing was drawn.
     */
    static double meanX(RecordingBuffers buf) {
        return buf.vertices().stream().mapToDouble(x -> x.x).average().orElseThrow();
    }

    /**
     * Position and uv must each match within 1e-4. The vertex's text becomes the failure message.
     */
    static void assertVertex(RecordingBuffers.Vertex x, float px, float py, float pz, float u, float v, float nz) {
        String s = x.toString();
        assertTrue(Math.abs(x.x - px) < 1e-4 && Math.abs(x.y - py) < 1e-4 && Math.abs(x.z - pz) < 1e-4, s);
        assertTrue(Math.abs(x.u - u) < 1e-4 && Math.abs(x.v - v) < 1e-4, s);
        if (nz != 0) assertTrue(Math.abs(x.nz - nz) < 1e-4, s);
    }

    /**
     * Reads a classpath resource as UTF-8 JSON. For a missing resource, getResourceAsStream gives
     * null and the read then throws.
     */
    static JsonObject json(String resource) throws Exception {
        try (InputStream in = ClientTest.class.getResourceAsStream(resource)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
