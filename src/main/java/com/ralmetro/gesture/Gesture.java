/*
 * Drives a gesture-capable touch controller through GestureJni register reads and writes, and
 * passes stroke data to native routines that match, combine and normalize it. The static
 * initializer picks one register address set by chip type, and every register access below uses
 * those addresses. Work on custom gestures in flash follows a handshake: sendCommand writes a
 * command, waitStatus or waitStatusWithResult polls until the controller echoes the expected code,
 * a payload is written or read, and the empty command clears the register. Each full sequence is
 * retried up to RETRY_TIMES. Pattern operations flatten strokes into short x/y arrays with getData
 * and rebuild a GesPattern with every point in the first stroke.
 */
package com.ralmetro.gesture;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class Gesture {

    /**
     * Upper bound checked by isValidGesture and by wakeup parsing. With the getBytes record
     * layout, 3 header bytes + 2*126 coordinate bytes + 1 checksum byte = 256, which is exactly
     * GESTURE_DATA_SIZE.
     */
    public static final int MAX_POINTS_OF_PATTERN = 126;
    public static final int MIN_POINTS_OF_PATTERN = 3;
    /**
     * Custom slots are numbered 1 to 15 inclusive. isCustomGesture uses the same range, and
     * getCustomGestureList and getCustomGesture scan this many flash records.
     */
    public static final int MAX_CUSTOM_GESTURE_COUNT = 15; 

    /* General purposes GESTURE */
    public static final int GESTURE_NULL = 0x00;
    /**
     * Character gesture ids are the character codes themselves, so gestureToString's default
     * branch prints them back. For example, GESTURE_A is 97 and prints as "a".
     */
    public static final int GESTURE_3 = '3';
    public static final int GESTURE_6 = '6';
    public static final int GESTURE_A = 'a';
    public static final int GESTURE_B = 'b';
    public static final int GESTURE_C = 'c';
    public static final int GESTURE_D = 'd';
    public static final int GESTURE_E = 'e';
    public static final int GESTURE_G = 'g';
    public static final int GESTURE_H = 'h';
    public static final int GESTURE_M = 'm';
    public static final int GESTURE_N = 'n';
    public static final int GESTURE_O = 'o';
    public static final int GESTURE_Q = 'q';
    public static final int GESTURE_S = 's';
    public static final int GESTURE_V = 'v';
    public static final int GESTURE_W = 'w';
    public static final int GESTURE_Y = 'y';
    public static final int GESTURE_Z = 'z';
    public static final int GESTURE_MORE = '>';
    public static final int GESTURE_XOR = '^';

    /**
     * Non-character ids lie above 0x7F, so they stay distinct from the printable character codes
     * above.
     */
    public static final int GESTURE_LEFT = 0xBB;
    public static final int GESTURE_RIGHT = 0xAA;
    public static final int GESTURE_UP = 0xBA;
    public static final int GESTURE_DOWN = 0xAB;
    public static final int GESTURE_DBL_CLK = 0xCC;
    /**
     * The four key ids are 0xC0 plus one bit each (1, 2, 4, 8). getRegularGestureList reports all
     * four once any key entry is enabled.
     */
    public static final int GESTURE_KEY0 = 0xC1;
    public static final int GESTURE_KEY1 = 0xC2;
    public static final int GESTURE_KEY2 = 0xC4;
    public static final int GESTURE_KEY3 = 0xC8;
    /**
     * Uppercase 'H' and 'N' keep these two ids distinct from the lowercase GESTURE_H and
     * GESTURE_N.
     */
    public static final int GESTURE_DBL_DOWN = 'H'; /* Up and Down double tap */
    public static final int GESTURE_DBL_UP = 'N'; /* Up and Down double tap */

    /* register definition */
    private static int chip_type = 0;
    /**
     * These defaults equal the GT9XX set. The static initializer overwrites them through initGT9XX
     * or initGT1X before any static method can run.
     */
    private static int REG_RESOLUTION       = 0x8048;
    private static int REG_DRIVERNUM        = 0x8062;
    private static int REG_IC_VERSION       = 0x8140;
    private static int REG_CMD              = 0x8040;
    private static int REG_CMD_DATA         = 0x8046;
    private static int REG_INPUT_GESTURE    = 0xBFFC;
    private static int REG_DATA_BUFFER      = 0xAB10;
    private static int REG_REGULAR_GESTURE  = 0x81AA;
    static {
        /* get the chip type */
        chip_type = GestureJni.getChipType();

        // Any chip type other than CHIP_GT9XX, including an unknown one, gets the GT1X addresses.
        // sendCommand applies the same split.
        switch(chip_type) {
            case GestureJni.CHIP_GT9XX:
                Gesture.initGT9XX();
                break;

            case GestureJni.CHIP_GT1X:
            default:
                Gesture.initGT1X();
                break;
        }

        // chip_type is used as the name index only when it is one of the two known types. Any
        // other value falls back to the CHIP_UNKNOWN index.
        LogAdapter.i("Init the register definition for " + (new String[]{ "UNKNOWN", "GT9XX", "GT1X" })[chip_type == GestureJni.CHIP_GT9XX || chip_type == GestureJni.CHIP_GT1X ? chip_type : GestureJni.CHIP_UNKNOWN]);
    }


    public static String getVersion() {
        return "Ralmetro Gesture SDK v1.0, " + GestureJni.getVersionString();
    }

    /**
     * Reads resolution, channel counts and version registers. The later two reads happen only when
     * the resolution read succeeds. When it fails, the result keeps the defaults: pid and vid
     * "0000", zero counts and resolution, and distance 30.
     */
    public static GesChipInfo getChipInfo() {
        String mPid = "0000";
        String mVid = "0000";
        int mDriver = 0;
        int mSensor = 0;
        // Kept as the distance when the channel-count read fails or is skipped.
        float intDis = 30f;
        int tpResX = 0;
        int tpResY = 0;
        byte[] buffer = new byte[10];
        int ret;

        LogAdapter.d("Get IC's infomation.");
        ret = GestureJni.i2cReadRegister(REG_RESOLUTION, buffer, 4);
        if (ret > 0) {
            // The resolution is stored low byte first. For example, bytes 0x38, 0x04 give 0x0438 =
            // 1080.
            tpResX = ((buffer[1]&0xFF) << 8) + (buffer[0]&0xFF);
            tpResY = ((buffer[3]&0xFF) << 8) + (buffer[2]&0xFF);

            ret = GestureJni.i2cReadRegister(REG_DRIVERNUM, buffer, 4);
            if (ret > 0) {
                // Drivers are the sum of two 5-bit fields, and sensors are the sum of the two
                // nibbles of byte 2. For example, byte 2 = 0x9A gives 9 + 10 = 19 sensors.
                mDriver = (buffer[0]&0x1f) + (buffer[1]&0x1f);
                mSensor = ((buffer[2]&0xf0)>>4) + (buffer[2]&0xf);

                // Divides resolution by channels scaled by 512/280, then keeps the smaller axis.
                // For example, resX 1080 with 19 sensors gives 1080 / (19*512/280 ≈ 34.74) ≈
                // 31.09.
                float mXint = tpResX / ((float)mSensor*512/280);
                float mYint = tpResY / ((float)mDriver*512/280);
                intDis = mXint<mYint ? mXint : mYint;
                LogAdapter.d("Xint: " + mXint + " Yint: " + mYint);
            }

            ret = GestureJni.i2cReadRegister(REG_IC_VERSION, buffer, 6);
            if (ret > 0) {
                // The PID is read as ASCII characters, for example "9159", which is the form
                // productMap keys use. The VID prints the high byte (buffer[5]) first as hex.
                mPid = String.format("%c%c%c", buffer[0], buffer[1], buffer[2]);
                // The fourth PID character is appended only when it is non-zero.
                if (buffer[3] != 0) {
                    mPid += String.format("%c", buffer[3]);
                }
                mVid = String.format("%02X%02X", buffer[5], buffer[4]);
            }
        } else {
            LogAdapter.e("Read chip's information failed!");
        }

        GesChipInfo ic = new GesChipInfo();
        ic.pid          = mPid;
        ic.vid          = mVid;
        ic.drivers      = mDriver;
        ic.sensors      = mSensor;
        ic.distance     = intDis;
        ic.resolutionX  = tpResX;
        ic.resolutionY  = tpResY;

        return ic;
    }

    /**
     * After checking the slot, point count and 0–255 coordinates, it runs the add handshake. The
     * steps are: send 0x31, wait for the echo 0x32, write the 256-byte record to
     * REG_INPUT_GESTURE, send 0x33, then wait for 0x34 with the success byte. A failure at any
     * step restarts from 0x31. It returns false after RETRY_TIMES failed attempts.
     */
    public static boolean addCustomGesture(int idx, GesPattern pattern) {
        if (idx < 1 || idx > MAX_CUSTOM_GESTURE_COUNT) {
            LogAdapter.e("Invalid gesture number!(" + idx + ")");
            return false;
        }

        String  result = isValidGesture(pattern);
        if (result != "") {
            LogAdapter.e(result);
            return false;
        }

        // Only the upper bound is tested because getBytes stores each coordinate in a single byte.
        if (!isNormalized(pattern)) {
            LogAdapter.e("Gesture data needs normalized!");
            return false;
        }

        LogAdapter.d("Add gesture, No.: " + idx + " points: " + pattern.getTotalPoint());

        // The record is built once and resent unchanged on each retry.
        byte[] gesBuf = getBytes(idx, pattern);
        LogAdapter.d( Utils.ToString(gesBuf));

        int i;
        for (i=0; i<RETRY_TIMES; ++i) {
            boolean ret;

            // send add gesture command
            LogAdapter.d("Send add gesture cmd.");
            ret = sendCommand(IIC_CMD1);
            if (false == ret) {
                LogAdapter.e("Send add gesture cmd failed!");
                continue;
            }

            // wait for status
            if (false == waitStatus(IIC_CMD2)) {
                LogAdapter.e("Wait for ic ready to receiving data timeout!");
                continue;
            }

            // write gesture data to ic
            int iicRet = GestureJni.i2cWriteRegister(REG_INPUT_GESTURE, gesBuf, gesBuf.length);
            if (iicRet < 0) {
                LogAdapter.e("Send data to guitar falied!");
                continue;
            }

            // finish the transpot, write 0x33
            LogAdapter.d("Host data send finished, write 8040 0x33.");
            ret = sendCommand(IIC_CMD3);
            if (false == ret) {
                continue;
            }

            // wait for result
            if (0 != waitStatusWithResult(IIC_CMD4)) {
                continue;
            }

            // finished
            sendCommand(IIC_CMD_EMPTY);

            break;
        }

        // i reaches RETRY_TIMES only when no attempt reached the break.
        if (i >= RETRY_TIMES) {
            return false;
        }

        return true;
    }

    /**
     * Same handshake as addCustomGesture, but it starts with 0x37 and the payload is the one-byte
     * slot number instead of a record.
     */
    public static boolean removeCustomGesture(int idx) {
        if (idx < 1 || idx > MAX_CUSTOM_GESTURE_COUNT) {
            LogAdapter.e("Invalid gesture number!(" + idx + ")");
            return false;
        }

        LogAdapter.i("Remove custom gesture: " + idx);

        int i;
        for (i=0; i<RETRY_TIMES; ++i) {
            boolean ret;
            int     nRet;

            // send remove gesture command
            LogAdapter.d("Send remove gesture cmd.");
            ret = sendCommand(IIC_CMD7);
            if (false == ret) {
                LogAdapter.e("Send remove gesture cmd failed!");
                continue;
            }

            // wait for status
            if (false == waitStatus(IIC_CMD2)) {
                LogAdapter.e("Wait for ic ready to receiving data timeout!");
                continue;
            }

            nRet = GestureJni.i2cWriteRegister(REG_INPUT_GESTURE, new byte [] {(byte)idx}, 1);
            if (nRet < 0) {
                LogAdapter.e("Send gesture number failed!");
                continue;
            }

            LogAdapter.d("Send gesture number finished.");
            ret = sendCommand(IIC_CMD3);
            if (false == ret) {
                continue;
            }

            // wait for status
            if (0 != waitStatusWithResult(IIC_CMD4)) {
                continue;
            }

            sendCommand(IIC_CMD_EMPTY);
            break;
        }

        if (i >= RETRY_TIMES) {
            return false;
        }

        return true;
    }

    /**
     * No payload is sent. After 0x35 it waits only for the 0x34 echo, and unlike the add and
     * remove paths it does not check the success byte.
     */
    public static boolean removeAllCustomGesture() {
        int i;
        for (i=0; i< RETRY_TIMES; ++i) {
            boolean ret;
            LogAdapter.d("Send remove all gesture command.");
            ret = sendCommand(IIC_CMD5);
            if (false == ret) {
                LogAdapter.e("Send remove all gesture command failed!");
                continue;
            }

            LogAdapter.d("Wait for remove finish...");
            if (!waitStatus(IIC_CMD4)) {
                LogAdapter.e("Remove failed!");
                continue;
            }

            sendCommand(IIC_CMD_EMPTY);
            LogAdapter.d("Remove done!");
            break;
        }

        if (i >= RETRY_TIMES) {
            return false;
        }

        return true;
    }

    /**
     * Sends 0x39 so the controller copies flash into its data buffer. It then reads the first 3
     * bytes of each of the 15 records and returns the slot byte of every record not marked 0xFF.
     * It returns an empty array when the handshake fails on every attempt.
     */
    public static int[] getCustomGestureList() {
        int i;
        for (i=0; i< RETRY_TIMES; ++i) {
            boolean ret;
            LogAdapter.d("Send get flash data cmd.");
            ret = sendCommand(IIC_CMD9);
            if (false == ret) {
                LogAdapter.e("Send get flash data cmd failed!");
                continue;
            }

            LogAdapter.d("Wait for data ready...");
            if (!waitStatus(IIC_CMD4)) {
                LogAdapter.e("Wait for data ready failed!");
                continue;
            }

            break;
        }

        int[] numList = new int[0];

        if (i >= RETRY_TIMES) {
            return numList;
        }

        byte[] buffer = new byte[MAX_CUSTOM_GESTURE_COUNT*3];
        Arrays.fill(buffer, (byte)0xFF);
        byte[] temp = new byte[3];

        for (i=0; i<MAX_CUSTOM_GESTURE_COUNT; ++i) {
            // A failed read stops the loop, and the slots not yet read stay marked empty (0xFF).
            if (GestureJni.i2cReadRegister(REG_DATA_BUFFER+GESTURE_DATA_SIZE+i*GESTURE_DATA_SIZE, temp, temp.length) < 0) {
                LogAdapter.e("I2c Read failed!");
                break;
            }
            buffer[i*3+0] = temp[0];
            buffer[i*3+1] = temp[1];
            buffer[i*3+2] = temp[2];
        }

        sendCommand(IIC_CMD_EMPTY);

        // Compacts the slot bytes to the front of buffer in place. The write index totalNum never
        // passes the read index i*3, so no unread slot byte is overwritten.
        int totalNum = 0;
        for (i=0; i< MAX_CUSTOM_GESTURE_COUNT; ++i) {
            if ((buffer[i*3]&0xFF) != 0xFF){
                buffer[totalNum++] = buffer[i*3];
            }
        }

        numList = new int[totalNum];
        for (i=0; i<numList.length; ++i) {
            // Slot numbers 1–15 are positive as bytes, so widening the byte to int keeps their
            // value.
            numList[i] = buffer[i];
        }
        return numList;
    }

    /**
     * Loads flash with 0x39, then logs length bytes starting at offset in rows of 16. counter
     * counts the rows, and an address header is printed every 16 rows, that is every 256 bytes.
     */
    public static void dumpFlash(int offset, int length) {
        int i;
        for (i=0; i< RETRY_TIMES; ++i) {
            boolean ret;
            LogAdapter.d("Send get flash data cmd.");
            ret = sendCommand(IIC_CMD9);
            if (false == ret) {
                LogAdapter.e("Send get flash data cmd failed.");
                continue;
            }

            LogAdapter.d("Wait for data ready...");
            if (!waitStatus(IIC_CMD4)) {
                continue;
            }

            break;
        }

        if (i >= RETRY_TIMES) {
            sendCommand(IIC_CMD_EMPTY);
            return;
        }

        int readLen;
        int counter = 0;
        byte[] buffer = new byte[16];

        while(length > 0) {
            if (counter % 16 == 0) {
                // The header address is offset + counter*16. For example, counter 16 gives offset
                // + 256.
                LogAdapter.d("address: " + Utils.ToHex(offset + counter * buffer.length));
            }

            // The last row may be short. For example, length 40 is read as 16, 16 and 8 bytes.
            readLen = length>buffer.length ? buffer.length : length;
            if (GestureJni.i2cReadRegister(REG_DATA_BUFFER+offset+counter*buffer.length, buffer, readLen) < 0) {
                // A failed read is logged as 0xAA bytes so that the row still appears in sequence.
                for (i=0; i<readLen; i++){
                    buffer[i] = (byte) 0xAA;
                }
            }
            LogAdapter.d(Utils.ToString(buffer, 0, readLen));
            length -= readLen;
            ++counter;
        }

        sendCommand(IIC_CMD_EMPTY);

    }

    /**
     * After 0x39, it scans the records for one whose first byte equals num and whose whole 256
     * bytes sum to zero. If none matches, or the handshake fails, the whole attempt repeats. It
     * returns null after RETRY_TIMES attempts.
     */
    public static GesPattern getCustomGesture(int num) {
        GesPattern  pat = null;

        int i;
        for (i=0; i<RETRY_TIMES; ++i) {
            boolean ret;

            LogAdapter.d("Send get flash data cmd.");
            ret = sendCommand(IIC_CMD9);
            if (false == ret) {
                LogAdapter.e("Send get flash data cmd failed.");
                continue;
            }

            LogAdapter.d("Wait for data ready...");
            if (!waitStatus(IIC_CMD4)) {
                continue;
            }

            boolean foundGesture = false;
            int i2;
            byte[] data = new byte[GESTURE_DATA_SIZE];
            for (i2=0; i2<MAX_CUSTOM_GESTURE_COUNT; ++i2) {
                // A failed read ends the scan, and the attempt counts as not found.
                if (GestureJni.i2cReadRegister(REG_DATA_BUFFER+GESTURE_DATA_SIZE*(i2+1), data, data.length) < 0) {
                    break;
                }

                if ((data[0]&0xFF) == num
                        && calcChecksum(data, 0, data.length) == 0) {
                    foundGesture = true;
                    break;
                }
            }

            // Sent after every completed scan, whether or not a record matched.
            sendCommand(IIC_CMD_EMPTY);

            if ( foundGesture) {
                pat = new GesPattern();

                int strokeCount = data[1]&0xFF;
                int pointNum = data[2]&0xFF;
                // A stored stroke count of 0 is read as one stroke, so the pattern always has a
                // first stroke for the points.
                strokeCount = strokeCount == 0 ? 1 : strokeCount;

                for (i2=0; i2<strokeCount; ++i2) {
                    pat.addStroke();
                }

                GesStroke stk = pat.getStroke(0);
                for (i2=0; i2<pointNum; ++i2) {
                    // Reads x at 3+i2 and y at 3+pointNum+i2, matching the getBytes layout. Every
                    // point goes into stroke 0, and any further strokes stay empty.
                    stk.add(new GesPoint(data[3+i2]&0xFF, data[3+pointNum+i2]&0xFF));
                }
                break;
            }
        }

        return pat;
    }

    public static boolean setGestureEnabled(int idx, boolean enable) {
        // The native call reports success as 0.
        if(GestureJni.enableGesturePartlyNative(enable, idx) == 0x00) {
            return true;
        }
        return false;
    }

    public static boolean setGestureEnabledAll(boolean enable) {
        if(GestureJni.enableGestureTotallyNative(enable) == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * Returns DATA_INVALID for an invalid pattern and MATCH_MISS when the stroke counts differ.
     * Otherwise the status comes from the native matcher.
     */
    public static GesCompareResult compareGesture(GesPattern patternA, GesPattern patternB) {
        // Each early return leaves measures unset and fills only status.
        GesCompareResult result = new GesCompareResult();

        String  res = isValidGesture(patternA);
        if (res != "") {
            LogAdapter.e(res);
            result.status = GesCompareResult.DATA_INVALID;
            return result;
        }

        res = isValidGesture(patternB);
        if (res != "") {
            LogAdapter.e(res);
            result.status = GesCompareResult.DATA_INVALID;
            return result;
        }

        if (patternA.getStrokeCount() != patternB.getStrokeCount()) {
            LogAdapter.d("Two pattern's stroke count are not the same!");
            result.status = GesCompareResult.MATCH_MISS;
            return result;
        }

        // Each buffer is sized to the pattern's total point count across all strokes, which
        // getData fills stroke by stroke.
        int sizeA = patternA.getTotalPoint();
        int sizeB = patternB.getTotalPoint();
        short[] xBufA = new short[sizeA];
        short[] yBufA = new short[sizeA];
        short[] xBufB = new short[sizeB];
        short[] yBufB = new short[sizeB];

        getData(patternA, xBufA, yBufA, null);
        getData(patternB, xBufB, yBufB, null);

        LogAdapter.d("comparePattern# A:" + sizeA + " B:" + sizeB);

        /*
         * xBufA[0-2] receive the measures: similarity, distance and angle difference
         * */
        int ret = GestureJni.gestureCustomMatch(xBufA, yBufA, sizeA, xBufB, yBufB, sizeB);

        // isValidGesture requires at least MIN_POINTS_OF_PATTERN = 3 points, so xBufA always has
        // the three slots the native matcher overwrites.
        result.measures[0] = xBufA[0];
        result.measures[1] = xBufA[1];
        result.measures[2] = xBufA[2];
        result.status = ret;

        LogAdapter.d("Similarity: " + xBufA[0]
                + " Distance: " + xBufA[1]
                + " Angel_Diff: " + xBufA[2]);
        LogAdapter.d("comparePattern# ret: " + result.toString());

        return result;
    }

    //Regular gesture compare
    public static GesCompareResult compareGesture(GesPattern pattern) {
        GesCompareResult result = new GesCompareResult();

        String  res = isValidGesture(pattern);
        if (res != "") {
            LogAdapter.e(res);
            result.status = GesCompareResult.DATA_INVALID;
            return result;
        }

        int sizeA = pattern.getTotalPoint();
        short[] xBufA = new short[sizeA];
        short[] yBufA = new short[sizeA];

        getData(pattern, xBufA, yBufA, null);

        LogAdapter.d("comparePattern# A:" + sizeA);

        // The regular matcher takes the stroke count in place of a second pattern. It returns its
        // measures in xBufA[0..2] as the custom matcher does.
        int ret = GestureJni.gestureRegularMatch(xBufA, yBufA, sizeA, pattern.getStrokeCount());
        result.measures[0] = xBufA[0];
        result.measures[1] = xBufA[1];
        result.measures[2] = xBufA[2];
        result.status = ret;

        LogAdapter.d("Similarity: " + xBufA[0]
                + " Distance: " + xBufA[1]
                + " Angel_Diff: " + xBufA[2]);
        LogAdapter.d("comparePattern# ret: " + result.toString());

        return result;
    }

    /**
     * Returns null when either pattern is invalid or the stroke counts differ. The native combine
     * writes its output into A's buffers. The result therefore has sizeA points regardless of
     * sizeB, all placed in stroke 0.
     */
    public static GesPattern combineGesture(GesPattern patternA, GesPattern patternB) {
        String  res = isValidGesture(patternA);
        if (res != "") {
            LogAdapter.e(res);
            return null;
        }

        res = isValidGesture(patternB);
        if (res != "") {
            LogAdapter.e(res);
            return null;
        }

        if (patternA.getStrokeCount() != patternB.getStrokeCount()) {
            LogAdapter.e("Stroke count are not the same!("
                    + patternA.getStrokeCount() + ","
                    + patternB.getStrokeCount() + ")");
            return null;
        }

        // the combined result is written back into patternA's buffers
        int sizeA = patternA.getTotalPoint();
        int sizeB = patternB.getTotalPoint();
        short[] xBufA = new short[sizeA];
        short[] yBufA = new short[sizeA];
        short[] xBufB = new short[sizeB];
        short[] yBufB = new short[sizeB];
        getData(patternA, xBufA, yBufA, null);
        getData(patternB, xBufB, yBufB, null);

        // combine gesture here
        GestureJni.gestureCombine(xBufA, yBufA, sizeA, xBufB, yBufB, sizeB);

        // The new pattern keeps A's stroke count, but only the first stroke receives points.
        GesPattern p = new GesPattern();
        for (int i = 0; i < patternA.getStrokeCount(); i++){
            p.addStroke();
        }
        GesStroke stk = p.getStroke(0);
        for (int j = 0; j < sizeA; j++){
            stk.add(new GesPoint(xBufA[j], yBufA[j]));
        }

        LogAdapter.d("PatternA: stokes=" + patternA.getStrokeCount() + ", total points=" + patternA.getTotalPoint());
        LogAdapter.d("PatternB: stokes=" + patternB.getStrokeCount() + ", total points=" + patternB.getTotalPoint());
        LogAdapter.d("After combine: stokes=" + p.getStrokeCount() + ", total points=" + p.getTotalPoint());

        return p;
    }

    // compress: drop points closer than dis to the last kept point
    public static GesPattern compressGesture(GesPattern pattern, float dis) {
        // Works stroke by stroke and always keeps each stroke's first point and its stroke count.
        // The point count is not validated. For example, with dis 5, the points (0,0), (3,4),
        // (6,1) keep (0,0) and (6,1): (3,4) moves under 5 on both axes, while (6,1) moves 6 on x.
        if (pattern == null) {
            return null;
        }

        LogAdapter.d("Compress argument: " + dis);
        LogAdapter.d("Before compress: stroke: " + pattern.getStrokeCount() + ", points: " + pattern.getTotalPoint());
        GesPattern output = new GesPattern();
        for (int i=0; i<pattern.getStrokeCount(); ++i) {
            GesStroke stk = pattern.getStroke(i);
            // An empty stroke stays empty, as normalizeGesture and combineGesture leave them.
            if (stk.isEmpty()) {
                output.addStroke();
                continue;
            }

            GesPoint lastPoint = stk.get(0);
            GesStroke so = new GesStroke();
            so.addPoint(lastPoint);

            for (int i2 = 1; i2<stk.size(); ++i2) {
                GesPoint point = stk.get(i2);

                // A point is kept when either axis alone reaches dis, measured from the last kept
                // point rather than the previous raw point.
                if (Math.abs(point.x - lastPoint.x) >= dis
                        || Math.abs(point.y - lastPoint.y) >= dis) {
                    lastPoint = point;
                    so.addPoint(lastPoint);
                }
            }

            output.add(so);
        }
        LogAdapter.d("After compress: stroke: " + output.getStrokeCount() + ", points: " + output.getTotalPoint());

        return output;
    }


    /**
     * Returns a normalized copy of the pattern, or null if the pattern is invalid.
     */
    public static GesPattern normalizeGesture(GesPattern pattern) {
        String  result = isValidGesture(pattern);
        if (result != "") {
            LogAdapter.e(result);
            return null;
        }

        // Flattens the strokes in order, the same way getData does, so the native routine sees one
        // continuous point list.
        int size = pattern.getTotalPoint();
        short[] xBuf = new short[size];
        short[] yBuf = new short[size];
        int idx = 0;
        for (int i=0; i<pattern.getStrokeCount(); ++i) {
            GesStroke stk = pattern.getStroke(i);
            for (int i2=0; i2<stk.size(); ++i2) {
                xBuf[idx] = (short)stk.getPoint(i2).x;
                yBuf[idx] = (short)stk.getPoint(i2).y;
                ++idx;
            }
        }

        // The native routine rewrites xBuf and yBuf in place. The rebuilt pattern takes its
        // coordinates from these arrays.
        GestureJni.gestureNormalize(xBuf, yBuf, size);

        GesPattern pat = new GesPattern();
        for (int i=0; i<pattern.getStrokeCount(); ++i) {
            pat.addStroke();
        }
        GesStroke stk = pat.getStroke(0);
        for (int i=0; i<size; ++i) {
            stk.addPoint(new GesPoint(xBuf[i], yBuf[i]));
        }

        return pat;
    }

    /**
     * Linear search of gestureListOfAll. Custom slot numbers 1–15 are not in the list, so this
     * returns false for them.
     */
    public static boolean isValidGesture(int c) {
        boolean isValid = false;
        for (int i=0; i<gestureListOfAll.length; ++i) {
            if (gestureListOfAll[i] == c) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    public static boolean isRegularGesture(int c) {
        // Every id in gestureListOfAll is at least '3' (51), above the custom range 1–15, so in
        // practice this equals isValidGesture(c).
        if (isValidGesture(c) && (!isCustomGesture(c))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCustomGesture(int c) {
        if (c >= 1 && c <= Gesture.MAX_CUSTOM_GESTURE_COUNT) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * get the wakeup gesture type and data from driver
     * @return  GesWakeupInfo
     */
    public static GesWakeupInfo getWakeupGestureInfo() {
        // The native buffer layout is: byte 0 = type; byte 1 = point count; byte 2 = protocol in
        // bits 0–2, with 0x2 in the high nibble meaning multi-stroke; 4 bytes per point from byte
        // 4; then one stroke-end index per stroke. It returns with an empty pattern when the type
        // is 0, the count is 0, or the count exceeds 126.
        int ret = 0;
        GesWakeupInfo winfo = new GesWakeupInfo();
        winfo.type = 0;
        byte[] buf = new byte[588];

        ret = GestureJni.getGestureDataNative(buf);
        if (ret >= 0) {
            // type stays 0 when the native read fails, which ends the method at the next check.
            winfo.type = buf[0]&0xFF;
            winfo.protocol = buf[2]&0x07;
        }
        LogAdapter.d(Utils.ToString(buf,0,4));

        if (winfo.type == 0) {
            return winfo;
        }

        LogAdapter.d(Utils.ToString(buf));

        int pointCount = buf[1] & 0xFF;
        boolean hasMultiStroke = (buf[2]&0xF0) == 0x20;
        if (pointCount > MAX_POINTS_OF_PATTERN) {
            LogAdapter.e("Invalid wakup data!(points count excceed max points count "
             + MAX_POINTS_OF_PATTERN + ")");
            return winfo;
        }

        if (pointCount == 0) {
            return winfo;
        }

        int curStroke = 0;
        winfo.pattern.addStroke();
        GesStroke stk = winfo.pattern.getStroke(curStroke);

        for (int i=0; i<pointCount; ++i) {
            // x and y are 16-bit values stored low byte first. For example, bytes 0x38, 0x04 give
            // 1080.
            int x = (buf[4+i*4]&0xFF) + ((buf[4+i*4+1]&0xFF) << 8);
            int y = (buf[4+i*4+2]&0xFF) + ((buf[4+i*4+3]&0xFF) << 8);
            stk.add(new GesPoint(x, y));

            // multi stroke
            if ( hasMultiStroke
                    && buf[4+pointCount*4+curStroke] == i ) {
                ++curStroke;
                winfo.pattern.addStroke();
                stk = winfo.pattern.getStroke(curStroke);
            }
        }

        LogAdapter.d(winfo.pattern.toString());

        return winfo;
    }

    /**
     * get regular gesture list which is enable
     * @return the enabled gestures, or null on failure
     */
    public static int[] getRegularGestureList() {
        // get the regular support gesture list from guitar
        byte[] buffer = new byte[6];
        // Reads 6 bytes that must sum to zero. Bit i%8 of byte i/8 enables product[i]. For
        // example, list position 10 is byte 1, bit 2.
        if (GestureJni.i2cReadRegister(REG_REGULAR_GESTURE, buffer, buffer.length) < 0) {
            LogAdapter.e("I2c read failed!");
            return null;
        }

        // checksum
        if (calcChecksum(buffer, 0, buffer.length) != 0) {
            LogAdapter.e("Checksum is error!");
            return null;
        }

        // getProduct name
        GesChipInfo icinfo = Gesture.getChipInfo();
        if (!productMap.containsKey(icinfo.pid)) {
            LogAdapter.e("Product not exist! (PID: " + icinfo.pid + ")");
            return null;
        } else {
            LogAdapter.d("PID: " + icinfo.pid);
        }

        int[] product = productMap.get(icinfo.pid);
        // In the worst case, the PID "970" list with every bit set gives 27 non-key ids plus the 4
        // expanded keys = 31, exactly this capacity.
        int[] gesList = new int[gestureListOfAll.length];
        int gesCount = 0;
        boolean hasKey = false;

        for (int i=0; i<product.length; ++i) {
            if ((buffer[i/8] & (1<<(i%8))) != 0) {
                if (product[i] == GESTURE_KEY0
                        || product[i] == GESTURE_KEY1
                        || product[i] == GESTURE_KEY2
                        || product[i] == GESTURE_KEY3) {
                    // A later key entry is not listed again.
                    if (hasKey) {
                        continue;
                    }
                    hasKey = true;
                    gesList[gesCount++] = GESTURE_KEY0;
                    gesList[gesCount++] = GESTURE_KEY1;
                    gesList[gesCount++] = GESTURE_KEY2;
                    gesList[gesCount++] = GESTURE_KEY3;
                } else {
                    gesList[gesCount++] = product[i];
                }
            }
        }

        int[] ret = new int[gesCount];
        for (int i=0; i<ret.length; ++i) {
            ret[i] = gesList[i];
        }
        return ret;
    }

    /**
     * Ids outside gestureListOfAll, including custom slot numbers, are shown as a bracketed number
     * such as "[5]".
     */
    public static String gestureToString(int idx) {
        // invalid gesture
        if (!isValidGesture(idx)) {
            return "[" + idx + "]";
        }

        String s = "";
        switch(idx) {
            case GESTURE_DBL_DOWN:
                s = "DBL-DOWN";
                break;

            case GESTURE_DBL_UP:
                s = "DBL-UP";
                break;

            case GESTURE_RIGHT:
                s = "RIGHT";
                break;

            case GESTURE_DOWN:
                s = "DOWN";
                break;

            case GESTURE_UP:
                s = "UP";
                break;

            case GESTURE_LEFT:
                s = "LEFT";
                break;

            case GESTURE_KEY0:
                s = "K0";
                break;

            case GESTURE_KEY1:
                s = "K1";
                break;

            case GESTURE_KEY2:
                s = "K2";
                break;

            case GESTURE_KEY3:
                s = "K3";
                break;

            case GESTURE_DBL_CLK:
                s = "DBL-CLK";
                break;

            default:
                // Character ids print as their character, for example 'm' prints as "m".
                s = "" + (char)idx;
                break;
        }
        return s;
    }


    /**
     * The ids accepted by isValidGesture. It also serves as the bitmap order for PID "970", so
     * reordering it changes which bit enables which gesture.
     */
    public static final int[] gestureListOfAll = {
            GESTURE_3,
            GESTURE_6,
            GESTURE_A,
            GESTURE_B,
            GESTURE_C,
            GESTURE_D,
            GESTURE_E,
            GESTURE_G,
            GESTURE_H,
            GESTURE_M,
            GESTURE_N,
            GESTURE_O,
            GESTURE_Q,
            GESTURE_S,
            GESTURE_V,
            GESTURE_W,
            GESTURE_Y,
            GESTURE_Z,
            GESTURE_MORE,
            GESTURE_XOR,
            GESTURE_LEFT,
            GESTURE_RIGHT,
            GESTURE_UP,
            GESTURE_DOWN,
            GESTURE_DBL_CLK,
            GESTURE_KEY0, GESTURE_KEY1, GESTURE_KEY2, GESTURE_KEY3,
            GESTURE_DBL_DOWN, GESTURE_DBL_UP
    };
    /**
     * The position in this list is the bit index in the regular-gesture bitmap. For example,
     * GESTURE_C is byte 0 bit 0, and GESTURE_KEY0 at position 15 is byte 1 bit 7.
     */
    private static final int[] GT9159_gestureList = {
        GESTURE_C,
        GESTURE_E,
        GESTURE_M,
        GESTURE_O,
        GESTURE_W,
        GESTURE_RIGHT,
        GESTURE_UP,
        GESTURE_LEFT,
        GESTURE_DOWN,
        GESTURE_DBL_CLK,
        GESTURE_V,
        GESTURE_MORE,
        GESTURE_XOR,
        GESTURE_S,
        GESTURE_Z,
        GESTURE_KEY0,
    };

    /**
     * Bitmap order for the "1151" product. GESTURE_DBL_CLK at position 18 is enabled by byte 2,
     * bit 2.
     */
    private static final int[] GT1151_gestureList = {
        GESTURE_C,
        GESTURE_E,
        GESTURE_M,
        GESTURE_O,
        GESTURE_W,
        GESTURE_RIGHT,
        GESTURE_UP,
        GESTURE_LEFT,
        GESTURE_DBL_UP,
        GESTURE_DBL_DOWN,
        GESTURE_V,
        GESTURE_MORE,
        GESTURE_XOR,
        GESTURE_S,
        GESTURE_Z,
        GESTURE_DOWN,
        GESTURE_KEY0, GESTURE_KEY1,GESTURE_DBL_CLK,
    };

    /**
     * Maps the PID string from getChipInfo to the list that gives each bitmap bit its gesture id.
     * It is filled once in an instance-initializer block of an anonymous HashMap subclass.
     */
    private static final HashMap<String, int[]> productMap = new HashMap<String, int[]>() {
        // HashMap is Serializable, so the anonymous subclass declares its own serial version id.
        private static final long serialVersionUID = 1L;

        {
            put("9159", GT9159_gestureList);
            put("970", gestureListOfAll);
            put("1151", GT1151_gestureList);
        }
    };

    /**
     * Same values as the field initializers, reapplied when GT9XX is detected.
     */
    private static void initGT9XX() {
        REG_RESOLUTION       = 0x8048;
        REG_DRIVERNUM        = 0x8062;
        REG_IC_VERSION       = 0x8140;
        REG_CMD              = 0x8040;
        REG_CMD_DATA         = 0x8046;
        REG_INPUT_GESTURE    = 0xBFFC;
        REG_DATA_BUFFER      = 0xAB10;
        REG_REGULAR_GESTURE  = 0x81AA;
    }

    /**
     * GT1X addresses. Each register except REG_IC_VERSION and REG_CMD differs from the GT9XX set.
     */
    private static void initGT1X() {
        REG_RESOLUTION       = 0x8051;
        REG_DRIVERNUM        = 0x807E;
        REG_IC_VERSION       = 0x8140;
        REG_CMD              = 0x8040;
        REG_CMD_DATA         = 0x8041;
        REG_INPUT_GESTURE    = 0xAB38;
        REG_DATA_BUFFER      = 0x9510;
        REG_REGULAR_GESTURE  = 0x801A;
    }

    /**
     * Number of complete handshake attempts each flash operation makes before giving up.
     */
    private static final int RETRY_TIMES = 3;
    /**
     * Total polling budget in milliseconds. The wait loops spend it in 20 ms steps, giving 50
     * polls, about one second.
     */
    private static final int WAIT_STATUS_TIME = 1000;
    /**
     * Size of one gesture record, and also the stride between records in the controller's data
     * buffer.
     */
    private static final int GESTURE_DATA_SIZE = 256;

    private static final byte IIC_CMD_EMPTY = 0;        /* empty command */
    private static final byte IIC_CMD1      = 0x31;     /* Add gesture string */
    private static final byte IIC_CMD2      = 0x32;     /* Write gesture string to IC */
    private static final byte IIC_CMD3      = 0x33;     /* Write gesture string done */
    private static final byte IIC_CMD4      = 0x34;     /* Operation finished */
    private static final byte IIC_CMD5      = 0x35;     /* Remove all the custom gesture string */
    private static final byte IIC_CMD7      = 0x37;     /* Remove a custom gesture string */
    private static final byte IIC_CMD9      = 0x39;     /* Read custom gesture string from IC */

    /**
     * The value waitStatusWithResult expects in REG_CMD_DATA once the controller reports 0x34.
     */
    private static final byte IIC_STATUS_SUCCESS = 0x55;


    /**
     * The record layout is: [0] slot, [1] stroke count, [2] total points n, x bytes at 3..3+n-1, y
     * bytes at 3+n..3+2n-1, checksum at 3+2n. For example, n = 3 puts x at 3–5, y at 6–8 and the
     * checksum at 9. Later bytes stay 0 and add nothing to the sum.
     */
    private static byte[] getBytes(int idx, GesPattern pattern) {
        int strokeCount = pattern.size();
        int totalPoint = pattern.getTotalPoint();
        byte[] data = new byte[GESTURE_DATA_SIZE];
        data[0] = (byte)idx;
        data[1] = (byte)strokeCount;
        data[2] = (byte)totalPoint;

        int points = 0;
        for (int i=0; i<strokeCount; ++i) {
            GesStroke stk = pattern.getStroke(i);
            int size = stk.size();
            for (int i2=0; i2<size; ++i2) {
                data[3 + points] = (byte)stk.get(i2).x;
                data[3 + totalPoint + points] = (byte)stk.get(i2).y;
                ++points;
            }
        }

        // Stores the negated byte sum, so the whole record sums to 0 modulo 256, which
        // getCustomGesture checks. For example, a sum of 0x1234 has low byte 0x34, so 0xCC is
        // stored, and 0x34 + 0xCC = 0x100, whose low byte is 0.
        data[3+totalPoint*2] = (byte)(0 - calcChecksum(data, 0, 3 + totalPoint*2));
        return data;
    }


    /**
     * Returns an empty string when the pattern is usable, otherwise a message that callers log. It
     * checks only for null and a total point count within 3–126.
     */
    private static String isValidGesture(GesPattern pattern) {
        if (pattern == null) {
            return "Gesture data is null!";
        }

        int points = pattern.getTotalPoint();
        if (points < MIN_POINTS_OF_PATTERN || points > MAX_POINTS_OF_PATTERN) {
            return "Points of Gesture is valid!(Range["
                            + MIN_POINTS_OF_PATTERN + "~" + MAX_POINTS_OF_PATTERN + "], Gesture size: "
                            + points + ")";
        }

        return "";
    }

    /**
     * Checks only the upper bound of 255, the largest value a record byte can hold.
     */
    private static boolean isNormalized(GesPattern pattern) {
        int strokeCount = pattern.getStrokeCount();
        for (int i=0; i<strokeCount; ++i) {
            GesStroke stk = pattern.getStroke(i);
            int size = stk.size();
            for (int i2=0; i2<size; ++i2) {
                if (stk.get(i2).x > 255 || stk.get(i2).y > 255) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies every point, stroke after stroke, into xbuf and ybuf, which must hold getTotalPoint
     * entries. When strokePos is non-null, it receives each stroke's last flat index. Returns the
     * stroke count.
     */
    private static int getData(GesPattern pattern, short[]xbuf, short[] ybuf, int[] strokePos) {
        int count = 0;
        for(int i = 0; i < pattern.getStrokeCount(); i++) {
            GesStroke stroke = pattern.getStroke(i);
            for(int j = 0; j < stroke.size(); j++) {
                xbuf[count] = (short)stroke.get(j).x;
                ybuf[count] = (short)stroke.get(j).y;
                count++;
            }
            if (strokePos != null) {
                strokePos[i] = count - 1;
            }
        }
        return pattern.getStrokeCount();
    }

    /**
     * GT9XX form: the command byte goes first to REG_CMD_DATA, then to REG_CMD. Success means the
     * two write results add up to a positive value.
     */
    private static boolean gt9xxSendCommand(byte type) {
        byte[] buffer = new byte[2];
        buffer[0] = type;
        int ret = 0;

        ret += GestureJni.i2cWriteRegister(REG_CMD_DATA, buffer, 1);
        ret += GestureJni.i2cWriteRegister(REG_CMD, buffer, 1);

        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * GT1X form: writes 0 and the negated command as two bytes to REG_CMD_DATA, then the command
     * to REG_CMD. For example, 0x31 pairs with 0xCF, and 0x31 + 0xCF = 0x100, whose low byte is 0.
     */
    private static boolean gt1xSendCommand(byte type) {
        byte[] buffer = new byte[2];
        buffer[0] = 0;
        buffer[1] = (byte)(0 - type);
        int ret = 0;

        ret += GestureJni.i2cWriteRegister(REG_CMD_DATA, buffer, 2);
        buffer[0] = type;
        ret += GestureJni.i2cWriteRegister(REG_CMD, buffer, 1);

        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * CHIP_GT9XX uses the GT9XX command format, and any other chip type uses the GT1X format,
     * matching the static initializer.
     */
    private static boolean sendCommand(byte type) {
        if (chip_type == GestureJni.CHIP_GT9XX) {
            return gt9xxSendCommand(type);
        } else {
            return gt1xSendCommand(type);
        }
    }

    /**
     * Polls REG_CMD every 20 ms, at most WAIT_STATUS_TIME/20 = 50 times, until it reads back cmd.
     * Failed reads simply keep polling.
     */
    private static boolean waitStatus(byte cmd) {
        byte[] buffer = new byte[3];

        for (int i=0; i<WAIT_STATUS_TIME/20; ++i) {
            Delay(20);
            int ret = GestureJni.i2cReadRegister(REG_CMD, buffer, 1);
            if (ret >= 0) {
                if (buffer[0] == cmd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 on success, -1 when the result byte differs from 0x55, and -2 on timeout. After
     * the status echo matches, a failed read of the result byte keeps polling.
     */
    private static int waitStatusWithResult(byte cmd) {
        byte[] buffer = new byte[2];

        int i;
        for (i = 0; i < WAIT_STATUS_TIME/20; ++i) {
            Delay(20);

            int ret = GestureJni.i2cReadRegister(REG_CMD, buffer, 1);
            if (ret < 0 || buffer[0] != cmd) {
                continue;
            }

            ret = GestureJni.i2cReadRegister(REG_CMD_DATA, buffer, 1);
            if (ret < 0) {
                continue;
            }
            break;
        }

        if (i >= WAIT_STATUS_TIME/20) {
            return -2;
        } else if (buffer[0] == IIC_STATUS_SUCCESS){
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Spins on the wall clock until ms milliseconds pass, keeping the calling thread busy the
     * whole time.
     */
    private static void Delay(int ms) {
        long startTime = Calendar.getInstance().getTimeInMillis();
        while(Calendar.getInstance().getTimeInMillis() - startTime < ms);
    }

    /**
     * Adds the bytes as signed values and keeps the low 8 bits, which gives the same result as an
     * unsigned sum. For example, 0xFF and 0x02 give -1 + 2 = 1, and 0x101 & 0xFF is also 1.
     */
    public static byte calcChecksum(byte[] buffer, int index, int len) {
        int checksum = 0;
        for (int i=0; i<len; ++i) {
            checksum += buffer[index+i];
        }
        return (byte)(checksum & 0xFF);
    }

}
