/* Stand-in for the native game library: the natives of com.ea.meltario.firebase.FirebaseWrapper. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_meltario_firebase_FirebaseWrapper_nativedumpKeyValue(JNIEnv *env, jclass clazz, jstring a0, jstring a1, jstring a2)
{
    stub_log(env, "FirebaseWrapper.nativedumpKeyValue(%s, %s, %s)", STUB_STR(a0), STUB_STR(a1), STUB_STR(a2));
}

JNIEXPORT void JNICALL Java_com_ea_meltario_firebase_FirebaseWrapper_nativeonConfigAvailable(JNIEnv *env, jclass clazz)
{
    stub_log(env, "FirebaseWrapper.nativeonConfigAvailable()");
}
