/*
 * Checks the SDK against the GT9XX chip, covering both its reported chip info string and its
 * regular gesture codes. It also runs a custom gesture round trip of store, list, read back and
 * remove.
 */
package com.ralmetro.gesture;

import static com.ralmetro.gesture.GestureTest.pattern;
import static com.ralmetro.gesture.GestureTest.points;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Runs in its own surefire execution with RALMETRO_CHIP=GT9XX, the stand-in's GT9XX chip.
class Gt9xxTest {

    @Test
    void chipInfoAndRegularGestures() {
        assertEquals("pid=9159,vid=1000,drivers=26,sensors=14,resolution_x=720,resolution_y=1280,distance=26.923077",
                Gesture.getChipInfo().toString());
        // Letters count as their char codes, mixed with the named direction, double-click and key
        // constants, in the exact order expected.
        assertArrayEquals(new int[] { 'c', 'e', 'm', 'o', 'w', Gesture.GESTURE_RIGHT, Gesture.GESTURE_UP,
                Gesture.GESTURE_LEFT, Gesture.GESTURE_DOWN, Gesture.GESTURE_DBL_CLK, 'v', '>', '^', 's', 'z',
                Gesture.GESTURE_KEY0, Gesture.GESTURE_KEY1, Gesture.GESTURE_KEY2, Gesture.GESTURE_KEY3 },
                Gesture.getRegularGestureList());
    }

    @Test
    void commandHandshake() {
        GesPattern p = pattern(0, 0, 128, 255, 255, 0);
        assertTrue(Gesture.addCustomGesture(9, p));
        assertArrayEquals(new int[] { 9 }, Gesture.getCustomGestureList());
        assertArrayEquals(points(p), points(Gesture.getCustomGesture(9)));
        assertTrue(Gesture.removeCustomGesture(9));
        // Removing the same id a second time must report false, because it is already gone.
        assertFalse(Gesture.removeCustomGesture(9));
        assertEquals(0, Gesture.getCustomGestureList().length);
    }
}
