/* Stand-in for the native game library: the natives of com.ea.eadp.foundation.ApplicationLifecycleImpl. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_eadp_foundation_ApplicationLifecycleImpl_onApplicationLaunch(JNIEnv *env, jobject self, jobject a0)
{
    stub_log(env, "ApplicationLifecycleImpl.onApplicationLaunch(%s)", STUB_OBJ(a0));
}

JNIEXPORT void JNICALL Java_com_ea_eadp_foundation_ApplicationLifecycleImpl_onApplicationSuspend(JNIEnv *env, jobject self)
{
    stub_log(env, "ApplicationLifecycleImpl.onApplicationSuspend()");
}

JNIEXPORT void JNICALL Java_com_ea_eadp_foundation_ApplicationLifecycleImpl_onApplicationResume(JNIEnv *env, jobject self)
{
    stub_log(env, "ApplicationLifecycleImpl.onApplicationResume()");
}

JNIEXPORT void JNICALL Java_com_ea_eadp_foundation_ApplicationLifecycleImpl_onApplicationQuit(JNIEnv *env, jobject self)
{
    stub_log(env, "ApplicationLifecycleImpl.onApplicationQuit()");
}
