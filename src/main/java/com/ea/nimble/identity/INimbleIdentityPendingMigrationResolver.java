package com.ea.nimble.identity;

/**
 * Settles a pending migration; handed to native, which resolves it.
 */
public interface INimbleIdentityPendingMigrationResolver
{
}
