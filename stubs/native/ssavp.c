/*
 * Stand-in for libssavp.so, the native label library behind com.belnovik.LabelTracker,
 * com.belnovik.LabelChecker and com.belnovik.ReedSolomon. A thin JNI shim: each native method
 * calls a static method of a Java stand-in in package standin (LabelTrackerStandIn,
 * LabelCheckerStandIn, ReedSolomonStandIn), passing the calling object first and then the
 * arguments as they come. FindClass inside a native method searches the class loader of the class
 * that declares it, so the stand-ins are found in the app's class loader.
 */
#include <jni.h>

#define TRACKER "standin/LabelTrackerStandIn"
#define CHECKER "standin/LabelCheckerStandIn"
#define REED_SOLOMON "standin/ReedSolomonStandIn"

/* Looks up a static method of a stand-in; on failure a Java exception is pending and NULL returned. */
static jmethodID standin(JNIEnv *env, const char *class_name, const char *name, const char *signature, jclass *class_out)
{
    *class_out = (*env)->FindClass(env, class_name);
    if (*class_out == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *class_out, name, signature);
}

JNIEXPORT jboolean JNICALL Java_com_belnovik_LabelTracker_init(JNIEnv *env, jobject thiz,
        jfloatArray qr_points, jfloatArray ovi_rect, jfloatArray hrc_rect, jfloatArray white_ref_rect,
        jint ovi_shape, jfloat scaling_factor, jfloat focal)
{
    jclass c;
    jmethodID m = standin(env, TRACKER, "init", "(Lcom/belnovik/LabelTracker;[F[F[F[FIFF)Z", &c);
    return m ? (*env)->CallStaticBooleanMethod(env, c, m, thiz, qr_points, ovi_rect, hrc_rect, white_ref_rect,
                                               ovi_shape, scaling_factor, focal) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belnovik_LabelTracker_track(JNIEnv *env, jobject thiz,
        jlong frame, jboolean decode_qr, jobject results)
{
    jclass c;
    jmethodID m = standin(env, TRACKER, "track", "(Lcom/belnovik/LabelTracker;JZLcom/belnovik/TrackingResults;)Z", &c);
    return m ? (*env)->CallStaticBooleanMethod(env, c, m, thiz, frame, decode_qr, results) : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belnovik_LabelChecker_init(JNIEnv *env, jobject thiz)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "init", "(Lcom/belnovik/LabelChecker;)V", &c);
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, thiz);
}

JNIEXPORT void JNICALL Java_com_belnovik_LabelChecker_startAnalysis(JNIEnv *env, jobject thiz)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "startAnalysis", "(Lcom/belnovik/LabelChecker;)V", &c);
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, thiz);
}

JNIEXPORT void JNICALL Java_com_belnovik_LabelChecker_shot(JNIEnv *env, jobject thiz,
        jfloat angle, jint ovi_rgb, jint ref_rgb)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "shot", "(Lcom/belnovik/LabelChecker;FII)V", &c);
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, thiz, angle, ovi_rgb, ref_rgb);
}

JNIEXPORT void JNICALL Java_com_belnovik_LabelChecker_endAnalysis(JNIEnv *env, jobject thiz)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "endAnalysis", "(Lcom/belnovik/LabelChecker;)V", &c);
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, thiz);
}

JNIEXPORT jintArray JNICALL Java_com_belnovik_LabelChecker_progress(JNIEnv *env, jobject thiz)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "progress", "(Lcom/belnovik/LabelChecker;)[I", &c);
    return m ? (jintArray) (*env)->CallStaticObjectMethod(env, c, m, thiz) : NULL;
}

JNIEXPORT jdoubleArray JNICALL Java_com_belnovik_LabelChecker_statistics(JNIEnv *env, jobject thiz)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "statistics", "(Lcom/belnovik/LabelChecker;)[D", &c);
    return m ? (jdoubleArray) (*env)->CallStaticObjectMethod(env, c, m, thiz) : NULL;
}

JNIEXPORT jint JNICALL Java_com_belnovik_LabelChecker_check(JNIEnv *env, jobject thiz)
{
    jclass c;
    jmethodID m = standin(env, CHECKER, "check", "(Lcom/belnovik/LabelChecker;)I", &c);
    return m ? (*env)->CallStaticIntMethod(env, c, m, thiz) : -1;
}

JNIEXPORT jboolean JNICALL Java_com_belnovik_ReedSolomon_decode(JNIEnv *env, jobject thiz,
        jintArray data, jint length, jint ec_symbols)
{
    jclass c;
    jmethodID m = standin(env, REED_SOLOMON, "decode", "(Lcom/belnovik/ReedSolomon;[III)Z", &c);
    return m ? (*env)->CallStaticBooleanMethod(env, c, m, thiz, data, length, ec_symbols) : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belnovik_ReedSolomon_init(JNIEnv *env, jobject thiz,
        jint primitive, jint size, jint generator_base)
{
    jclass c;
    jmethodID m = standin(env, REED_SOLOMON, "init", "(Lcom/belnovik/ReedSolomon;III)V", &c);
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, thiz, primitive, size, generator_base);
}
