/*
 * Login and pending migration come with resolvers, while logout takes none.
 */
package com.ea.nimble.identity;

/**
 * Conducts a login, a logout and a pending migration of the identity.
 */
public interface INimbleIdentityMigrationAuthenticationConductor
{
    void handleLogin(INimbleIdentityMigrationLoginResolver resolver);

    void handleLogout();

    void handlePendingMigration(INimbleIdentityPendingMigrationResolver resolver);
}
