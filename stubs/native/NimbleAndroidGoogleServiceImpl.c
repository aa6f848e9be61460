/* Stand-in for the native game library: the natives of com.ea.nimble.NimbleAndroidGoogleServiceImpl. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_nimble_NimbleAndroidGoogleServiceImpl_notifyStateChange(JNIEnv *env, jobject self)
{
    stub_log(env, "NimbleAndroidGoogleServiceImpl.notifyStateChange()");
}
