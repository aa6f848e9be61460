/* Stand-in for the native game library: the natives of csdk.gluads.GluAdsNativeBridge. No game logic: each call is logged and answers a neutral value; getCurrentActivity answers the game's activity. */
#include "stub.h"

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_disableCallTracking(JNIEnv *env, jclass clazz)
{
    stub_log(env, "GluAdsNativeBridge.disableCallTracking()");
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_pauseAnzu(JNIEnv *env, jclass clazz, jlong a0)
{
    stub_log(env, "GluAdsNativeBridge.pauseAnzu(%lld)", (long long)a0);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_resumeAnzu(JNIEnv *env, jclass clazz, jlong a0)
{
    stub_log(env, "GluAdsNativeBridge.resumeAnzu(%lld)", (long long)a0);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_destroy(JNIEnv *env, jclass clazz, jlong a0)
{
    stub_log(env, "GluAdsNativeBridge.destroy(%lld)", (long long)a0);
}

JNIEXPORT jobject JNICALL Java_csdk_gluads_GluAdsNativeBridge_getCurrentActivity(JNIEnv *env, jclass clazz, jlong a0)
{
    stub_log(env, "GluAdsNativeBridge.getCurrentActivity(%lld)", (long long)a0);
    /* The game answers with the activity it runs in. */
    jclass game = (*env)->FindClass(env, "com/ea/ironmonkey/GameActivity");
    jmethodID get = (*env)->GetStaticMethodID(env, game, "GetActivity", "()Landroid/app/Activity;");
    return (*env)->CallStaticObjectMethod(env, game, get);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_initAnzuSDK(JNIEnv *env, jclass clazz, jstring a0, jstring a1, jboolean a2, jboolean a3, jboolean a4, jboolean a5, jboolean a6, jboolean a7)
{
    stub_log(env, "GluAdsNativeBridge.initAnzuSDK(%s, %s, %d, %d, %d, %d, %d, %d)", STUB_STR(a0), STUB_STR(a1), (int)a2, (int)a3, (int)a4, (int)a5, (int)a6, (int)a7);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_destroyAnzuSDK(JNIEnv *env, jclass clazz)
{
    stub_log(env, "GluAdsNativeBridge.destroyAnzuSDK()");
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_discardNativeAd(JNIEnv *env, jclass clazz, jlong a0, jstring a1)
{
    stub_log(env, "GluAdsNativeBridge.discardNativeAd(%lld, %s)", (long long)a0, STUB_STR(a1));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_loadNativeAd(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jstring a2)
{
    stub_log(env, "GluAdsNativeBridge.loadNativeAd(%lld, %s, %s)", (long long)a0, STUB_STR(a1), STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_showNativeAd(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jstring a2)
{
    stub_log(env, "GluAdsNativeBridge.showNativeAd(%lld, %s, %s)", (long long)a0, STUB_STR(a1), STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_initNativeAdImpl(JNIEnv *env, jclass clazz, jlong a0, jboolean a1, jstring a2)
{
    stub_log(env, "GluAdsNativeBridge.initNativeAdImpl(%lld, %d, %s)", (long long)a0, (int)a1, STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_setListener(JNIEnv *env, jclass clazz, jlong a0, jobject a1)
{
    stub_log(env, "GluAdsNativeBridge.setListener(%lld, %s)", (long long)a0, STUB_OBJ(a1));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_onCustomActionReceived(JNIEnv *env, jclass clazz, jlong a0, jstring a1)
{
    stub_log(env, "GluAdsNativeBridge.onCustomActionReceived(%lld, %s)", (long long)a0, STUB_STR(a1));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_onPlacementEvent(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jstring a2, jstring a3, jstring a4, jobject a5, jlong a6)
{
    stub_log(env, "GluAdsNativeBridge.onPlacementEvent(%lld, %s, %s, %s, %s, %s, %lld)", (long long)a0, STUB_STR(a1), STUB_STR(a2), STUB_STR(a3), STUB_STR(a4), STUB_OBJ(a5), (long long)a6);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_onRewardReceived(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jstring a2, jstring a3, jint a4, jstring a5)
{
    stub_log(env, "GluAdsNativeBridge.onRewardReceived(%lld, %s, %s, %s, %d, %s)", (long long)a0, STUB_STR(a1), STUB_STR(a2), STUB_STR(a3), (int)a4, STUB_STR(a5));
}
