/*
 * Declares an empty final class that has no fields, methods or behaviour.
 */
package com.ea.ironmonkey;

public final class EmptyMarkerA {}
