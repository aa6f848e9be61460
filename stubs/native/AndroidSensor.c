/* Stand-in for the native game library: the natives of com.ea.ironmonkey.AndroidSensor. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_AndroidSensor_OnSensorValue(JNIEnv *env, jclass clazz, jint a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4)
{
    stub_log(env, "AndroidSensor.OnSensorValue(%d, %f, %f, %f, %f)", (int)a0, (double)a1, (double)a2, (double)a3, (double)a4);
}
