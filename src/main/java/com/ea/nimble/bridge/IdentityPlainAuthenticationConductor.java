/*
 * Forwards login and logout to BaseNativeCallback.sendNativeCallback under a fixed id, and
 * releases the id through nativeFinalize on finalization.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.identity.INimbleIdentityPlainAuthenticationConductor;

public class IdentityPlainAuthenticationConductor implements INimbleIdentityPlainAuthenticationConductor
{
    private int m_id;
    public IdentityPlainAuthenticationConductor(int id)
    {
        m_id = id;
    }

    @Override
    public void finalize()
    {
        BaseNativeCallback.nativeFinalize(m_id);
    }

    @Override
    public void handleLogin()
    {
        BaseNativeCallback.sendNativeCallback(m_id);
    }

    @Override
    public void handleLogout()
    {
        // The (Object) cast passes null as a single argument, so logout sends one value where
        // login sends none.
        BaseNativeCallback.sendNativeCallback(m_id, (Object)null);
    }
}
