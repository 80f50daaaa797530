/*
 * Checks QualityConfig.applyDetail presets and the value methods copy, equals and hashCode. The
 * helper at applies one detail level to a fresh config; the preset test clamps out-of-range levels
 * and walks levels 0 to MAX_DETAIL checking that no knob drops; the last test changes each public
 * instance field in turn by reflection, so any such field must be handled by both equals and copy.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

/** Jobs 13, 14: the detail presets and the setup comparison the ladder and live steps rely on. */
class QualityConfigTest {

    private static QualityConfig at(int level, boolean fabulous) {
        QualityConfig c = new QualityConfig();
        QualityConfig.applyDetail(c, level, fabulous);
        return c;
    }

    @Test
    void presetsClampAndNeverGetCheaperUpwards() {
        // Level -3 clamps to 0 and 9 to 5; fabulous allowed on level 0 still gives graphics 0.
        QualityConfig min = at(-3, true), max = at(9, false);
        assertEquals(0, min.detail);
        assertEquals(0, min.graphics);
        assertFalse(min.entityShadows);
        assertEquals(0.5, min.entityDistance);
        assertEquals(5, max.detail);
        assertEquals(5, max.biomeBlend);
        for (int i = 1; i <= QualityConfig.MAX_DETAIL; i++) {
            QualityConfig a = at(i - 1, true), b = at(i, true);
            assertTrue(a.graphics <= b.graphics && a.clouds <= b.clouds && a.biomeBlend <= b.biomeBlend
                    && a.particles <= b.particles && a.entityDistance <= b.entityDistance, "level " + i);
        }
    }

    @Test
    void fabulousOnlyOnTheTopLevelWhenAllowed() {
        // Graphics 2 needs both level 5 and fabulous allowed; level 4 stays at 1 even when
        // allowed.
        assertEquals(1, at(5, false).graphics);
        assertEquals(2, at(5, true).graphics);
        assertEquals(1, at(4, true).graphics);
    }

    @Test
    void copyAndEqualsCoverEveryKnob() throws Exception {
        QualityConfig base = at(2, false);
        // Non-default values on the remaining levers, so copy and equals are tested on set values,
        // not defaults.
        base.shaderProfile = 1; base.shadowLevel = 1; base.effectsLevel = 1;
        base.dhDistance = 128; base.dhQuality = 1;
        assertEquals(base, base.copy());
        assertEquals(base.hashCode(), base.copy().hashCode());
        for (Field f : QualityConfig.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            QualityConfig c = base.copy();
            // Booleans flip, doubles gain 0.25 and every other field is read and written as an int
            // plus 1.
            if (f.getType() == boolean.class) f.setBoolean(c, !f.getBoolean(c));
            else if (f.getType() == double.class) f.setDouble(c, f.getDouble(c) + 0.25);
            else f.setInt(c, f.getInt(c) + 1);
            assertNotEquals(base, c, f.getName() + " is ignored by equals");
            assertEquals(c, c.copy(), f.getName() + " is lost by copy");
        }
    }
}
