/* Stand-in for the native game library: the natives of com.ea.nimble.HtmlAdActivity. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_nimble_HtmlAdActivity_onAdClicked(JNIEnv *env, jclass clazz)
{
    stub_log(env, "HtmlAdActivity.onAdClicked()");
}

JNIEXPORT void JNICALL Java_com_ea_nimble_HtmlAdActivity_onDismiss(JNIEnv *env, jclass clazz)
{
    stub_log(env, "HtmlAdActivity.onDismiss()");
}
