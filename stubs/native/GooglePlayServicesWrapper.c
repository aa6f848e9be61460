/* Stand-in for the native game library: the natives of com.ea.gp.simsmobile.GooglePlayServicesWrapper. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_gp_simsmobile_GooglePlayServicesWrapper_NativeLoginCallback(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jlong a2)
{
    stub_log(env, "GooglePlayServicesWrapper.NativeLoginCallback(%d, %d, %lld)", (int)a0, (int)a1, (long long)a2);
}

JNIEXPORT void JNICALL Java_com_ea_gp_simsmobile_GooglePlayServicesWrapper_NativeShowAchievementsResultCallback(JNIEnv *env, jobject self, jint a0, jlong a1)
{
    stub_log(env, "GooglePlayServicesWrapper.NativeShowAchievementsResultCallback(%d, %lld)", (int)a0, (long long)a1);
}
