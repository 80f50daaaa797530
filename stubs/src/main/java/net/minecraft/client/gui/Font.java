// Stand-in for the game's font: a fixed 6 px per character, 9 px lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every character counts as 6 px here, while the game's font uses each glyph's own advance, so
     * widths and wrap points differ from the game's.
     */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_WIDTH; }

    public int width(Component c) { return width(c.getString()); }

    public int width(FormattedCharSequence s) { return width(s.text()); }

    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        return s.codePointCount(0, s.length()) <= n ? s : s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Word wrap into lines no wider than maxWidth, keeping each piece's colour. */
    public List<FormattedCharSequence> split(Component c, int maxWidth) {
        StringBuilder text = new StringBuilder();
        List<Integer> colors = new ArrayList<>();
        c.visit((s, st) -> {
            text.append(s);
            for (int i = 0; i < s.length(); i++) colors.add(st.getColor());
        }, Style.EMPTY);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0, n = text.length();
        while (start < n) {
            int end = Math.min(n, start + perLine);
            int nl = text.indexOf("\n", start);
            if (nl >= 0 && nl < end) end = nl;
            else if (end < n) {
                int sp = text.lastIndexOf(" ", end);
                if (sp > start) end = sp;
            }
            lines.add(line(text, colors, start, end));
            start = end;
            while (start < n && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) start++;
        }
        if (lines.isEmpty()) lines.add(new FormattedCharSequence(List.of()));
        return lines;
    }

    private static FormattedCharSequence line(CharSequence text, List<Integer> colors, int from, int to) {
        List<FormattedCharSequence.Piece> pieces = new ArrayList<>();
        int i = from;
        while (i < to) {
            int j = i;
            Integer col = colors.get(i);
            while (j < to && java.util.Objects.equals(colors.get(j), col)) j++;
            pieces.add(new FormattedCharSequence.Piece(text.subSequence(i, j).toString(), col));
            i = j;
        }
        return new FormattedCharSequence(pieces);
    }
}
