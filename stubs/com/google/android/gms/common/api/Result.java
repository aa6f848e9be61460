package com.google.android.gms.common.api;

/** Stand-in for Play Services' Result. */
public interface Result
{
    Status getStatus();
}
