/* Host stand-in of native library "ffmpeg": JPEG decoding (turbojpeg) and YUV conversions. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>

typedef unsigned char u8;

/* Bilinear scale of one plane; dstep is the distance between written samples (2 for NV chroma). */
static void scale_plane(const u8 *s, int sw, int sh, u8 *d, int dw, int dh, int dstep) {
    for (int y = 0; y < dh; y++) {
        long fy = dh > 1 ? (long) y * (sh - 1) * 256 / (dh - 1) : 0;
        int y0 = fy >> 8, y1 = y0 + 1 < sh ? y0 + 1 : y0, wy = fy & 255;
        for (int x = 0; x < dw; x++) {
            long fx = dw > 1 ? (long) x * (sw - 1) * 256 / (dw - 1) : 0;
            int x0 = fx >> 8, x1 = x0 + 1 < sw ? x0 + 1 : x0, wx = fx & 255;
            int top = s[y0 * sw + x0] * (256 - wx) + s[y0 * sw + x1] * wx;
            int bot = s[y1 * sw + x0] * (256 - wx) + s[y1 * sw + x1] * wx;
            d[(y * dw + x) * dstep] = (top * (256 - wy) + bot * wy) >> 16;
        }
    }
}

/* Decodes a JPEG into Y (w x h) plus U and V scaled to cw x ch; returns the planes in one malloc'd block. */
static u8 *jpeg_to_yuv(const u8 *jpeg, int len, int *w, int *h, int *samp, int cw_div, int ch_div) {
    tjhandle tj = tjInitDecompress();
    int cs;
    u8 *out = NULL;
    if (tj && tjDecompressHeader3(tj, jpeg, len, w, h, samp, &cs) == 0) {
        int pw = tjPlaneWidth(1, *w, *samp), ph = tjPlaneHeight(1, *h, *samp);
        int cw = *w / cw_div, ch = *h / ch_div, ysz = *w * *h;
        u8 *planes = malloc(ysz + (*samp == TJSAMP_GRAY ? 0 : 2 * pw * ph));
        u8 *p[3] = {planes, planes + ysz, planes + ysz + pw * ph};
        if (tjDecompressToYUVPlanes(tj, jpeg, len, p, *w, NULL, *h, 0) == 0) {
            out = malloc(ysz + 2 * cw * ch);
            memcpy(out, planes, ysz);
            if (*samp == TJSAMP_GRAY) {
                memset(out + ysz, 128, 2 * cw * ch);
            } else {
                scale_plane(p[1], pw, ph, out + ysz, cw, ch, 1);
                scale_plane(p[2], pw, ph, out + ysz + cw * ch, cw, ch, 1);
            }
        }
        free(planes);
    }
    if (tj) tjDestroy(tj);
    return out;
}

/* ---- com.drasano.jpeg.LocalJpegPlayer ---- */
static volatile int player_ready, player_paused;

JNIEXPORT jint JNICALL Java_com_drasano_jpeg_LocalJpegPlayer_init(JNIEnv *env, jclass cls) {
    player_ready = 1;
    player_paused = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_drasano_jpeg_LocalJpegPlayer_destory(JNIEnv *env, jclass cls) {
    player_ready = 0;
}

JNIEXPORT void JNICALL Java_com_drasano_jpeg_LocalJpegPlayer_pause(JNIEnv *env, jclass cls) {
    player_paused = 1;
}

JNIEXPORT void JNICALL Java_com_drasano_jpeg_LocalJpegPlayer_resume(JNIEnv *env, jclass cls) {
    player_paused = 0;
}

/* Decodes one JPEG frame to I420 and hands it to LocalJpegPlayer.onYuvCallback. */
JNIEXPORT jint JNICALL Java_com_drasano_jpeg_LocalJpegPlayer_decode(JNIEnv *env, jclass cls, jbyteArray data, jint unused) {
    int w, h, samp;
    if (!player_ready || player_paused) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *jpeg = (*env)->GetByteArrayElements(env, data, NULL);
    u8 *yuv = jpeg_to_yuv((u8 *) jpeg, len, &w, &h, &samp, 2, 2);
    (*env)->ReleaseByteArrayElements(env, data, jpeg, JNI_ABORT);
    if (!yuv) return -1;
    int ysz = w * h, csz = (w / 2) * (h / 2);
    jbyteArray y = (*env)->NewByteArray(env, ysz), u = (*env)->NewByteArray(env, csz), v = (*env)->NewByteArray(env, csz);
    (*env)->SetByteArrayRegion(env, y, 0, ysz, (jbyte *) yuv);
    (*env)->SetByteArrayRegion(env, u, 0, csz, (jbyte *) yuv + ysz);
    (*env)->SetByteArrayRegion(env, v, 0, csz, (jbyte *) yuv + ysz + csz);
    free(yuv);
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "onYuvCallback", "(II[B[B[B)V");
    (*env)->CallStaticVoidMethod(env, cls, cb, w, h, y, u, v);
    return 0;
}

/* ---- jpegkit.JpegDecoder: planar YUV 4:2:2 ---- */
JNIEXPORT jbyteArray JNICALL Java_jpegkit_JpegDecoder_decode(JNIEnv *env, jclass cls, jbyteArray data, jintArray info) {
    int w, h, samp;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *jpeg = (*env)->GetByteArrayElements(env, data, NULL);
    u8 *yuv = jpeg_to_yuv((u8 *) jpeg, len, &w, &h, &samp, 2, 1);
    (*env)->ReleaseByteArrayElements(env, data, jpeg, JNI_ABORT);
    if (!yuv) return NULL;
    jint vals[3] = {w, h, samp};
    (*env)->SetIntArrayRegion(env, info, 0, 3, vals);
    int size = w * h + 2 * (w / 2) * h;
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) yuv);
    free(yuv);
    return out;
}

/* ---- com.drasano.ffmpeg.NativePlayer ---- */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_init(JNIEnv *env, jclass cls, jobject context, jobject handler) {
}

/* RTSP decoding does not exist on the host: fails at once. */
JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_startPlay(JNIEnv *env, jclass cls, jstring url) {
    return -1;
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_stopPlay(JNIEnv *env, jclass cls) {
}

static u8 clamp(int x) {
    return x < 0 ? 0 : x > 255 ? 255 : x;
}

/* Writes ARGB pixels (BT.601 limited range) through Bitmap.setPixels. */
JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_i420ToBitmap(JNIEnv *env, jclass cls, jbyteArray i420, jint w, jint h, jobject bitmap) {
    if ((*env)->GetArrayLength(env, i420) < w * h * 3 / 2) return -1;
    u8 *s = (u8 *) (*env)->GetByteArrayElements(env, i420, NULL);
    const u8 *us = s + w * h, *vs = us + (w / 2) * (h / 2);
    jint *px = malloc(sizeof(jint) * w * h);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int c = (s[y * w + x] - 16) * 298, k = (y / 2) * (w / 2) + x / 2;
            int d = us[k] - 128, e = vs[k] - 128;
            px[y * w + x] = 0xff000000u | clamp((c + 409 * e + 128) >> 8) << 16
                    | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((c + 516 * d + 128) >> 8);
        }
    }
    (*env)->ReleaseByteArrayElements(env, i420, (jbyte *) s, JNI_ABORT);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    free(px);
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, set, arr, 0, w, 0, 0, w, h);
    return 0;
}

/* Y copied; U and V planes of cw x h halved in height into the I420 planes. */
static void planes_to_i420(JNIEnv *env, const u8 *ys, const u8 *us, const u8 *vs, int w, int h,
                           jbyteArray y, jbyteArray u, jbyteArray v) {
    int cw = w / 2, ch = h / 2;
    u8 *tmp = malloc(2 * cw * ch);
    scale_plane(us, cw, h, tmp, cw, ch, 1);
    scale_plane(vs, cw, h, tmp + cw * ch, cw, ch, 1);
    (*env)->SetByteArrayRegion(env, y, 0, w * h, (const jbyte *) ys);
    (*env)->SetByteArrayRegion(env, u, 0, cw * ch, (jbyte *) tmp);
    (*env)->SetByteArrayRegion(env, v, 0, cw * ch, (jbyte *) tmp + cw * ch);
    free(tmp);
}

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_yuv422ToI420(JNIEnv *env, jclass cls, jbyteArray src, jint w, jint h,
                                                                         jbyteArray y, jbyteArray u, jbyteArray v) {
    if ((*env)->GetArrayLength(env, src) < w * h + 2 * (w / 2) * h) return -1;
    u8 *s = (u8 *) (*env)->GetByteArrayElements(env, src, NULL);
    planes_to_i420(env, s, s + w * h, s + w * h + (w / 2) * h, w, h, y, u, v);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    return 0;
}

/* YUYV: Y0 U Y1 V per pixel pair. */
JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_yuyvToI420(JNIEnv *env, jclass cls, jbyteArray src, jint w, jint h,
                                                                       jbyteArray y, jbyteArray u, jbyteArray v) {
    if ((*env)->GetArrayLength(env, src) < w * h * 2) return -1;
    u8 *s = (u8 *) (*env)->GetByteArrayElements(env, src, NULL);
    int cw = w / 2;
    u8 *p = malloc(w * h + 2 * cw * h), *pu = p + w * h, *pv = pu + cw * h;
    for (int r = 0; r < h; r++) {
        const u8 *row = s + r * w * 2;
        for (int x = 0; x < w; x++) p[r * w + x] = row[x * 2];
        for (int x = 0; x < cw; x++) {
            pu[r * cw + x] = row[x * 4 + 1];
            pv[r * cw + x] = row[x * 4 + 3];
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    planes_to_i420(env, p, pu, pv, w, h, y, u, v);
    free(p);
    return 0;
}

/* ---- com.drasano.ffmpeg.NativeRecorder ---- */
/* No encoder on the host: recording never starts, so callers send no frames. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativeRecorder_startRecord(JNIEnv *env, jclass cls, jstring path, jint w, jint h) {
}

JNIEXPORT jboolean JNICALL Java_com_drasano_ffmpeg_NativeRecorder_isRecordStart(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativeRecorder_addFrame(JNIEnv *env, jclass cls, jbyteArray i420, jint w, jint h) {
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativeRecorder_stopRecord(JNIEnv *env, jclass cls) {
}

/* I420 source scaled into dst as 0 I420, 1 NV21, 2 NV12 or 3 YV12. */
JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativeRecorder_yuvScale(JNIEnv *env, jclass cls, jbyteArray src, jint sw, jint sh,
                                                                       jbyteArray dst, jint dw, jint dh, jint type) {
    if ((*env)->GetArrayLength(env, src) < sw * sh * 3 / 2 || (*env)->GetArrayLength(env, dst) < dw * dh * 3 / 2) return -1;
    u8 *s = (u8 *) (*env)->GetByteArrayElements(env, src, NULL);
    u8 *d = (u8 *) (*env)->GetByteArrayElements(env, dst, NULL);
    int ysz = dw * dh, csz = (dw / 2) * (dh / 2);
    int uoff = ysz, voff = ysz + csz, step = 1;
    if (type == 1) { voff = ysz; uoff = ysz + 1; step = 2; }
    if (type == 2) { uoff = ysz; voff = ysz + 1; step = 2; }
    if (type == 3) { voff = ysz; uoff = ysz + csz; }
    const u8 *us = s + sw * sh, *vs = us + (sw / 2) * (sh / 2);
    scale_plane(s, sw, sh, d, dw, dh, 1);
    scale_plane(us, sw / 2, sh / 2, d + uoff, dw / 2, dh / 2, step);
    scale_plane(vs, sw / 2, sh / 2, d + voff, dw / 2, dh / 2, step);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
    return 0;
}

/* ---- com.drasano.ffmpeg.SoftRecorder: no encoder on the host ---- */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_SoftRecorder_initRecorder(JNIEnv *env, jclass cls, jint w, jint h, jint type, jstring path) {
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_SoftRecorder_sendFrame(JNIEnv *env, jclass cls, jbyteArray i420, jlong pts) {
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_SoftRecorder_stopRecord(JNIEnv *env, jclass cls) {
}
