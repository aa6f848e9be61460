package com.ea.nimble.identity;

/**
 * Settles a generic login; handed to native, which resolves it.
 */
public interface INimbleIdentityGenericLoginResolver
{
}
