/* Stand-in for the native game library: the natives of com.ea.ironmonkey.VideoPlayer. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_VideoPlayer_onError(JNIEnv *env, jobject self)
{
    stub_log(env, "VideoPlayer.onError()");
}

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_VideoPlayer_onFinished(JNIEnv *env, jobject self)
{
    stub_log(env, "VideoPlayer.onFinished()");
}

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_VideoPlayer_onLoaded(JNIEnv *env, jobject self)
{
    stub_log(env, "VideoPlayer.onLoaded()");
}
