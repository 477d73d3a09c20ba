/*
 * Stand-in for the native LED-detection library dorvonix-cv-lib, which no registry serves: the
 * JNI functions com.dorvonix.core.CvManager declares, in plain C. It converts NV21 camera frames,
 * lights the LEDs to find one at a time, takes the brightest pixel of each camera frame as that
 * LED's place, and gives the places found as a layout scaled to 0..1.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int *leds;          /* the LED indexes to find, in order */
static int ledCount;
static int current = -1;   /* position in leds of the LED lit now */
static double *points;     /* x, y per LED index, scaled to 0..1; x < 0 when not found */
static int pointCount;
static int found;
static unsigned char *lastFrame;
static int lastWidth, lastHeight;

static void clear(void) {
    free(leds);
    free(points);
    free(lastFrame);
    leds = NULL;
    points = NULL;
    lastFrame = NULL;
    ledCount = pointCount = found = 0;
    current = -1;
}

static int clamp(int value) {
    return value < 0 ? 0 : value > 255 ? 255 : value;
}

/* NV21: the Y plane, then V and U interleaved for each 2x2 block. */
static int argb(const unsigned char *yuv, int width, int height, int x, int y) {
    int luma = yuv[y * width + x];
    int chroma = width * height + (y / 2) * width + (x / 2) * 2;
    int v = yuv[chroma] - 128;
    int u = yuv[chroma + 1] - 128;
    int r = clamp(luma + (1436 * v) / 1024);
    int g = clamp(luma - (352 * u + 731 * v) / 1024);
    int b = clamp(luma + (1815 * u) / 1024);
    return (int) (0xFF000000u | (unsigned) (r << 16) | (unsigned) (g << 8) | (unsigned) b);
}

JNIEXPORT void JNICALL Java_com_dorvonix_core_CvManager_start(JNIEnv *env, jobject self, jint pixelShape, jintArray ledIndexes) {
    clear();
    ledCount = (*env)->GetArrayLength(env, ledIndexes);
    leds = malloc(sizeof(int) * (ledCount > 0 ? ledCount : 1));
    (*env)->GetIntArrayRegion(env, ledIndexes, 0, ledCount, (jint *) leds);
    for (int i = 0; i < ledCount; i++) {
        if (leds[i] + 1 > pointCount) {
            pointCount = leds[i] + 1;
        }
    }
    points = malloc(sizeof(double) * 2 * (pointCount > 0 ? pointCount : 1));
    for (int i = 0; i < pointCount * 2; i++) {
        points[i] = -1;
    }
}

JNIEXPORT void JNICALL Java_com_dorvonix_core_CvManager_stop(JNIEnv *env, jobject self) {
    clear();
}

JNIEXPORT jintArray JNICALL Java_com_dorvonix_core_CvManager_convertYuv(JNIEnv *env, jobject self, jbyteArray yuv, jint width, jint height) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, yuv, NULL);
    jint *pixels = malloc(sizeof(jint) * width * height);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            pixels[y * width + x] = argb((unsigned char *) bytes, width, height, x, y);
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, bytes, JNI_ABORT);
    jintArray result = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, result, 0, width * height, pixels);
    free(pixels);
    return result;
}

/* A frame of the whole string with only the next LED to find lit (white); empty when all are done. */
JNIEXPORT jintArray JNICALL Java_com_dorvonix_core_CvManager_nextLedFrame(JNIEnv *env, jobject self) {
    current++;
    if (current >= ledCount) {
        current = ledCount;
        return (*env)->NewIntArray(env, 0);
    }
    jintArray frame = (*env)->NewIntArray(env, pointCount);
    jint white = 0xFFFFFF;
    (*env)->SetIntArrayRegion(env, frame, leds[current], 1, &white);
    return frame;
}

/* Records the brightest pixel of the camera frame as the lit LED's place; returns how many are recorded. */
JNIEXPORT jint JNICALL Java_com_dorvonix_core_CvManager_pushFrame(JNIEnv *env, jobject self, jbyteArray frame, jint width, jint height) {
    jsize length = (*env)->GetArrayLength(env, frame);
    free(lastFrame);
    lastFrame = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, frame, 0, length, (jbyte *) lastFrame);
    lastWidth = width;
    lastHeight = height;
    if (current < 0 || current >= ledCount) {
        return found;
    }
    int best = 0;
    for (int i = 1; i < width * height; i++) {
        if (lastFrame[i] > lastFrame[best]) {
            best = i;
        }
    }
    double *point = points + 2 * leds[current];
    if (point[0] < 0) {
        found++;
    }
    point[0] = width > 1 ? (double) (best % width) / (width - 1) : 0;
    point[1] = height > 1 ? (double) (best / width) / (height - 1) : 0;
    return found;
}

/* x, y, z per LED; an LED not found is placed at (-1, 1), the layouts' mark for a hidden LED. */
JNIEXPORT jdoubleArray JNICALL Java_com_dorvonix_core_CvManager_detectedLayout(JNIEnv *env, jobject self, jint size) {
    double *layout = calloc(size * 3 > 0 ? size * 3 : 1, sizeof(double));
    for (int i = 0; i < size; i++) {
        int known = i < pointCount && points[2 * i] >= 0;
        layout[3 * i] = known ? points[2 * i] : -1;
        layout[3 * i + 1] = known ? points[2 * i + 1] : 1;
    }
    jdoubleArray result = (*env)->NewDoubleArray(env, size * 3);
    (*env)->SetDoubleArrayRegion(env, result, 0, size * 3, layout);
    free(layout);
    return result;
}

/* The pixel (x, y) of the last frame where the channel most exceeds the other two; empty before any frame. */
static jdoubleArray strongest(JNIEnv *env, int shift) {
    if (lastFrame == NULL) {
        return (*env)->NewDoubleArray(env, 0);
    }
    int bestScore = -1024, bestX = 0, bestY = 0;
    for (int y = 0; y < lastHeight; y++) {
        for (int x = 0; x < lastWidth; x++) {
            int color = argb(lastFrame, lastWidth, lastHeight, x, y);
            int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
            int channel = (color >> shift) & 0xFF;
            int score = 2 * channel - (r + g + b - channel);
            if (score > bestScore) {
                bestScore = score;
                bestX = x;
                bestY = y;
            }
        }
    }
    jdouble point[2] = {bestX, bestY};
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, point);
    return result;
}

JNIEXPORT jdoubleArray JNICALL Java_com_dorvonix_core_CvManager_getPointsRed(JNIEnv *env, jobject self) {
    return strongest(env, 16);
}

JNIEXPORT jdoubleArray JNICALL Java_com_dorvonix_core_CvManager_getPointsGreen(JNIEnv *env, jobject self) {
    return strongest(env, 8);
}
