// Stand-in for Minecraft's DataComponents (host stand-in, stubs/): the vanilla component types ArgonMod reads.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", componentCodec());
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec).build();
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
    }

    /** Text as a map: text or translate (+with), the style flags and colour, extra for siblings. */
    private static Codec<Component> componentCodec() {
        return Codec.of(DataComponents::encodeText, DataComponents::decodeText);
    }

    private static Object encodeText(Component c) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Vanilla's text codec keeps translate keys with their arguments, fonts, and click and
        // hover events. This stores each component only as its getString text plus colour and the
        // five style flags.
        String own = c.copy().getString();
        // The component's own text is its string without the siblings' text.
        StringBuilder rest = new StringBuilder();
        for (Component s : c.getSiblings()) rest.append(s.getString());
        m.put("text", own.substring(0, own.length() - rest.length()));
        Style st = c.getStyle();
        if (st.getColor() != null) m.put("color", st.getColor().getValue());
        if (st.isBold()) m.put("bold", true);
        if (st.isItalic()) m.put("italic", true);
        if (st.isUnderlined()) m.put("underlined", true);
        if (st.isStrikethrough()) m.put("strikethrough", true);
        if (st.isObfuscated()) m.put("obfuscated", true);
        if (!c.getSiblings().isEmpty()) {
            List<Object> extra = new ArrayList<>();
            for (Component s : c.getSiblings()) extra.add(encodeText(s));
            m.put("extra", extra);
        }
        return m;
    }

    private static Component decodeText(Object form) {
        if (form instanceof String s) return Component.literal(s);
        if (!(form instanceof Map<?, ?> m)) throw new IllegalArgumentException("Not a text: " + form);
        MutableComponent c = Component.literal(String.valueOf(m.get("text") == null ? "" : m.get("text")));
        Style st = Style.EMPTY;
        // Vanilla colours are saved as strings such as "red" or "#RRGGBB". Here only a number is
        // read, and any other colour value is dropped.
        if (m.get("color") instanceof Number n) st = st.withColor(TextColor.fromRgb(n.intValue()));
        if (flag(m.get("bold"))) st = st.withBold(true);
        if (flag(m.get("italic"))) st = st.withItalic(true);
        if (flag(m.get("underlined"))) st = st.withUnderlined(true);
        if (flag(m.get("strikethrough"))) st = st.withStrikethrough(true);
        if (flag(m.get("obfuscated"))) st = st.withObfuscated(true);
        c.setStyle(st);
        if (m.get("extra") instanceof List<?> extra) for (Object e : extra) c.append(decodeText(e));
        return c;
    }

    private static boolean flag(Object o) {
        return Boolean.TRUE.equals(o) || o instanceof Number n && n.intValue() != 0;
    }
}
