package com.google.android.gms.common.api;

/** Stand-in for Play Services' Api: a named API a client is built with. */
public final class Api
{
    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
