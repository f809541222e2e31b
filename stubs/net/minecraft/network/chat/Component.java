// Stand-in for Minecraft's Component (host stand-in, stubs/): chat text; getString() is its plain text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** Plain text of this component and its siblings; a translatable shows its key followed by its arguments. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}
