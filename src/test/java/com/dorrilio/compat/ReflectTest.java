/*
 * Checks the Reflect helper against a private nested class. It covers class lookup by name, static
 * and instance calls, exceptions passed through unchanged, and method lookup by argument count. It
 * also covers the split between call, which throws on a missing class, a missing method or a null
 * target, and tryCall, which returns null instead.
 */
package com.dorrilio.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 19, 20, 21: how the mod reaches Oculus/Iris, Distant Horizons and Embeddium without linking them. */
class ReflectTest {

    /**
     * Private, so every call must get past Java's access checks; the three methods give a return
     * value, an argument and a thrown exception.
     */
    private static final class Hidden {
        public static String version() { return "1.0"; }
        public int twice(int x) { return 2 * x; }
        public void boom() { throw new IllegalStateException("boom"); }
    }

    /**
     * getName gives the binary name with a $ before the nested class, the form Class.forName
     * expects.
     */
    private static final String HIDDEN = Hidden.class.getName();

    @Test
    void callsReachNonPublicClassesAndPassOnTheirErrors() throws Exception {
        assertTrue(Reflect.classExists(HIDDEN));
        assertFalse(Reflect.classExists("net.optifine.Config"));
        assertEquals("1.0", Reflect.callStatic(HIDDEN, "version"));
        assertEquals(42, Reflect.call(new Hidden(), "twice", 21));
        assertEquals("boom", assertThrows(IllegalStateException.class,
                () -> Reflect.call(new Hidden(), "boom")).getMessage());
        // twice takes one argument, so a lookup for two arguments finds nothing.
        assertNull(Reflect.find(Hidden.class, "twice", 2), "matched by argument count");
    }

    @Test
    void missingTargetsThrowButTryCallGivesNull() {
        assertThrows(ClassNotFoundException.class, () -> Reflect.callStatic("no.such.Mod", "get"));
        assertThrows(NoSuchMethodException.class, () -> Reflect.callStatic(HIDDEN, "missing"));
        assertThrows(NoSuchMethodException.class, () -> Reflect.call(new Hidden(), "twice"));
        // call throws on a null target, while tryCall returns null for the same input.
        assertThrows(NullPointerException.class, () -> Reflect.call(null, "twice", 1));
        assertNull(Reflect.tryCall(null, "twice", 1));
        assertNull(Reflect.tryCall(new Hidden(), "boom"));
        assertNull(Reflect.tryCall(new Hidden(), "missing"));
        assertEquals(8, Reflect.tryCall(new Hidden(), "twice", 4));
    }
}
