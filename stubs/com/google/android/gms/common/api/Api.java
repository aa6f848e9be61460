package com.google.android.gms.common.api;

/** Stand-in for Play Services' Api: an API a client is built with. */
public final class Api
{
}
