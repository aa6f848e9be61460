/* Stand-in for the native game library: the natives of com.ea.gp.simsmobile.SwrveWrapper. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_gp_simsmobile_SwrveWrapper_onReturnResources(JNIEnv *env, jobject self, jstring a0, jboolean a1)
{
    stub_log(env, "SwrveWrapper.onReturnResources(%s, %d)", STUB_STR(a0), (int)a1);
}
