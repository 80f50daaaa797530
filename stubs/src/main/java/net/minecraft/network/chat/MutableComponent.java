// Stand-in for the game's mutable component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    /**
     * Only the colour is kept, while the game's version also applies bold, italic and other
     * formats.
     */
    public MutableComponent withStyle(ChatFormatting f) {
        style = style.withColor(f);
        return this;
    }

    public MutableComponent withStyle(Style s) {
        style = s.applyTo(style);
        return this;
    }

    private String ownText() { return key != null ? I18n.get(key, args) : text; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public void visit(BiConsumer<String, Style> out, Style parent) {
        Style s = style.applyTo(parent);
        out.accept(ownText(), s);
        for (Component c : siblings) c.visit(out, s);
    }
}
