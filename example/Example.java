/*
 * Prints the SDK version, the chip info and the name of each regular gesture. It then draws a
 * one-stroke zigzag, normalizes it, stores it as custom gesture 1, lists and reads it back,
 * compares it with the drawn original and removes it. Finally it prints the wakeup gesture's type
 * and pattern.
 */
import com.ralmetro.gesture.*;

// The app's part: run as the README says, with the classes and the native stand-in of the build.
public class Example {
    public static void main(String[] args) {
        System.out.println(Gesture.getVersion());
        System.out.println(Gesture.getChipInfo());
        for (int code : Gesture.getRegularGestureList()) {
            System.out.print(Gesture.gestureToString(code) + " ");
        }
        System.out.println();

        GesPattern zigzag = new GesPattern();
        // getStroke(0) below relies on the stroke added here.
        zigzag.addStroke();
        int[][] drawn = { { 100, 400 }, { 300, 900 }, { 500, 400 }, { 700, 900 } };
        for (int[] p : drawn) {
            zigzag.getStroke(0).addPoint(new GesPoint(p[0], p[1]));
        }
        GesPattern normalized = Gesture.normalizeGesture(zigzag);
        System.out.println("stored: " + Gesture.addCustomGesture(1, normalized));
        System.out.println("custom gestures: " + java.util.Arrays.toString(Gesture.getCustomGestureList()));
        GesPattern back = Gesture.getCustomGesture(1);
        System.out.println("read back: " + back);
        // Compares the raw drawn points with the stored normalized copy, not two identical
        // patterns.
        System.out.println("compared: " + Gesture.compareGesture(zigzag, back));
        System.out.println("removed: " + Gesture.removeCustomGesture(1));

        GesWakeupInfo wakeup = Gesture.getWakeupGestureInfo();
        System.out.println("wakeup: " + Gesture.gestureToString(wakeup.type) + " " + wakeup.pattern);
    }
}
