/*
 * Forwards the three migration conductor events to BaseNativeCallback.sendNativeCallback under a
 * fixed id. When the object is finalized, it releases the id through nativeFinalize.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.identity.INimbleIdentityMigrationAuthenticationConductor;
import com.ea.nimble.identity.INimbleIdentityMigrationLoginResolver;
import com.ea.nimble.identity.INimbleIdentityPendingMigrationResolver;

public class IdentityMigrationAuthenticationConductor implements INimbleIdentityMigrationAuthenticationConductor
{
    private int m_id;
    public IdentityMigrationAuthenticationConductor(int id)
    {
        m_id = id;
    }

    @Override
    public void finalize()
    {
        BaseNativeCallback.nativeFinalize(m_id);
    }

    @Override
    public void handleLogin(INimbleIdentityMigrationLoginResolver resolver)
    {
        BaseNativeCallback.sendNativeCallback(m_id, resolver);
    }

    @Override
    public void handleLogout()
    {
        // Sends the id alone. Login sends one argument and pending migration sends two (the
        // resolver plus null), so the three events carry different argument counts.
        BaseNativeCallback.sendNativeCallback(m_id);
    }

    @Override
    public void handlePendingMigration(INimbleIdentityPendingMigrationResolver resolver)
    {
        BaseNativeCallback.sendNativeCallback(m_id, resolver, null);
    }
}
