/*
 * Stand-in for the native library libRalmetroGesture.so and the touch controller it talks to
 * over I2C. The real chip and library cannot be had here, so this file simulates a GT9XX or GT1X
 * chip in memory: its register space, its identity, the command handshake that stores, reads and
 * removes custom gestures, the wakeup gesture switches and the wakeup gesture itself.
 *
 * RALMETRO_CHIP=GT9XX simulates a GT9XX chip, anything else a GT1X chip.
 * RALMETRO_WAKEUP names a text file holding the gesture that woke the device: the gesture type
 * as a decimal number on the first line, then one line per stroke of "x,y" points.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FUNC(name) Java_com_ralmetro_gesture_GestureJni_##name
#define REG_SPACE 0x10000
#define SLOT_COUNT 15
#define SLOT_SIZE 256
#define REG_CMD 0x8040
#define STATUS_SUCCESS 0x55
#define STATUS_FAILED 0xAA

static unsigned char reg[REG_SPACE];
static unsigned char slots[SLOT_COUNT][SLOT_SIZE];
static unsigned char enabled[256];
static int gt9xx;
static int regCmdData, regInput, regDataBuffer;
static int pending;

static void putChipIdentity(int regResolution, int resX, int resY, int regDriverNum,
		int driverEach, int sensors, const char *product, int ver0, int ver1,
		int regRegular, int regularCount)
{
	int i, sum = 0;
	reg[regResolution] = resX & 0xFF;
	reg[regResolution + 1] = resX >> 8;
	reg[regResolution + 2] = resY & 0xFF;
	reg[regResolution + 3] = resY >> 8;
	reg[regDriverNum] = driverEach;
	reg[regDriverNum + 1] = driverEach;
	reg[regDriverNum + 2] = ((sensors / 2) << 4) | (sensors - sensors / 2);
	memcpy(reg + 0x8140, product, strlen(product));
	reg[0x8144] = ver0;
	reg[0x8145] = ver1;
	for (i = 0; i < regularCount; ++i)
		reg[regRegular + i / 8] |= 1 << (i % 8);
	for (i = 0; i < 5; ++i)
		sum += reg[regRegular + i];
	reg[regRegular + 5] = (0 - sum) & 0xFF;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	const char *chip = getenv("RALMETRO_CHIP");
	gt9xx = chip != NULL && strcmp(chip, "GT9XX") == 0;
	if (gt9xx) {
		regCmdData = 0x8046;
		regInput = 0xBFFC;
		regDataBuffer = 0xAB10;
		/* product 9159: 16 entries in its regular gesture list */
		putChipIdentity(0x8048, 720, 1280, 0x8062, 13, 14, "9159", 0x00, 0x10, 0x81AA, 16);
	} else {
		regCmdData = 0x8041;
		regInput = 0xAB38;
		regDataBuffer = 0x9510;
		/* product 1151: 19 entries in its regular gesture list */
		putChipIdentity(0x8051, 1080, 1920, 0x807E, 15, 17, "1151", 0x21, 0x01, 0x801A, 19);
	}
	memset(slots, 0xFF, sizeof(slots));
	memset(enabled, 1, sizeof(enabled));
	return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL FUNC(getChipType)(JNIEnv *env, jclass cls)
{
	return gt9xx ? 1 : 2;
}

JNIEXPORT jstring JNICALL FUNC(getVersionString)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, gt9xx ? "libRalmetroGesture stand-in 1.0 (simulated GT9XX)"
			: "libRalmetroGesture stand-in 1.0 (simulated GT1X)");
}

JNIEXPORT jint JNICALL FUNC(i2cReadRegister)(JNIEnv *env, jclass cls, jint r, jbyteArray buf, jint len)
{
	if (r < 0 || len < 0 || r + len > REG_SPACE)
		return -1;
	(*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *)reg + r);
	return len;
}

/* 0x33: finish the pending add (0x31) or remove (0x37), 1 on success */
static int finishPending(void)
{
	unsigned char *in = reg + regInput;
	int i, sum = 0, num = in[0];

	if (num < 1 || num > SLOT_COUNT)
		return 0;
	if (pending == 0x31) {
		for (i = 0; i < SLOT_SIZE; ++i)
			sum += in[i];
		if (sum & 0xFF)
			return 0;
		memcpy(slots[num - 1], in, SLOT_SIZE);
		return 1;
	}
	if (pending == 0x37 && slots[num - 1][0] == num) {
		memset(slots[num - 1], 0xFF, SLOT_SIZE);
		return 1;
	}
	return 0;
}

static void runCommand(void)
{
	int k, cmd = reg[REG_CMD];

	/* GT9XX: the data register echoes the command; GT1X: the byte after it sums with it to 0 */
	if (gt9xx ? reg[regCmdData] != cmd : ((cmd + reg[regCmdData + 1]) & 0xFF) != 0)
		return;
	switch (cmd) {
	case 0x31:
	case 0x37:
		pending = cmd;
		reg[REG_CMD] = 0x32;
		break;
	case 0x33:
		reg[regCmdData] = finishPending() ? STATUS_SUCCESS : STATUS_FAILED;
		pending = 0;
		reg[REG_CMD] = 0x34;
		break;
	case 0x35:
		memset(slots, 0xFF, sizeof(slots));
		reg[REG_CMD] = 0x34;
		break;
	case 0x39:
		for (k = 0; k < SLOT_COUNT; ++k)
			memcpy(reg + regDataBuffer + SLOT_SIZE * (k + 1), slots[k], SLOT_SIZE);
		reg[REG_CMD] = 0x34;
		break;
	}
}

JNIEXPORT jint JNICALL FUNC(i2cWriteRegister)(JNIEnv *env, jclass cls, jint r, jbyteArray buf, jint len)
{
	if (r < 0 || len < 0 || r + len > REG_SPACE)
		return -1;
	(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)reg + r);
	if (r == REG_CMD && len > 0)
		runCommand();
	return len;
}

JNIEXPORT jint JNICALL FUNC(enableGesturePartlyNative)(JNIEnv *env, jclass cls, jboolean enable, jint type)
{
	if (type < 0 || type > 255)
		return -1;
	enabled[type] = enable;
	return 0;
}

JNIEXPORT jint JNICALL FUNC(enableGestureTotallyNative)(JNIEnv *env, jclass cls, jboolean enable)
{
	memset(enabled, enable, sizeof(enabled));
	return 0;
}

/* tag: type, point count, protocol (| 0x20 for several strokes), 0, 4 bytes a point (x, y
 * little-endian), then the index of the last point of each stroke but the last */
JNIEXPORT jint JNICALL FUNC(getGestureDataNative)(JNIEnv *env, jclass cls, jbyteArray tag)
{
	const char *path = getenv("RALMETRO_WAKEUP");
	FILE *f = path != NULL ? fopen(path, "r") : NULL;
	int len = (*env)->GetArrayLength(env, tag);
	unsigned char *t = calloc(len, 1);
	int *ends = calloc(len / 4 + 1, sizeof(int));
	char *line = NULL;
	size_t cap = 0;
	int type = -1, n = 0, strokes = 0, ret = -1, x, y, used, before, s;
	char *p;

	if (f != NULL && getline(&line, &cap, f) > 0)
		type = atoi(line);
	if (type < 0 || type > 255 || !enabled[type])
		goto out;
	while (getline(&line, &cap, f) > 0) {
		before = n;
		for (p = line; sscanf(p, "%d,%d%n", &x, &y, &used) == 2; p += used, ++n) {
			if (4 + 4 * (n + 1) > len)
				goto out;
			t[4 + 4 * n] = x & 0xFF;
			t[5 + 4 * n] = (x >> 8) & 0xFF;
			t[6 + 4 * n] = y & 0xFF;
			t[7 + 4 * n] = (y >> 8) & 0xFF;
		}
		if (n > before)
			ends[strokes++] = n - 1;
	}
	if (strokes > 1 && 4 + 4 * n + strokes - 1 > len)
		goto out;
	t[0] = type;
	t[1] = n;
	t[2] = strokes > 1 ? 0x21 : 0x01;
	for (s = 0; s + 1 < strokes; ++s)
		t[4 + 4 * n + s] = ends[s];
	(*env)->SetByteArrayRegion(env, tag, 0, len, (jbyte *)t);
	ret = 0;
out:
	if (f != NULL)
		fclose(f);
	free(line);
	free(ends);
	free(t);
	return ret;
}

/* The pattern algorithms below work on the flattened x and y arrays of every point. */
#define MATCH_MISS 256
#define MATCH_HIT 4096
#define MATCH_THRESHOLD 80

/* in place: smallest x and y become 0, the larger extent becomes 255 */
static void normalize(jshort *x, jshort *y, int n)
{
	int i, minX = x[0], minY = y[0], maxX = x[0], maxY = y[0], extent;

	for (i = 1; i < n; ++i) {
		minX = x[i] < minX ? x[i] : minX;
		minY = y[i] < minY ? y[i] : minY;
		maxX = x[i] > maxX ? x[i] : maxX;
		maxY = y[i] > maxY ? y[i] : maxY;
	}
	extent = maxX - minX > maxY - minY ? maxX - minX : maxY - minY;
	for (i = 0; i < n; ++i) {
		x[i] = extent > 0 ? (x[i] - minX) * 255 / extent : 0;
		y[i] = extent > 0 ? (y[i] - minY) * 255 / extent : 0;
	}
}

/* the point of a pattern of blen points at the place of point i of alen points */
static int samePlace(int i, int alen, int blen)
{
	return alen > 1 ? i * (blen - 1) / (alen - 1) : 0;
}

JNIEXPORT void JNICALL FUNC(gestureNormalize)(JNIEnv *env, jclass cls, jshortArray dataX, jshortArray dataY, jint length)
{
	jshort *x = (*env)->GetShortArrayElements(env, dataX, NULL);
	jshort *y = (*env)->GetShortArrayElements(env, dataY, NULL);

	if (length > 0)
		normalize(x, y, length);
	(*env)->ReleaseShortArrayElements(env, dataX, x, 0);
	(*env)->ReleaseShortArrayElements(env, dataY, y, 0);
}

JNIEXPORT jint JNICALL FUNC(gestureCustomMatch)(JNIEnv *env, jclass cls, jshortArray dataX, jshortArray dataY,
		jint alen, jshortArray pointX, jshortArray pointY, jint blen)
{
	jshort *ax = malloc(sizeof(jshort) * (alen + blen) * 2);
	jshort *ay = ax + alen, *bx = ay + alen, *by = bx + blen;
	double sum = 0, angle;
	int i, j, mean, similarity;

	(*env)->GetShortArrayRegion(env, dataX, 0, alen, ax);
	(*env)->GetShortArrayRegion(env, dataY, 0, alen, ay);
	(*env)->GetShortArrayRegion(env, pointX, 0, blen, bx);
	(*env)->GetShortArrayRegion(env, pointY, 0, blen, by);
	normalize(ax, ay, alen);
	normalize(bx, by, blen);
	for (i = 0; i < alen; ++i) {
		j = samePlace(i, alen, blen);
		sum += hypot(ax[i] - bx[j], ay[i] - by[j]);
	}
	mean = (int)(sum / alen + 0.5);
	/* every 2 units of mean distance in the 0..255 box cost one point of similarity */
	similarity = mean >= 200 ? 0 : 100 - mean / 2;
	angle = fabs(atan2(ay[alen - 1] - ay[0], ax[alen - 1] - ax[0])
			- atan2(by[blen - 1] - by[0], bx[blen - 1] - bx[0])) * 180 / M_PI;
	ax[0] = similarity;
	ax[1] = mean;
	ax[2] = (int)(angle > 180 ? 360 - angle : angle);
	(*env)->SetShortArrayRegion(env, dataX, 0, 3, ax);
	free(ax);
	return similarity >= MATCH_THRESHOLD ? MATCH_HIT : MATCH_MISS;
}

/* knows only the four swipes: one nearly straight stroke */
JNIEXPORT jint JNICALL FUNC(gestureRegularMatch)(JNIEnv *env, jclass cls, jshortArray dataX, jshortArray dataY,
		jint length, jint strokes)
{
	jshort *x = (*env)->GetShortArrayElements(env, dataX, NULL);
	jshort *y = (*env)->GetShortArrayElements(env, dataY, NULL);
	int i, dx = x[length - 1] - x[0], dy = y[length - 1] - y[0], ret = MATCH_MISS;
	double path = 0, chord = hypot(dx, dy);

	for (i = 1; i < length; ++i)
		path += hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
	if (strokes == 1 && path > 0 && chord >= path * 9 / 10) {
		if (abs(dx) >= abs(dy))
			ret = MATCH_HIT + (dx > 0 ? 0xAA : 0xBB);
		else
			ret = MATCH_HIT + (dy > 0 ? 0xAB : 0xBA);
	}
	x[0] = path > 0 ? (int)(100 - 100 * chord / path) : 100;
	x[1] = (int)chord;
	x[2] = (int)path;
	(*env)->ReleaseShortArrayElements(env, dataX, x, 0);
	(*env)->ReleaseShortArrayElements(env, dataY, y, JNI_ABORT);
	return ret;
}

/* in place in A: each point becomes the midpoint of itself and the point of B at its place */
JNIEXPORT jint JNICALL FUNC(gestureCombine)(JNIEnv *env, jclass cls, jshortArray dataX, jshortArray dataY,
		jint alen, jshortArray dataOutX, jshortArray dataOutY, jint blen)
{
	jshort *ax = (*env)->GetShortArrayElements(env, dataX, NULL);
	jshort *ay = (*env)->GetShortArrayElements(env, dataY, NULL);
	jshort *bx = (*env)->GetShortArrayElements(env, dataOutX, NULL);
	jshort *by = (*env)->GetShortArrayElements(env, dataOutY, NULL);
	int i, j;

	for (i = 0; i < alen; ++i) {
		j = samePlace(i, alen, blen);
		ax[i] = (ax[i] + bx[j]) / 2;
		ay[i] = (ay[i] + by[j]) / 2;
	}
	(*env)->ReleaseShortArrayElements(env, dataX, ax, 0);
	(*env)->ReleaseShortArrayElements(env, dataY, ay, 0);
	(*env)->ReleaseShortArrayElements(env, dataOutX, bx, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, dataOutY, by, JNI_ABORT);
	return 0;
}
