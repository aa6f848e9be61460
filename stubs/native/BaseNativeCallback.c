/* Stand-in for the native game library: the natives of com.ea.nimble.bridge.BaseNativeCallback. No game logic: each call is logged and answers a neutral value. A callback's arguments are logged one by one as "SimpleClassName value" (or null), since native tells the callbacks apart by their count and types. */
#include <string.h>
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_BaseNativeCallback_nativeFinalize(JNIEnv *env, jclass clazz, jint a0)
{
    stub_log(env, "BaseNativeCallback.nativeFinalize(%d)", (int)a0);
}

JNIEXPORT void JNICALL Java_com_ea_nimble_bridge_BaseNativeCallback_sendNativeCallback(JNIEnv *env, jclass clazz, jint a0, jobjectArray a1)
{
    char args[1536] = "";
    jsize n = a1 == NULL ? 0 : (*env)->GetArrayLength(env, a1);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID simpleName = (*env)->GetMethodID(env, classClass, "getSimpleName", "()Ljava/lang/String;");
    for (jsize i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a1, i);
        size_t used = strlen(args);
        const char *sep = i == 0 ? "" : ", ";
        if (o == NULL) {
            snprintf(args + used, sizeof args - used, "%snull", sep);
            continue;
        }
        jobject name = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, o), simpleName);
        const char *type = STUB_STR(name);
        snprintf(args + used, sizeof args - used, "%s%s %s", sep, type, STUB_OBJ(o));
    }
    stub_log(env, "BaseNativeCallback.sendNativeCallback(%d, [%s])", (int)a0, args);
}
