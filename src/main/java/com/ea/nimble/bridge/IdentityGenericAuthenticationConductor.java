/*
 * Forwards login and logout requests, each with its resolver, to
 * BaseNativeCallback.sendNativeCallback under a fixed id. When finalized, it releases the id
 * through nativeFinalize.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.identity.INimbleIdentityGenericAuthenticationConductor;
import com.ea.nimble.identity.INimbleIdentityGenericLoginResolver;
import com.ea.nimble.identity.INimbleIdentityGenericLogoutResolver;

public class IdentityGenericAuthenticationConductor implements INimbleIdentityGenericAuthenticationConductor
{
    private int m_id;
    public IdentityGenericAuthenticationConductor(int id)
    {
        m_id = id;
    }

    @Override
    public void finalize()
    {
        BaseNativeCallback.nativeFinalize(m_id);
    }

    @Override
    public void handleLogin(INimbleIdentityGenericLoginResolver resolver)
    {
        BaseNativeCallback.sendNativeCallback(m_id, resolver);
    }

    @Override
    public void handleLogout(INimbleIdentityGenericLogoutResolver resolver)
    {
        // The extra null gives logout two arguments where login sends one, so the two requests
        // send differently shaped argument lists.
        BaseNativeCallback.sendNativeCallback(m_id, resolver, null);
    }
}
