/*
 * Validates server certificates for one HTTPRequest during the TLS handshake. Each chain is first
 * checked by the platform's default X509 trust manager, which throws on failure. When the request
 * asks for basic SSL validation, any certificate past its notAfter date also marks the request as
 * closed by the SSL check and shuts it down. Once a server check gets past the platform
 * validation, the link to the request is dropped, so later calls neither check expiry nor touch
 * the request.
 */
package com.ea.ironmonkey;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class BasicTrustManager implements X509TrustManager
{
    private static final String TAG = "BasicTrustManager";
    /**
     * Null after the first checkServerTrusted that passes platform validation; the helper methods
     * below then do nothing and report no basic validation.
     */
    private HTTPRequest m_HTTPRequest;

    public BasicTrustManager(HTTPRequest parent)
    {
        m_HTTPRequest = parent;
    }

    // Platform trust manager used for standard chain validation
    private static X509TrustManager getDefaultTrustManager() throws CertificateException
    {
        try
        {
            // A null KeyStore makes the factory use the system's default trusted CAs, and the
            // first X509 manager found is used; security failures are rewrapped as
            // CertificateException so callers see one exception type.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType)
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
    {
        // Standard chain validation by the platform trust manager; the basic check below
        // additionally closes the request when a certificate has expired.
        if (cert == null || cert.length == 0 || authType == null || authType.isEmpty())
        {
            // An empty chain or auth type is rejected before the platform check runs.
            throw new CertificateException("Server certificate chain or auth type missing");
        }
        getDefaultTrustManager().checkServerTrusted(cert, authType);

        // A certificate whose notAfter is yesterday closes the request, but the loop keeps going
        // and no exception is thrown, so the handshake itself is not failed here.
        if (getDoBasicSSLValidation())
        {
            try
            {
                Date currentTime = new Date(System.currentTimeMillis());

                if (cert != null)
                {
                    for (int i = 0; i < cert.length; ++i)
                    {
                        Date notAfter = cert[i].getNotAfter();
                        if (notAfter.before(currentTime))
                        {
                            setClosedBySSLCheck(true);
                            closeThread();
                            Logging.IM_ERROR(TAG, "SSL Certificate expired! notAfter = " + notAfter.toString());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Logging.IM_WARN(TAG, "The certificate chain can't be validated, message:" + e.toString());
            }
        }
                    
        // Make sure that GC will clear down the memory, since the parent object might not be closing
        m_HTTPRequest = null;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

    public void closeThread()
    {
        if (m_HTTPRequest != null)
        {
            m_HTTPRequest.shutdown();
        }
    }
    
    /**
     * Reports false once the request link is cleared, which turns the expiry check off.
     */
    public boolean getDoBasicSSLValidation() 
    {
        if (m_HTTPRequest != null)
        {
            return m_HTTPRequest.getDoBasicSSLValidation();
        }
        else
        {
            return false;
        }
    }
    
    public void setClosedBySSLCheck(boolean value) 
    {
        if (m_HTTPRequest != null)
        {
            m_HTTPRequest.setClosedBySSLCheck(value);
        }
    }
}
