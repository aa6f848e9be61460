/* Stand-in for the native game library: the natives of csdk.glucentralservices.util.AndroidPlatform. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onApplicationEvent(JNIEnv *env, jobject self, jstring a0)
{
    stub_log(env, "AndroidPlatform.onApplicationEvent(%s)", STUB_STR(a0));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onRequestCMPConsentInfoComplete(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
    stub_log(env, "AndroidPlatform.onRequestCMPConsentInfoComplete(%lld, %d)", (long long)a0, (int)a1);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onHTTPResponse(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jobject a3)
{
    /* The body is logged as its text (the bytes as they came), not as the array's name. */
    char body[512] = "null";
    if (a2 != NULL) {
        jsize n = (*env)->GetArrayLength(env, a2);
        if (n > (jsize)sizeof body - 1) n = sizeof body - 1;
        (*env)->GetByteArrayRegion(env, a2, 0, n, (jbyte *)body);
        body[n] = 0;
    }
    stub_log(env, "AndroidPlatform.onHTTPResponse(%lld, %d, %s, %s)", (long long)a0, (int)a1, body, STUB_OBJ(a3));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onDownloadResponse(JNIEnv *env, jobject self, jlong a0, jint a1, jstring a2)
{
    stub_log(env, "AndroidPlatform.onDownloadResponse(%lld, %d, %s)", (long long)a0, (int)a1, STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onShowCMPConsentFormComplete(JNIEnv *env, jobject self, jlong a0, jboolean a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6)
{
    stub_log(env, "AndroidPlatform.onShowCMPConsentFormComplete(%lld, %d, %s, %s, %s, %s, %s)", (long long)a0, (int)a1, STUB_STR(a2), STUB_STR(a3), STUB_STR(a4), STUB_STR(a5), STUB_STR(a6));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onShowConsentComplete(JNIEnv *env, jobject self, jlong a0, jstring a1)
{
    stub_log(env, "AndroidPlatform.onShowConsentComplete(%lld, %s)", (long long)a0, STUB_STR(a1));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onConsentEvent(JNIEnv *env, jobject self, jlong a0, jstring a1)
{
    stub_log(env, "AndroidPlatform.onConsentEvent(%lld, %s)", (long long)a0, STUB_STR(a1));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_deleteConsentCallbacks(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    stub_log(env, "AndroidPlatform.deleteConsentCallbacks(%lld, %lld)", (long long)a0, (long long)a1);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onShowWebViewComplete(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2)
{
    stub_log(env, "AndroidPlatform.onShowWebViewComplete(%lld, %s, %s)", (long long)a0, STUB_STR(a1), STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onTimerEvent(JNIEnv *env, jobject self, jlong a0)
{
    stub_log(env, "AndroidPlatform.onTimerEvent(%lld)", (long long)a0);
}
