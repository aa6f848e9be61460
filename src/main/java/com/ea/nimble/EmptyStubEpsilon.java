/*
 * Final class with only an empty no-argument constructor and no other members.
 */
package com.ea.nimble;

public final class EmptyStubEpsilon
{
    public EmptyStubEpsilon()
    {

    }
}
