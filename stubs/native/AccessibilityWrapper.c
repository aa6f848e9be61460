/* Stand-in for the native game library: the natives of com.ea.ironmonkey.AccessibilityWrapper. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT jobject JNICALL Java_com_ea_ironmonkey_AccessibilityWrapper_GetAccessibilityElementAt(JNIEnv *env, jobject self, jint a0, jint a1)
{
    stub_log(env, "AccessibilityWrapper.GetAccessibilityElementAt(%d, %d)", (int)a0, (int)a1);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_AccessibilityWrapper_OnCreateAccessibilityWrapper(JNIEnv *env, jobject self)
{
    stub_log(env, "AccessibilityWrapper.OnCreateAccessibilityWrapper()");
}
