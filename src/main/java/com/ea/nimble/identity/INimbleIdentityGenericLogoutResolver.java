package com.ea.nimble.identity;

/**
 * Settles a generic logout; handed to native, which resolves it.
 */
public interface INimbleIdentityGenericLogoutResolver
{
}
