/*
 * vocalfeelnative: the FFT behind NativeCodeWrapper.computeFFT.
 *
 * A frame of 2 * fftLength samples (floats in -1..1) is windowed when a window is given, turned
 * into its spectrum by an iterative radix-2 FFT, and each of the fftLength bins becomes its
 * magnitude in dB, plus the bin's weight in dB when weights are given. Full scale sits at
 * DB_MAX and the values are held to DB_MIN..DB_MAX, the scale of the charts.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define DB_MAX 52.5f
#define DB_MIN -52.5f

static void fft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double angle = -2.0 * M_PI / len;
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(angle * k), wi = sin(angle * k);
                double ur = re[i + k], ui = im[i + k];
                double vr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                double vi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k] = ur + vr; im[i + k] = ui + vi;
                re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
            }
        }
    }
}

JNIEXPORT jfloatArray JNICALL
Java_com_gartetra_vocalfeel_corelogic_NativeCodeWrapper_computeFFT(
        JNIEnv *env, jobject thiz, jint fftLength, jfloatArray inBuffer,
        jfloatArray window, jfloatArray weights) {
    int n = 2 * fftLength;
    double *re = calloc(n, sizeof(double));
    double *im = calloc(n, sizeof(double));
    float *spectrum = malloc(sizeof(float) * fftLength);
    jfloatArray result = (*env)->NewFloatArray(env, fftLength);
    if (re == NULL || im == NULL || spectrum == NULL || result == NULL) {
        free(re); free(im); free(spectrum);
        return result;
    }

    jsize inLength = (*env)->GetArrayLength(env, inBuffer);
    jfloat *in = (*env)->GetFloatArrayElements(env, inBuffer, NULL);
    jfloat *win = window ? (*env)->GetFloatArrayElements(env, window, NULL) : NULL;
    double gain = 0;
    for (int i = 0; i < n && i < inLength; i++) {
        double w = win ? win[i] : 1.0;
        re[i] = in[i] * w;
        gain += w;
    }
    if (win) (*env)->ReleaseFloatArrayElements(env, window, win, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, inBuffer, in, JNI_ABORT);

    fft(re, im, n);

    jfloat *wt = weights ? (*env)->GetFloatArrayElements(env, weights, NULL) : NULL;
    /* A full-scale sine gives a bin of amplitude 1 once scaled by half the window's sum. */
    double scale = gain > 0 ? 2.0 / gain : 0;
    for (int k = 0; k < fftLength; k++) {
        double amplitude = sqrt(re[k] * re[k] + im[k] * im[k]) * scale;
        double db = 20.0 * log10(amplitude + 1e-12) + DB_MAX;
        if (wt) db += wt[k];
        if (!(db > DB_MIN)) db = DB_MIN;
        if (db > DB_MAX) db = DB_MAX;
        spectrum[k] = (float) db;
    }
    if (wt) (*env)->ReleaseFloatArrayElements(env, weights, wt, JNI_ABORT);

    (*env)->SetFloatArrayRegion(env, result, 0, fftLength, spectrum);
    free(re); free(im); free(spectrum);
    return result;
}
