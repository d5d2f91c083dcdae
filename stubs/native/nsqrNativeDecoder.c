/*
 * Stand-in for libnsqrNativeDecoder.so, the native NS-QR decoder behind
 * com.lorriria.gssd.ssavp.nsqr.decoder.engine.NSQRNativeDecoder. A thin JNI shim: each static
 * native method calls the static method of the same name of standin.NSQRNativeDecoderStandIn,
 * passing the arguments as they come. FindClass inside a native method searches the class loader
 * of the class that declares it, so the stand-in is found in the app's class loader.
 */
#include <jni.h>

#define DECODER "standin/NSQRNativeDecoderStandIn"
#define NS_QUALITY "Lcom/lorriria/gssd/ssavp/nsqr/api/decoding/NSQuality;"

/* Looks up a static method of the stand-in; on failure a Java exception is pending and NULL returned. */
static jmethodID standin(JNIEnv *env, const char *name, const char *signature, jclass *class_out)
{
    *class_out = (*env)->FindClass(env, DECODER);
    if (*class_out == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *class_out, name, signature);
}

static void call_void(JNIEnv *env, const char *name)
{
    jclass c;
    jmethodID m = standin(env, name, "()V", &c);
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m);
}

static jobject call_object(JNIEnv *env, const char *name, const char *signature)
{
    jclass c;
    jmethodID m = standin(env, name, signature, &c);
    return m ? (*env)->CallStaticObjectMethod(env, c, m) : NULL;
}

static jint call_int(JNIEnv *env, const char *name)
{
    jclass c;
    jmethodID m = standin(env, name, "()I", &c);
    return m ? (*env)->CallStaticIntMethod(env, c, m) : 0;
}

JNIEXPORT void JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_initDecoder(JNIEnv *env, jclass cls)
{
    call_void(env, "initDecoder");
}

JNIEXPORT void JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_releaseDecoder(JNIEnv *env, jclass cls)
{
    call_void(env, "releaseDecoder");
}

JNIEXPORT jstring JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_decode(JNIEnv *env, jclass cls,
        jbyteArray image, jint width, jint height, jobject roi, jobject mask, jfloat max_blurriness)
{
    jclass c;
    jmethodID m = standin(env, "decode",
            "([BIILcom/lorriria/gssd/ssavp/common/image/geometry/OrientedRect;"
            "Lcom/lorriria/gssd/ssavp/nsqr/api/mask/QRMask;F)Ljava/lang/String;", &c);
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, image, width, height, roi, mask, max_blurriness) : NULL;
}

JNIEXPORT void JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_startRecordingBestNSQRResult(JNIEnv *env, jclass cls)
{
    call_void(env, "startRecordingBestNSQRResult");
}

JNIEXPORT jstring JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getQRText(JNIEnv *env, jclass cls)
{
    return (jstring) call_object(env, "getQRText", "()Ljava/lang/String;");
}

JNIEXPORT jbyteArray JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getNsData(JNIEnv *env, jclass cls)
{
    return (jbyteArray) call_object(env, "getNsData", "()[B");
}

JNIEXPORT jint JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getCodeSize(JNIEnv *env, jclass cls)
{
    return call_int(env, "getCodeSize");
}

JNIEXPORT jstring JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getErrorCorrectionLevel(JNIEnv *env, jclass cls)
{
    return (jstring) call_object(env, "getErrorCorrectionLevel", "()Ljava/lang/String;");
}

JNIEXPORT jobject JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getNSQuality(JNIEnv *env, jclass cls)
{
    return call_object(env, "getNSQuality", "()" NS_QUALITY);
}

JNIEXPORT jint JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getNSFailureCausesBitSet(JNIEnv *env, jclass cls)
{
    return call_int(env, "getNSFailureCausesBitSet");
}

JNIEXPORT jbyteArray JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getNsDataOfBestNSQRResult(JNIEnv *env, jclass cls)
{
    return (jbyteArray) call_object(env, "getNsDataOfBestNSQRResult", "()[B");
}

JNIEXPORT jobject JNICALL Java_com_lorriria_gssd_ssavp_nsqr_decoder_engine_NSQRNativeDecoder_getNsQualityOfBestNSQRResult(JNIEnv *env, jclass cls)
{
    return call_object(env, "getNsQualityOfBestNSQRResult", "()" NS_QUALITY);
}
