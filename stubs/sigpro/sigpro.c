/*
 * Stand-in for Sigpro-lib, the maker's native signal library, which no registry serves:
 * a plain JNI implementation of the native methods of EEGAnalyser and SDKVersionControl
 * (plus SigproStandIn.setEdition for tests). It does real, simple work: mean removal,
 * DFT band powers, 50/60 Hz share, channel checks and mental states. Version, versionCode
 * and osType arguments are accepted and ignored; one set of results is kept and every
 * Get* returns the latest. All shared state is guarded by one mutex.
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NCH 4           /* NUM_CHANNELS */
#define NBANDS 5        /* NUM_FREQTYPES: alpha, beta, delta, theta, gamma */
#define NSTATES 4       /* NUM_MENTALSTATES */
#define NLEVELS 3       /* environment threshold levels */
#define FS 250.0        /* sampling rate, Hz */
#define LOW_MEAN 15.0   /* LOW_MEAN_THRESHOLD */
#define HIGH_MEAN 15000.0 /* HIGH_MEAN_THRESHOLD */
#define HIGH_HUM 0.08   /* HIGH_50to60Hz_MEAN_THRESHOLD */
#define HIGH_GAMMA 0.1  /* HIGH_GAMMA_MEAN_THRESHOLD */
#define ALPHA 0
#define BETA 1
#define DELTA 2
#define THETA 3
#define GAMMA 4

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define EEG(m) JNICALL Java_com_zenretix_NSBUnityAndroidPlugin_EEGAnalyser_##m
#define SDK(m) JNICALL Java_com_zenretix_NSBUnityAndroidPlugin_SDKVersionControl_##m

/* Band edges in Hz, half-open [lo, hi) so each bin falls in at most one band. */
static const double band_lo[NBANDS] = {8, 13, 1, 4, 30};
static const double band_hi[NBANDS] = {13, 30, 4, 8, 45};

static const char *const editions[] = {"BASIC", "STANDARD", "STANDARD_PLUS", "ZENRETIX"};
#define NEDITIONS 4

/* Results of the latest analysis. */
typedef struct {
    double raw[NCH * NBANDS]; /* band powers, channel after channel */
    double abdt[NBANDS];      /* averaged over channels */
    double norm[NBANDS];      /* abdt / sum(abdt) */
    double hum[NCH];          /* share of power in 48-52 and 58-62 Hz */
    jboolean ok[NCH];
    jboolean ready;
} Results;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Results res;
static double *filtered; /* NCH blocks of nfilt samples */
static int nfilt;
static double att_w[NBANDS] = {0, 1, 0, 0, 0};
static double att_min[NBANDS] = {0, 0, 0, 0, 0};
static double att_max[NBANDS] = {1, 1, 1, 1, 1};
static double env_hum[NLEVELS] = {HIGH_HUM, HIGH_HUM, HIGH_HUM};
static double env_gamma[NLEVELS] = {HIGH_GAMMA, HIGH_GAMMA, HIGH_GAMMA};
static int edition; /* index into editions, default BASIC */

/* Copies min(len, array length) interleaved values into channel-major doubles.
 * Sets *ns to samples per channel; returns NULL only when out of memory. */
static double *load(JNIEnv *env, jarray arr, jint len, int is_float, int *ns)
{
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    if (len < n) n = len < 0 ? 0 : len;
    int m = *ns = n / NCH;
    double *x = malloc(((size_t)m * NCH + 1) * sizeof *x);
    if (!x || m == 0) return x;
    void *p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
    if (!p) { free(x); return NULL; }
    for (int s = 0; s < m; s++)
        for (int c = 0; c < NCH; c++) {
            int i = s * NCH + c;
            x[c * m + s] = is_float ? ((jfloat *)p)[i] : ((jint *)p)[i];
        }
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, JNI_ABORT);
    return x;
}

/* Removes each channel's mean in place; records the raw mean absolute amplitude. */
static void remove_mean(double *x, int ns, double *meanabs)
{
    for (int c = 0; c < NCH; c++) {
        double *v = x + c * ns, sum = 0, abssum = 0;
        for (int s = 0; s < ns; s++) { sum += v[s]; abssum += fabs(v[s]); }
        if (meanabs) meanabs[c] = ns ? abssum / ns : 0;
        for (int s = 0; s < ns; s++) v[s] -= sum / ns;
    }
}

/* Band powers by plain DFT over bins 1..ns/2, power = 2|X_k|^2 / N^2. */
static void analyse(const double *x, int ns, const double *meanabs, Results *r)
{
    memset(r, 0, sizeof *r);
    double *cs = malloc(((size_t)ns + 1) * sizeof *cs), *sn = malloc(((size_t)ns + 1) * sizeof *sn);
    if (!cs || !sn) ns = 0;
    for (int n = 0; n < ns; n++) { cs[n] = cos(2 * M_PI * n / ns); sn[n] = sin(2 * M_PI * n / ns); }
    for (int c = 0; c < NCH; c++) {
        const double *v = x + c * ns;
        double total = 0, hum = 0;
        for (int k = 1; k <= ns / 2; k++) {
            double re = 0, im = 0, f = k * FS / ns;
            for (int n = 0, idx = 0; n < ns; n++) {
                re += v[n] * cs[idx];
                im -= v[n] * sn[idx];
                if ((idx += k) >= ns) idx -= ns;
            }
            double p = 2 * (re * re + im * im) / ((double)ns * ns);
            total += p;
            if ((f >= 48 && f <= 52) || (f >= 58 && f <= 62)) hum += p;
            for (int b = 0; b < NBANDS; b++)
                if (f >= band_lo[b] && f < band_hi[b]) r->raw[c * NBANDS + b] += p;
        }
        r->hum[c] = total > 0 ? hum / total : 0;
        r->ok[c] = meanabs[c] >= LOW_MEAN && meanabs[c] <= HIGH_MEAN && r->hum[c] <= HIGH_HUM;
    }
    free(cs);
    free(sn);
    double sum = 0;
    for (int b = 0; b < NBANDS; b++) {
        for (int c = 0; c < NCH; c++) r->abdt[b] += r->raw[c * NBANDS + b] / NCH;
        sum += r->abdt[b];
    }
    r->ready = JNI_TRUE;
    for (int b = 0; b < NBANDS; b++) r->norm[b] = sum > 0 ? r->abdt[b] / sum : 0;
    for (int c = 0; c < NCH; c++) r->ready = r->ready && r->ok[c];
}

/* Shared path of the Filter* and Analyse* calls. */
static void process(JNIEnv *env, jarray arr, jint len, int is_float, int do_analyse)
{
    int ns;
    double meanabs[NCH];
    Results r;
    double *x = load(env, arr, len, is_float, &ns);
    if (!x) return;
    remove_mean(x, ns, meanabs);
    if (do_analyse) analyse(x, ns, meanabs, &r);
    pthread_mutex_lock(&lock);
    free(filtered);
    filtered = x;
    nfilt = ns;
    if (do_analyse) res = r;
    pthread_mutex_unlock(&lock);
}

static Results snapshot(void)
{
    pthread_mutex_lock(&lock);
    Results r = res;
    pthread_mutex_unlock(&lock);
    return r;
}

static jfloatArray floats(JNIEnv *env, const double *v, int n)
{
    jfloat tmp[NCH * NBANDS];
    jfloatArray a = (*env)->NewFloatArray(env, n);
    for (int i = 0; i < n; i++) tmp[i] = (jfloat)v[i];
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, n, tmp);
    return a;
}

static double ratio(double num, double den) { return den > 0 ? num / den : 0; }

/* ---- EEGAnalyser ---- */

JNIEXPORT void EEG(AnalyseEEG)(JNIEnv *env, jclass cls, jintArray data, jint len, jint ver)
{ process(env, data, len, 0, 1); }

JNIEXPORT void EEG(AnalyseFloatEEG)(JNIEnv *env, jclass cls, jfloatArray data, jint len, jint ver)
{ process(env, data, len, 1, 1); }

JNIEXPORT void EEG(AnalyseEEGByVersion)(JNIEnv *env, jclass cls, jfloatArray data, jint len,
                                        jint ver, jint os)
{ process(env, data, len, 1, 1); }

JNIEXPORT void EEG(FilterEEGData)(JNIEnv *env, jclass cls, jintArray data, jint len, jint ver)
{ process(env, data, len, 0, 0); }

JNIEXPORT void EEG(FilterEEGDataByVersion)(JNIEnv *env, jclass cls, jfloatArray data, jint len,
                                           jint ver, jint os)
{ process(env, data, len, 1, 0); }

JNIEXPORT jdoubleArray EEG(GetFilteredData)(JNIEnv *env, jclass cls, jint channel)
{
    pthread_mutex_lock(&lock);
    int n = channel >= 0 && channel < NCH ? nfilt : 0;
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a && n) (*env)->SetDoubleArrayRegion(env, a, 0, n, filtered + channel * nfilt);
    pthread_mutex_unlock(&lock);
    return a;
}

/* Takes the new attention model only if all three arrays hold at least 5 values. */
JNIEXPORT void EEG(ChangeAttentionModel)(JNIEnv *env, jclass cls, jdoubleArray w,
                                         jdoubleArray min, jdoubleArray max)
{
    double nw[NBANDS], nmin[NBANDS], nmax[NBANDS];
    if (!w || !min || !max || (*env)->GetArrayLength(env, w) < NBANDS ||
        (*env)->GetArrayLength(env, min) < NBANDS || (*env)->GetArrayLength(env, max) < NBANDS)
        return;
    (*env)->GetDoubleArrayRegion(env, w, 0, NBANDS, nw);
    (*env)->GetDoubleArrayRegion(env, min, 0, NBANDS, nmin);
    (*env)->GetDoubleArrayRegion(env, max, 0, NBANDS, nmax);
    pthread_mutex_lock(&lock);
    memcpy(att_w, nw, sizeof nw);
    memcpy(att_min, nmin, sizeof nmin);
    memcpy(att_max, nmax, sizeof nmax);
    pthread_mutex_unlock(&lock);
}

/* [0] relaxation, [1] unused (0), [2] attention, [3] mental workload, each 0..100. */
JNIEXPORT jfloatArray EEG(GetMentalState)(JNIEnv *env, jclass cls, jint ver)
{
    double m[NSTATES] = {0}, num = 0, wsum = 0;
    pthread_mutex_lock(&lock);
    const double *a = res.abdt, *x = res.norm;
    if (a[ALPHA] + a[BETA] + a[DELTA] + a[THETA] + a[GAMMA] > 0) {
        m[0] = 100 * ratio(a[ALPHA], a[ALPHA] + a[BETA] + a[THETA]);
        for (int b = 0; b < NBANDS; b++) {
            double span = att_max[b] - att_min[b];
            if (span != 0) num += att_w[b] * (x[b] - att_min[b]) / span;
            wsum += fabs(att_w[b]);
        }
        double att = ratio(num, wsum);
        m[2] = 100 * (att < 0 ? 0 : att > 1 ? 1 : att);
        m[3] = 100 * ratio(a[THETA], a[THETA] + a[ALPHA]);
    }
    pthread_mutex_unlock(&lock);
    return floats(env, m, NSTATES);
}

JNIEXPORT jfloatArray EEG(GetABDTRaw)(JNIEnv *env, jclass cls, jint ver)
{ Results r = snapshot(); return floats(env, r.raw, NCH * NBANDS); }

JNIEXPORT jfloatArray EEG(GetABDT)(JNIEnv *env, jclass cls, jint ver)
{ Results r = snapshot(); return floats(env, r.abdt, NBANDS); }

JNIEXPORT jfloatArray EEG(GetABDTNorm)(JNIEnv *env, jclass cls, jint ver)
{ Results r = snapshot(); return floats(env, r.norm, NBANDS); }

JNIEXPORT jfloatArray EEG(Get5060Hz)(JNIEnv *env, jclass cls, jint ver)
{ Results r = snapshot(); return floats(env, r.hum, NCH); }

JNIEXPORT jbooleanArray EEG(GetChannelOK)(JNIEnv *env, jclass cls, jint ver)
{
    Results r = snapshot();
    jbooleanArray a = (*env)->NewBooleanArray(env, NCH);
    if (a) (*env)->SetBooleanArrayRegion(env, a, 0, NCH, r.ok);
    return a;
}

JNIEXPORT jboolean EEG(GetSignalReady)(JNIEnv *env, jclass cls, jint ver)
{ return snapshot().ready; }

/* data is "<largest 50/60 Hz share>,<largest gamma share>", spaces allowed around each. */
JNIEXPORT jboolean EEG(SetEnvironmentThreshold)(JNIEnv *env, jclass cls, jint level, jstring data)
{
    if (level < 0 || level >= NLEVELS || !data) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    if (!s) return JNI_FALSE;
    char *end, *end2;
    double hum = strtod(s, &end), gamma = 0;
    int good = end != s;
    while (good && isspace((unsigned char)*end)) end++;
    good = good && *end == ',';
    if (good) {
        gamma = strtod(end + 1, &end2);
        good = end2 != end + 1;
        while (good && isspace((unsigned char)*end2)) end2++;
        good = good && *end2 == '\0' && isfinite(hum) && isfinite(gamma);
    }
    (*env)->ReleaseStringUTFChars(env, data, s);
    if (!good) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    env_hum[level] = hum;
    env_gamma[level] = gamma;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* "5060Hz=<mean share>,gamma=<gamma share>,ok=<both within the level's thresholds>". */
JNIEXPORT jstring EEG(GetEnvironmentData)(JNIEnv *env, jclass cls, jint level)
{
    if (level < 0 || level >= NLEVELS) return NULL;
    char buf[96];
    double hum = 0;
    pthread_mutex_lock(&lock);
    for (int c = 0; c < NCH; c++) hum += res.hum[c] / NCH;
    double gamma = res.norm[GAMMA];
    int ok = hum <= env_hum[level] && gamma <= env_gamma[level];
    pthread_mutex_unlock(&lock);
    snprintf(buf, sizeof buf, "5060Hz=%.3f,gamma=%.3f,ok=%s", hum, gamma, ok ? "true" : "false");
    return (*env)->NewStringUTF(env, buf);
}

/* ---- SDKVersionControl and the test helper ---- */

static jboolean is_edition(int e)
{
    pthread_mutex_lock(&lock);
    int cur = edition;
    pthread_mutex_unlock(&lock);
    return cur == e;
}

JNIEXPORT jstring SDK(GetPluginVersion)(JNIEnv *env, jclass cls)
{
    char buf[64];
    pthread_mutex_lock(&lock);
    snprintf(buf, sizeof buf, "Sigpro stand-in 1.0 (%s)", editions[edition]);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean SDK(isBasic)(JNIEnv *env, jclass cls) { return is_edition(0); }
JNIEXPORT jboolean SDK(isStandard)(JNIEnv *env, jclass cls) { return is_edition(1); }
JNIEXPORT jboolean SDK(isStandardPlus)(JNIEnv *env, jclass cls) { return is_edition(2); }
JNIEXPORT jboolean SDK(isZenretix)(JNIEnv *env, jclass cls) { return is_edition(3); }

/* Test-only: choose the edition; unknown names are ignored. */
JNIEXPORT void JNICALL Java_com_zenretix_NSBUnityAndroidPlugin_SigproStandIn_setEdition(
    JNIEnv *env, jclass cls, jstring name)
{
    if (!name) return;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    if (!s) return;
    for (int e = 0; e < NEDITIONS; e++)
        if (strcmp(s, editions[e]) == 0) {
            pthread_mutex_lock(&lock);
            edition = e;
            pthread_mutex_unlock(&lock);
        }
    (*env)->ReleaseStringUTFChars(env, name, s);
}
