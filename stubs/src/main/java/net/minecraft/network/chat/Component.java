// Stand-in for the game's chat component: literal or translated text with a style and siblings.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface Component {

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    String getString();

    Style getStyle();

    /** Walks the text pieces in order, each with its effective style. */
    void visit(BiConsumer<String, Style> out, Style parent);
}
