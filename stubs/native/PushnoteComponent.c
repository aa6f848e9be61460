/* Stand-in for the native game library: the natives of com.ea.ironmonkey.components.PushnoteComponent. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_components_PushnoteComponent_nativePushnoteReceived(JNIEnv *env, jobject self, jstring a0)
{
    stub_log(env, "PushnoteComponent.nativePushnoteReceived(%s)", STUB_STR(a0));
}

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_components_PushnoteComponent_nativeLocalnoteReceived(JNIEnv *env, jobject self, jstring a0)
{
    stub_log(env, "PushnoteComponent.nativeLocalnoteReceived(%s)", STUB_STR(a0));
}
