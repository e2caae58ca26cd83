/*
 * Stand-in for libcalfhrTaltavel.so, the native fetal-heart-rate library that
 * com.taltavel.calculatefhr.FhrTaltavel loads (not served). It implements FhrTaltavel's four
 * native methods for real: the rate is found in the audio it was given, by envelope and
 * autocorrelation. The Maven build compiles it with gcc into target/native (see pom.xml).
 *
 * Input: the wired doppler's audio as WiredMonitorActivity records it, 16000 Hz mono 16-bit, in
 * blocks. Each block is high-passed, rectified and averaged over 5 ms into an envelope at 200 Hz;
 * the last 4 s of envelope are kept. GetFhr takes the autocorrelation of that envelope over the
 * beat periods of 30..240 bpm and picks the shortest period whose correlation is near the best
 * (a beat train correlates at every multiple of its period). -1: no beat (less than 4 s heard,
 * silence, a steady sound, noise) or a rate outside the range set by Init.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define IN_HZ 16000
#define ENV_HZ 200
#define ENV_STEP (IN_HZ / ENV_HZ)   /* input samples per envelope sample */
#define ENV_LEN (4 * ENV_HZ)        /* 4 s of envelope */
#define SPAN_MIN 30                 /* the library's span of rates, bpm */
#define SPAN_MAX 240
#define MIN_CORR 0.4
#define NEAR_BEST 0.85
#define MIN_LEVEL 20.0              /* mean envelope below this: silence */
#define MIN_SWING 0.1               /* envelope swing below this part of its mean: steady */

static double env[ENV_LEN];
static int envPos = 0;              /* next write position in env */
static int envCount = 0;            /* envelope samples since Init, up to ENV_LEN */
static double acc = 0;
static int accCount = 0;
static double hpPrevIn = 0, hpPrevOut = 0;
static int rateMin = SPAN_MIN, rateMax = SPAN_MAX;

static void reset(void) {
    memset(env, 0, sizeof(env));
    envPos = envCount = accCount = 0;
    acc = hpPrevIn = hpPrevOut = 0;
}

/*
 * Init(minSpeed, maxSpeed): the part of the span 30..240 bpm that counts as a rate, in percent
 * (the app passes 0, 100: all of it); clears what was heard.
 */
JNIEXPORT jshort JNICALL Java_com_taltavel_calculatefhr_FhrTaltavel_Init(JNIEnv *env_, jobject self,
        jshort minSpeed, jshort maxSpeed) {
    int lo = minSpeed < 0 ? 0 : (minSpeed > 100 ? 100 : minSpeed);
    int hi = maxSpeed < 0 ? 0 : (maxSpeed > 100 ? 100 : maxSpeed);
    rateMin = SPAN_MIN + (SPAN_MAX - SPAN_MIN) * lo / 100;
    rateMax = SPAN_MIN + (SPAN_MAX - SPAN_MIN) * hi / 100;
    reset();
    return 0;
}

/*
 * GetAudioData(inData, afmFlag): keeps the block for GetFhr and returns its audio, which the
 * caller decimates to 4000 Hz and records. The caller passes its block length (CAL_FREQ) as the
 * second argument; it is taken as the count of samples in inData (all of inData when out of range).
 */
JNIEXPORT jshortArray JNICALL Java_com_taltavel_calculatefhr_FhrTaltavel_GetAudioData(JNIEnv *e,
        jobject self, jshortArray inData, jshort afmFlag) {
    jsize len = (*e)->GetArrayLength(e, inData);
    jsize n = (afmFlag > 0 && afmFlag <= len) ? afmFlag : len;
    jshort *in = (*e)->GetShortArrayElements(e, inData, NULL);
    for (jsize i = 0; i < n; i++) {
        double out = in[i] - hpPrevIn + 0.995 * hpPrevOut;   /* DC removed */
        hpPrevIn = in[i];
        hpPrevOut = out;
        acc += fabs(out);
        if (++accCount == ENV_STEP) {
            env[envPos] = acc / ENV_STEP;
            envPos = (envPos + 1) % ENV_LEN;
            if (envCount < ENV_LEN) {
                envCount++;
            }
            acc = 0;
            accCount = 0;
        }
    }
    jshortArray audio = (*e)->NewShortArray(e, n);
    (*e)->SetShortArrayRegion(e, audio, 0, n, in);
    (*e)->ReleaseShortArrayElements(e, inData, in, JNI_ABORT);
    return audio;
}

/* Normalised autocorrelation of the (mean-removed) envelope at lag. */
static double corr(const double *d, int lag) {
    double xy = 0, xx = 0, yy = 0;
    for (int i = 0; i + lag < ENV_LEN; i++) {
        xy += d[i] * d[i + lag];
        xx += d[i] * d[i];
        yy += d[i + lag] * d[i + lag];
    }
    return (xx > 0 && yy > 0) ? xy / sqrt(xx * yy) : 0;
}

/* GetFhr(): the rate in the last 4 s of audio, bpm; -1 with no beat or outside Init's range. */
JNIEXPORT jshort JNICALL Java_com_taltavel_calculatefhr_FhrTaltavel_GetFhr(JNIEnv *e, jobject self) {
    if (envCount < ENV_LEN) {
        return -1;
    }
    double d[ENV_LEN], mean = 0;
    for (int i = 0; i < ENV_LEN; i++) {
        d[i] = env[(envPos + i) % ENV_LEN];   /* oldest first */
        mean += d[i];
    }
    mean /= ENV_LEN;
    if (mean < MIN_LEVEL) {
        return -1;
    }
    double var = 0;
    for (int i = 0; i < ENV_LEN; i++) {
        d[i] -= mean;
        var += d[i] * d[i];
    }
    if (sqrt(var / ENV_LEN) < MIN_SWING * mean) {
        return -1;   /* a steady sound */
    }
    int lagMin = ENV_HZ * 60 / SPAN_MAX, lagMax = ENV_HZ * 60 / SPAN_MIN;
    double r[ENV_LEN];
    double best = 0;
    for (int lag = lagMin - 1; lag <= lagMax + 1; lag++) {
        r[lag] = corr(d, lag);
    }
    for (int lag = lagMin; lag <= lagMax; lag++) {
        if (r[lag] > best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
            best = r[lag];
        }
    }
    if (best < MIN_CORR) {
        return -1;
    }
    for (int lag = lagMin; lag <= lagMax; lag++) {
        if (r[lag] >= NEAR_BEST * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
            /* parabola through the peak and its neighbours for a period between lags */
            double den = r[lag - 1] - 2 * r[lag] + r[lag + 1];
            double shift = den != 0 ? 0.5 * (r[lag - 1] - r[lag + 1]) / den : 0;
            int rate = (int) lround(ENV_HZ * 60.0 / (lag + shift));
            return (rate >= rateMin && rate <= rateMax) ? rate : -1;
        }
    }
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_taltavel_calculatefhr_FhrTaltavel_getVersion(JNIEnv *e, jobject self) {
    return (*e)->NewStringUTF(e, "calfhrTaltavel stand-in 1.0");
}
