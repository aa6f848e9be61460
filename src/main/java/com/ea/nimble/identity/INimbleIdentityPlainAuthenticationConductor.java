/*
 * Login and logout handlers that take no arguments at all.
 */
package com.ea.nimble.identity;

/**
 * Conducts a login and a logout that need no resolver.
 */
public interface INimbleIdentityPlainAuthenticationConductor
{
    void handleLogin();

    void handleLogout();
}
