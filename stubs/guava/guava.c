/*
 * Stand-in for the native library "guava", the app's on-device AI engine, whose models and
 * licence logic are not available. Only what the app reaches, written from its Java callers in
 * DemoActivity and the processors:
 * - naGetDevInd, the licence check, refuses every device (-1), so naEatKiwi is never reached;
 * - naEatHealthy and naExercise recognise: a histogram of the input's bytes over LabelSource's
 *   classes, each class holding a tenth of the bytes or more is a result, largest share first;
 * - naEatDate detects: one box round each bright region of the frame's Y plane.
 * Each writes its own measured time in ms first. Output is little-endian, as TimedWorker's
 * buffers are.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LABEL_COUNT 10   /* the length of LabelSource's tables */
#define MAX_LABELS 5     /* the 48-byte buffer: time, count, then 5 x (index, confidence) */
#define CELL 8           /* detection works on cells of 8 x 8 output pixels */
#define BRIGHT 128       /* a cell whose mean luma reaches this is bright */

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static uint8_t *put_int(uint8_t *p, int32_t value) {
    uint32_t u = (uint32_t) value;
    p[0] = u; p[1] = u >> 8; p[2] = u >> 16; p[3] = u >> 24;
    return p + 4;
}

static uint8_t *put_float(uint8_t *p, float value) {
    int32_t bits;
    memcpy(&bits, &value, 4);
    return put_int(p, bits);
}

static void count_bytes(long long *histogram, const uint8_t *data, size_t length) {
    for (size_t i = 0; i < length; i++) histogram[data[i] * LABEL_COUNT / 256]++;
}

static void count_array(JNIEnv *env, long long *histogram, jbyteArray array) {
    if (array == NULL) return;
    jsize length = (*env)->GetArrayLength(env, array);
    jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
    count_bytes(histogram, (const uint8_t *) data, length);
    (*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
}

/* Writes time, count and the results; the first class always counts. */
static void write_labels(JNIEnv *env, jobject output, const long long *histogram, long long start) {
    uint8_t *out = (*env)->GetDirectBufferAddress(env, output);
    if (out == NULL || (*env)->GetDirectBufferCapacity(env, output) < 8 + MAX_LABELS * 8) return;
    long long total = 0;
    int order[LABEL_COUNT];
    for (int i = 0; i < LABEL_COUNT; i++) {
        total += histogram[i];
        int j = i;
        for (; j > 0 && histogram[order[j - 1]] < histogram[i]; j--) order[j] = order[j - 1];
        order[j] = i;
    }
    int count = 1;
    while (count < MAX_LABELS && histogram[order[count]] * 10 >= total && total > 0) count++;
    out = put_int(out, (int32_t) (now_ms() - start));
    out = put_int(out, count);
    for (int i = 0; i < count; i++) {
        out = put_int(out, order[i]);
        out = put_float(out, total > 0 ? (float) histogram[order[i]] / total : 0.0f);
    }
}

JNIEXPORT jint JNICALL Java_com_privitia_ondevid_DemoActivity_naGetDevInd(
        JNIEnv *env, jobject self, jstring key, jobject licence) {
    return -1;
}

JNIEXPORT void JNICALL Java_com_privitia_ondevid_DemoActivity_naEatHealthy(
        JNIEnv *env, jobject self, jobject weights, jobject output,
        jbyteArray y, jint yPixelStride, jint yRowStride,
        jbyteArray u, jint uPixelStride, jint uRowStride,
        jbyteArray v, jint vPixelStride, jint vRowStride, jint width, jint height) {
    long long start = now_ms();
    long long histogram[LABEL_COUNT] = {0};
    count_array(env, histogram, y);
    count_array(env, histogram, u);
    count_array(env, histogram, v);
    write_labels(env, output, histogram, start);
}

JNIEXPORT void JNICALL Java_com_privitia_ondevid_DemoActivity_naExercise(
        JNIEnv *env, jobject self, jobject weights, jobject output, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    uint8_t *data = NULL;
    size_t length = 0;
    if (file != NULL) {
        uint8_t chunk[65536];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, file)) > 0) {
            data = realloc(data, length + n);
            memcpy(data + length, chunk, n);
            length += n;
        }
        fclose(file);
    }
    /* Reading the file is I/O; only the recognition is timed. */
    long long start = now_ms();
    long long histogram[LABEL_COUNT] = {0};
    count_bytes(histogram, data, length);
    write_labels(env, output, histogram, start);
    free(data);
}

/*
 * The frame's size comes from the Y plane's strides and length; it is scaled to the
 * width x height given, the boxes' space. Bright cells that touch (4 ways) make one region.
 */
JNIEXPORT void JNICALL Java_com_privitia_ondevid_DemoActivity_naEatDate(
        JNIEnv *env, jobject self, jobject weights, jobject output, jint maxDetections, jint rotation,
        jint height, jint width, jbyteArray y, jint yPixelStride, jint yRowStride,
        jbyteArray u, jint uPixelStride, jint uRowStride,
        jbyteArray v, jint vPixelStride, jint vRowStride) {
    long long start = now_ms();
    uint8_t *out = (*env)->GetDirectBufferAddress(env, output);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, output);
    if (out == NULL || capacity < 8) return;
    int maxBoxes = (int) ((capacity - 8) / 16);
    if (maxDetections < maxBoxes) maxBoxes = maxDetections;

    jsize length = (*env)->GetArrayLength(env, y);
    int srcWidth = yPixelStride > 0 ? yRowStride / yPixelStride : 0;
    int srcHeight = yRowStride > 0 ? length / yRowStride : 0;
    int cols = width / CELL, rows = height / CELL, cells = cols * rows;
    int boxCount = 0;
    uint8_t *body = out + 8;
    if (srcWidth > 0 && srcHeight > 0 && cells > 0) {
        jbyte *luma = (*env)->GetByteArrayElements(env, y, NULL);
        unsigned char *bright = calloc(cells, 1);
        int *stack = malloc(sizeof(int) * cells);
        for (int r = 0; r < rows; r++) {
            int y0 = r * srcHeight / rows, y1 = (r + 1) * srcHeight / rows;
            for (int c = 0; c < cols; c++) {
                int x0 = c * srcWidth / cols, x1 = (c + 1) * srcWidth / cols;
                long long sum = 0, n = 0;
                for (int sy = y0; sy < y1; sy++)
                    for (int sx = x0; sx < x1; sx++, n++)
                        sum += (uint8_t) luma[sy * yRowStride + sx * yPixelStride];
                bright[r * cols + c] = n > 0 && sum >= (long long) BRIGHT * n;
            }
        }
        for (int seed = 0; seed < cells && boxCount < maxBoxes; seed++) {
            if (bright[seed] != 1) continue;
            int left = cols, top = rows, right = -1, bottom = -1, depth = 0;
            bright[seed] = 2;
            stack[depth++] = seed;
            while (depth > 0) {
                int cell = stack[--depth], r = cell / cols, c = cell % cols;
                if (c < left) left = c;
                if (c > right) right = c;
                if (r < top) top = r;
                if (r > bottom) bottom = r;
                int next[4] = {c > 0 ? cell - 1 : -1, c < cols - 1 ? cell + 1 : -1,
                               r > 0 ? cell - cols : -1, r < rows - 1 ? cell + cols : -1};
                for (int i = 0; i < 4; i++)
                    if (next[i] >= 0 && bright[next[i]] == 1) {
                        bright[next[i]] = 2;
                        stack[depth++] = next[i];
                    }
            }
            body = put_int(body, left * CELL);
            body = put_int(body, top * CELL);
            body = put_int(body, (right + 1) * CELL);
            body = put_int(body, (bottom + 1) * CELL);
            boxCount++;
        }
        free(stack);
        free(bright);
        (*env)->ReleaseByteArrayElements(env, y, luma, JNI_ABORT);
    }
    out = put_int(out, (int32_t) (now_ms() - start));
    put_int(out, boxCount);
}
