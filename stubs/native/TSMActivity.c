/* Stand-in for the native game library: the natives of com.ea.gp.simsmobile.TSMActivity. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_gp_simsmobile_TSMActivity_NotifyAudioFocusChange(JNIEnv *env, jobject self, jint a0)
{
    stub_log(env, "TSMActivity.NotifyAudioFocusChange(%d)", (int)a0);
}

JNIEXPORT void JNICALL Java_com_ea_gp_simsmobile_TSMActivity_nativeOnOpenURL(JNIEnv *env, jobject self, jstring a0)
{
    stub_log(env, "TSMActivity.nativeOnOpenURL(%s)", STUB_STR(a0));
}
