package com.ea.nimble.identity;

/**
 * Settles a migration login; handed to native, which resolves it.
 */
public interface INimbleIdentityMigrationLoginResolver
{
}
