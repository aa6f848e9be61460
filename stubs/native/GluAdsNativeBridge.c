/* Stand-in for the native game library: the natives of csdk.gluads.GluAdsNativeBridge. No game logic: each call is logged and answers a neutral value; getCurrentActivity answers the game's activity.
 * The Anzu native-ad SDK inside it acts as a plain ad service: it keeps the listener setListener hands it and
 * answers loadNativeAd with loadFinished and showNativeAd with showStarted for the placement it was given. */
#include "stub.h"

static jobject anzu_listener;

/* Tells the kept listener a placement event of the Anzu SDK (type "anzu"). */
static void anzu_event(JNIEnv *env, jstring placement, const char *status)
{
    if (anzu_listener == NULL) return;
    jclass cls = (*env)->FindClass(env, "csdk/gluads/PlacementEvent");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;Ljava/util/Map;J)V");
    jobject event = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, "anzu"), placement, (*env)->NewStringUTF(env, status), NULL, NULL, (jlong)0);
    jclass listener = (*env)->FindClass(env, "csdk/gluads/IAdvertisingListener");
    jmethodID on = (*env)->GetMethodID(env, listener, "onPlacementEvent", "(Lcsdk/gluads/PlacementEvent;)V");
    (*env)->CallVoidMethod(env, anzu_listener, on, event);
}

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
    if (anzu_listener != NULL) (*env)->DeleteGlobalRef(env, anzu_listener);
    anzu_listener = NULL;
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_discardNativeAd(JNIEnv *env, jclass clazz, jlong a0, jstring a1)
{
    stub_log(env, "GluAdsNativeBridge.discardNativeAd(%lld, %s)", (long long)a0, STUB_STR(a1));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_loadNativeAd(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jstring a2)
{
    stub_log(env, "GluAdsNativeBridge.loadNativeAd(%lld, %s, %s)", (long long)a0, STUB_STR(a1), STUB_STR(a2));
    anzu_event(env, a1, "loadFinished");
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_showNativeAd(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jstring a2)
{
    stub_log(env, "GluAdsNativeBridge.showNativeAd(%lld, %s, %s)", (long long)a0, STUB_STR(a1), STUB_STR(a2));
    anzu_event(env, a1, "showStarted");
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_initNativeAdImpl(JNIEnv *env, jclass clazz, jlong a0, jboolean a1, jstring a2)
{
    stub_log(env, "GluAdsNativeBridge.initNativeAdImpl(%lld, %d, %s)", (long long)a0, (int)a1, STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_setListener(JNIEnv *env, jclass clazz, jlong a0, jobject a1)
{
    stub_log(env, "GluAdsNativeBridge.setListener(%lld, %s)", (long long)a0, STUB_OBJ(a1));
    if (anzu_listener != NULL) (*env)->DeleteGlobalRef(env, anzu_listener);
    anzu_listener = a1 == NULL ? NULL : (*env)->NewGlobalRef(env, a1);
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
