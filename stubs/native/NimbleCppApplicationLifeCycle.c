/* Stand-in for the native game library: the natives of com.ea.nimble.bridge.NimbleCppApplicationLifeCycle. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_NimbleCppApplicationLifeCycle_onApplicationQuit(JNIEnv *env, jobject self)
{
    stub_log(env, "NimbleCppApplicationLifeCycle.onApplicationQuit()");
}

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_NimbleCppApplicationLifeCycle_onApplicationSuspend(JNIEnv *env, jobject self)
{
    stub_log(env, "NimbleCppApplicationLifeCycle.onApplicationSuspend()");
}

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_NimbleCppApplicationLifeCycle_onApplicationLaunch(JNIEnv *env, jobject self, jobject a0)
{
    stub_log(env, "NimbleCppApplicationLifeCycle.onApplicationLaunch(%s)", STUB_OBJ(a0));
}

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_NimbleCppApplicationLifeCycle_onApplicationResume(JNIEnv *env, jobject self, jobject a0)
{
    stub_log(env, "NimbleCppApplicationLifeCycle.onApplicationResume(%s)", STUB_OBJ(a0));
}

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_NimbleCppApplicationLifeCycle_onUpdateLaunchMethod(JNIEnv *env, jobject self, jobject a0)
{
    stub_log(env, "NimbleCppApplicationLifeCycle.onUpdateLaunchMethod(%s)", STUB_OBJ(a0));
}
