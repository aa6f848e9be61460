/* Stand-in for the native game library: the natives of com.ea.easquared.GoogleNativeAdAdapter. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_easquared_GoogleNativeAdAdapter_adLoadedCallback(JNIEnv *env, jclass clazz, jlong a0, jobject a1, jint a2)
{
    stub_log(env, "GoogleNativeAdAdapter.adLoadedCallback(%lld, %s, %d)", (long long)a0, STUB_OBJ(a1), (int)a2);
}
