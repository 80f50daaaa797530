// Stand-in for the game's formatted line of text: coloured pieces in order.
package net.minecraft.util;

import java.util.List;

public final class FormattedCharSequence {
    /** Each piece: its text and its colour (null = the caller's colour). */
    public record Piece(String text, Integer color) {}

    private final List<Piece> pieces;

    public FormattedCharSequence(List<Piece> pieces) { this.pieces = List.copyOf(pieces); }

    public List<Piece> pieces() { return pieces; }

    public String text() {
        StringBuilder sb = new StringBuilder();
        for (Piece p : pieces) sb.append(p.text());
        return sb.toString();
    }
}
