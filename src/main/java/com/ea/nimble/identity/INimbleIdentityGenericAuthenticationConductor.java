/*
 * Each handler receives a resolver with which the login or logout is settled.
 */
package com.ea.nimble.identity;

/**
 * Conducts a login and a logout, each settled through its resolver.
 */
public interface INimbleIdentityGenericAuthenticationConductor
{
    void handleLogin(INimbleIdentityGenericLoginResolver resolver);

    void handleLogout(INimbleIdentityGenericLogoutResolver resolver);
}
