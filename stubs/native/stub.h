/* Stand-in for the native game library (libapp.so), which is not part of this project. Each JNI function logs
 * its name and arguments on one line to stderr (and appends it to the file named by NATIVE_STUB_LOG, when set)
 * and returns a neutral value. It does no game logic. */
#ifndef STUB_H
#define STUB_H
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* Java string of an argument (String.valueOf), kept in a small ring of buffers for one log line. */
static const char *stub_text(JNIEnv *env, jobject o)
{
    static char ring[8][512];
    static int next;
    char *buf = ring[next++ & 7];
    if (o == NULL) return "null";
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, string, valueOf, o);
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, sizeof ring[0], "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}
#define STUB_STR(o) stub_text(env, (o))
#define STUB_OBJ(o) stub_text(env, (o))

static void stub_log(JNIEnv *env, const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    (void)env;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "native: %s\n", line);
    const char *path = getenv("NATIVE_STUB_LOG");
    if (path != NULL) {
        FILE *f = fopen(path, "a");
        if (f != NULL) { fprintf(f, "%s\n", line); fclose(f); }
    }
}
#endif
