package com.ralmetro.gesture;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Runs on the GT1X stand-in chip (stubs/RalmetroGesture.c); Gt9xxTest runs the GT9XX one.
class GestureTest {

    /**
     * RALMETRO_WAKEUP must be set: Path.of(null) throws, and then every test in the class errors.
     */
    static final Path WAKEUP = Path.of(System.getenv("RALMETRO_WAKEUP"));

    // one stroke of {x, y, x, y, ...}
    static GesPattern pattern(int... xy) {
        GesPattern p = new GesPattern();
        p.addStroke();
        // An odd count throws ArrayIndexOutOfBoundsException when it reads the last y.
        for (int i = 0; i < xy.length; i += 2) {
            p.getStroke(0).addPoint(new GesPoint(xy[i], xy[i + 1]));
        }
        return p;
    }

    /**
     * Flattens all strokes into one array, so stroke boundaries are lost; tests check stroke
     * counts separately.
     */
    static int[] points(GesPattern p) {
        List<Integer> xy = new ArrayList<>();
        for (GesStroke stk : p) {
            for (GesPoint pt : stk) {
                xy.add(pt.x);
                xy.add(pt.y);
            }
        }
        return xy.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Static, so captureLog clears it before each use; otherwise entries from an earlier test
     * would remain.
     */
    static List<String> logged = new ArrayList<>();

    static void captureLog() {
        logged.clear();
        LogAdapter.registerLogger(new GesLogger() {
            public void d(String tag, String msg) { logged.add("D " + msg); }
            public void i(String tag, String msg) { logged.add("I " + msg); }
            public void v(String tag, String msg) { logged.add("V " + msg); }
            public void w(String tag, String msg) { logged.add("W " + msg); }
            public void e(String tag, String msg) { logged.add("E " + msg); }
        });
    }

    /**
     * Tests change the logger, the enable flags and the wakeup file; resetting all three keeps
     * test order from mattering.
     */
    @AfterEach
    void restore() throws Exception {
        LogAdapter.registerLogger(new DefaultLogger());
        Gesture.setGestureEnabledAll(true);
        Files.deleteIfExists(WAKEUP);
    }

    @Test
    void version() {
        assertTrue(Gesture.getVersion().matches("Ralmetro Gesture SDK v1\\.0, .*stand-in.*GT1X.*"));
    }

    @Test
    void chipInfo() {
        GesChipInfo ic = Gesture.getChipInfo();
        assertEquals("pid=1151,vid=0121,drivers=30,sensors=17,resolution_x=1080,resolution_y=1920,distance=34.742645",
                ic.toString());
    }

    @Test
    void regularGestureListHoldsEachKeyOnce() {
        assertArrayEquals(new int[] { 'c', 'e', 'm', 'o', 'w', Gesture.GESTURE_RIGHT, Gesture.GESTURE_UP,
                Gesture.GESTURE_LEFT, 'N', 'H', 'v', '>', '^', 's', 'z', Gesture.GESTURE_DOWN,
                Gesture.GESTURE_KEY0, Gesture.GESTURE_KEY1, Gesture.GESTURE_KEY2, Gesture.GESTURE_KEY3,
                Gesture.GESTURE_DBL_CLK }, Gesture.getRegularGestureList());
        // product 970: a three-character id, then a vendor byte, and all 31 entries enabled
        byte[] id = new byte[6];
        byte[] regular = new byte[6];
        // Both 6-byte registers are saved first so the finally block can restore them even when an
        // assertion fails.
        GestureJni.i2cReadRegister(0x8140, id, 6);
        GestureJni.i2cReadRegister(0x801A, regular, 6);
        try {
            GestureJni.i2cWriteRegister(0x8140, new byte[] { '9', '7', '0', 0, 0x21, 0x01 }, 6);
            GestureJni.i2cWriteRegister(0x801A, new byte[] { -1, -1, -1, 0x7F, 0, (byte) 0x84 }, 6);
            assertEquals("970", Gesture.getChipInfo().pid);
            assertArrayEquals(Gesture.gestureListOfAll, Gesture.getRegularGestureList());
        } finally {
            GestureJni.i2cWriteRegister(0x8140, id, 6);
            GestureJni.i2cWriteRegister(0x801A, regular, 6);
        }
    }

    @Test
    void addCustomGestureChecksItsInput() {
        GesPattern p = pattern(0, 0, 128, 255, 255, 0);
        assertTrue(Gesture.addCustomGesture(15, p));
        assertNotNull(Gesture.getCustomGesture(15));
        // Ids run 1..15; 0 and 16 are refused.
        assertFalse(Gesture.addCustomGesture(0, p));
        assertFalse(Gesture.addCustomGesture(16, p));
        // A two-point stroke is refused, and so is any coordinate above 255.
        assertFalse(Gesture.addCustomGesture(1, pattern(0, 0, 1, 1)));
        assertFalse(Gesture.addCustomGesture(1, pattern(0, 0, 1, 1, 256, 0)));
    }

    @Test
    void customGestureList() {
        // Cleared first because earlier tests may leave gestures stored; the list comes back
        // ascending, not in insertion order.
        assertTrue(Gesture.removeAllCustomGesture());
        Gesture.addCustomGesture(5, pattern(0, 0, 1, 1, 2, 2));
        Gesture.addCustomGesture(2, pattern(0, 0, 1, 1, 2, 2));
        assertArrayEquals(new int[] { 2, 5 }, Gesture.getCustomGestureList());
    }

    @Test
    void readCustomGestureBack() {
        GesPattern p = pattern(10, 20, 30, 40, 250, 5, 0, 255);
        Gesture.addCustomGesture(3, p);
        assertArrayEquals(points(p), points(Gesture.getCustomGesture(3)));
        Gesture.removeCustomGesture(3);
        assertNull(Gesture.getCustomGesture(3));
    }

    @Test
    void removeCustomGesture() {
        Gesture.addCustomGesture(4, pattern(0, 0, 1, 1, 2, 2));
        assertTrue(Gesture.removeCustomGesture(4));
        // A second remove of the same id fails, and so does an out-of-range id.
        assertFalse(Gesture.removeCustomGesture(4));
        assertFalse(Gesture.removeCustomGesture(16));
    }

    @Test
    void removeAllCustomGesture() {
        Gesture.addCustomGesture(7, pattern(0, 0, 1, 1, 2, 2));
        assertTrue(Gesture.removeAllCustomGesture());
        assertEquals(0, Gesture.getCustomGestureList().length);
    }

    @Test
    void dumpFlashLogsTheRecords() {
        Gesture.addCustomGesture(6, pattern(1, 2, 3, 4, 5, 6));
        captureLog();
        // Id 6's record starts at 6 * 256 = 1536; the expected line holds 6, two more bytes, then
        // the x values 1,3,5 and then the y values 2,4,6.
        Gesture.dumpFlash(6 * 256, 9);
        assertTrue(logged.contains("D 0x06,0x01,0x03,0x01,0x03,0x05,0x02,0x04,0x06,"));
    }

    @Test
    void wakeupGesture() throws Exception {
        // restore deletes the wakeup file, so no gesture is reported.
        assertEquals(0, Gesture.getWakeupGestureInfo().type);
        // The first line is the gesture code (170 comes back as GESTURE_RIGHT), and each later
        // line is one stroke of space-separated x,y pairs; the values are not scaled.
        Files.writeString(WAKEUP, "170\n10,20 300,20\n5,6 7,8 9,1000\n");
        GesWakeupInfo info = Gesture.getWakeupGestureInfo();
        assertEquals(Gesture.GESTURE_RIGHT, info.type);
        assertNotEquals(0, info.protocol);
        assertEquals(2, info.pattern.getStrokeCount());
        assertArrayEquals(new int[] { 10, 20, 300, 20, 5, 6, 7, 8, 9, 1000 }, points(info.pattern));
        assertEquals(2, info.pattern.getStroke(0).size());
    }

    @Test
    void switchWakeupGestures() throws Exception {
        // 99 is the char code of 'c'; disabling it hides the wakeup, and re-enabling reports it
        // again.
        Files.writeString(WAKEUP, "99\n1,1 2,2 3,3\n");
        assertTrue(Gesture.setGestureEnabled('c', false));
        assertEquals(0, Gesture.getWakeupGestureInfo().type);
        Gesture.setGestureEnabled('c', true);
        assertEquals('c', Gesture.getWakeupGestureInfo().type);
        assertTrue(Gesture.setGestureEnabledAll(false));
        assertEquals(0, Gesture.getWakeupGestureInfo().type);
        assertFalse(Gesture.setGestureEnabled(256, true));
    }

    @Test
    void normalize() {
        // Offset by the minimum (10,10) and scaled by the larger span, 100, then truncated:
        // 20*255/100 = 51, 10*255/100 = 25, 50*255/100 = 127.
        GesPattern n = Gesture.normalizeGesture(pattern(10, 10, 30, 20, 110, 60));
        assertArrayEquals(new int[] { 0, 0, 51, 25, 255, 127 }, points(n));
        assertNull(Gesture.normalizeGesture(pattern(1, 1, 2, 2)));
    }

    @Test
    void compareTwoPatterns() {
        GesPattern a = pattern(0, 0, 50, 100, 100, 0, 150, 100, 200, 0);
        // The same zigzag at half size, moved to (1000,500), still hits.
        GesPattern shifted = pattern(1000, 500, 1025, 550, 1050, 500, 1075, 550, 1100, 500);
        GesCompareResult hit = Gesture.compareGesture(a, shifted);
        assertEquals(GesCompareResult.MATCH_HIT, hit.status);
        assertEquals(100, hit.measures[0]);
        GesCompareResult miss = Gesture.compareGesture(a, pattern(0, 0, 0, 100, 0, 200));
        assertEquals(GesCompareResult.MATCH_MISS, miss.status);
        assertEquals(90, miss.measures[2]);
        assertEquals(GesCompareResult.DATA_INVALID, Gesture.compareGesture(a, pattern(0, 0, 1, 1)).status);
        // A copy with one extra empty stroke gives MATCH_MISS, not DATA_INVALID.
        GesPattern twoStrokes = new GesPattern(a);
        twoStrokes.addStroke();
        assertEquals(GesCompareResult.MATCH_MISS, Gesture.compareGesture(a, twoStrokes).status);
    }

    @Test
    void recognizeSwipes() {
        // The one-pattern form matches the regular gestures; status is MATCH_HIT plus the gesture
        // code, and small wobbles still count as a swipe.
        assertEquals(GesCompareResult.MATCH_HIT + Gesture.GESTURE_RIGHT,
                Gesture.compareGesture(pattern(0, 100, 50, 102, 100, 98, 200, 100)).status);
        assertEquals(GesCompareResult.MATCH_HIT + Gesture.GESTURE_UP,
                Gesture.compareGesture(pattern(100, 300, 102, 200, 100, 0)).status);
        GesCompareResult curve = Gesture.compareGesture(pattern(0, 0, 100, 100, 200, 0));
        assertEquals(GesCompareResult.MATCH_MISS, curve.status);
        assertEquals(29, curve.measures[0]);
    }

    @Test
    void combine() {
        GesPattern c = Gesture.combineGesture(pattern(0, 0, 100, 100, 200, 0), pattern(0, 100, 10, 10, 50, 50, 100, 0, 200, 100));
        assertArrayEquals(new int[] { 0, 50, 75, 75, 200, 50 }, points(c));
        GesPattern twoStrokes = pattern(0, 0, 1, 1, 2, 2);
        twoStrokes.addStroke();
        // Patterns with different stroke counts cannot be combined.
        assertNull(Gesture.combineGesture(pattern(0, 0, 1, 1, 2, 2), twoStrokes));
    }

    @Test
    void compress() {
        // A point closer than 5 to the last kept point is dropped: (1,1) and (6,0) go, while
        // (5,0), exactly 5 away, stays.
        GesPattern c = Gesture.compressGesture(pattern(0, 0, 1, 1, 5, 0, 6, 0, 20, 20), 5);
        assertArrayEquals(new int[] { 0, 0, 5, 0, 20, 20 }, points(c));
        // normalizeGesture leaves the later strokes empty
        GesPattern twoStrokes = pattern(10, 10, 30, 20);
        twoStrokes.addStroke();
        twoStrokes.getStroke(1).addPoint(new GesPoint(110, 60));
        c = Gesture.compressGesture(Gesture.normalizeGesture(twoStrokes), 5);
        // The empty second stroke is kept, not removed.
        assertEquals(2, c.getStrokeCount());
        assertArrayEquals(new int[] { 0, 0, 51, 25, 255, 127 }, points(c));
    }

    @Test
    void classifyAndNameCodes() {
        assertTrue(Gesture.isValidGesture('c'));
        assertFalse(Gesture.isValidGesture(1));
        assertTrue(Gesture.isRegularGesture(Gesture.GESTURE_KEY3));
        assertFalse(Gesture.isRegularGesture('x'));
        assertTrue(Gesture.isCustomGesture(15));
        assertFalse(Gesture.isCustomGesture(16));
        assertEquals("RIGHT", Gesture.gestureToString(Gesture.GESTURE_RIGHT));
        assertEquals("DBL-UP", Gesture.gestureToString('N'));
        assertEquals("c", Gesture.gestureToString('c'));
        // Unknown codes print in brackets, letters print as themselves, and swipes and 'N' get
        // names.
        assertEquals("[1]", Gesture.gestureToString(1));
    }

    @Test
    void logging() {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush captures each line at once; the finally block puts the console back for later
        // tests.
        System.setOut(new PrintStream(console, true));
        try {
            LogAdapter.e("default");
            captureLog();
            LogAdapter.w("own");
            // A null logger silences output: nothing reaches the console or the captured list.
            LogAdapter.registerLogger(null);
            LogAdapter.i("silent");
        } finally {
            System.setOut(out);
        }
        assertEquals("E/RalmetroGestureSdk: default" + System.lineSeparator(), console.toString());
        assertEquals(List.of("W own"), logged);
    }

    @Test
    void describeAsText() {
        GesPattern p = pattern(1, 2, 3, 4);
        p.addStroke();
        // Lines are joined with \r\n, and there is no line break at the end.
        assertEquals("Pattern: stroke=2, points=2\r\nstroke0: size=2, points= (1,2) (3,4)\r\nstroke1: size=0, points=",
                p.toString());
        GesCompareResult r = new GesCompareResult();
        // MATCH_HIT plus a char code prints as the char and its number.
        r.status = GesCompareResult.MATCH_HIT + 'A';
        assertEquals("MATCH char[A] (65)", r.toString());
        r.status = GesCompareResult.MATCH_MISS;
        assertEquals("MATCH_MISS", r.toString());
    }
}
