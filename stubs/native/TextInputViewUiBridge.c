/* Stand-in for the native game library: the natives of com.ea.ironmonkey.textinputview.TextInputViewUiBridge. No game logic: each call is logged and answers a neutral value. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_textinputview_TextInputViewUiBridge_OnTextChanged(JNIEnv *env, jobject self, jbyteArray a0)
{
    /* The text comes as UTF-8 bytes: logged as text. */
    jsize n = (*env)->GetArrayLength(env, a0);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a0, NULL);
    stub_log(env, "TextInputViewUiBridge.OnTextChanged(%.*s)", (int)n, (const char *)bytes);
    (*env)->ReleaseByteArrayElements(env, a0, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_textinputview_TextInputViewUiBridge_OnTextEditFinished(JNIEnv *env, jobject self)
{
    stub_log(env, "TextInputViewUiBridge.OnTextEditFinished()");
}

JNIEXPORT void JNICALL Java_com_ea_ironmonkey_textinputview_TextInputViewUiBridge_OnTextFocusEvent(JNIEnv *env, jobject self)
{
    stub_log(env, "TextInputViewUiBridge.OnTextFocusEvent()");
}
