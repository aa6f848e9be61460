/*
 * Only static native entry points. The varargs are packed into an Object array on the Java side
 * before native receives them.
 */
package com.ea.nimble.bridge;

/**
 * The way of the bridge objects to native: each callback goes with the id native gave the object
 * and its arguments as they are (native tells the callbacks apart by their count and types), and
 * the id is released when the object is collected.
 */
public class BaseNativeCallback
{
    public static native void nativeFinalize(int id);

    public static native void sendNativeCallback(int id, Object... args);
}
