/* Stand-in for the native game library: the natives of com.ea.game.TSM.PlatformDownloadServiceAndroid. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_game_TSM_PlatformDownloadServiceAndroid_onDiagnostics(JNIEnv *env, jclass clazz, jint a0, jint a1, jint a2, jint a3)
{
    stub_log(env, "PlatformDownloadServiceAndroid.onDiagnostics(%d, %d, %d, %d)", (int)a0, (int)a1, (int)a2, (int)a3);
}

JNIEXPORT void JNICALL Java_com_ea_game_TSM_PlatformDownloadServiceAndroid_onDownloadEvent(JNIEnv *env, jclass clazz, jlong a0, jint a1)
{
    stub_log(env, "PlatformDownloadServiceAndroid.onDownloadEvent(%lld, %d)", (long long)a0, (int)a1);
}

JNIEXPORT void JNICALL Java_com_ea_game_TSM_PlatformDownloadServiceAndroid_onStreamDiagnostics(JNIEnv *env, jclass clazz, jint a0, jint a1, jint a2)
{
    stub_log(env, "PlatformDownloadServiceAndroid.onStreamDiagnostics(%d, %d, %d)", (int)a0, (int)a1, (int)a2);
}
