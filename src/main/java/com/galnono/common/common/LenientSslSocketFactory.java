/*
 * Apache HttpClient SSLSocketFactory whose sockets come from its own TLS context with a trust
 * manager that performs no checks, so any server certificate chain, self-signed ones included, is
 * accepted. Both createSocket overrides go to that context rather than to the truststore handed to
 * the superclass.
 */
package com.galnono.common.common;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that accepts any server certificate (e.g. self-signed ones).
 */
public class LenientSslSocketFactory extends SSLSocketFactory
{
    /**
     * Initialised before the constructor body runs; getInstance may throw
     * NoSuchAlgorithmException, which is one reason for the constructor's throws list.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    @SuppressWarnings("deprecation")
    public LenientSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        super(truststore);

        X509TrustManager tm = new X509TrustManager()
        {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
            {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return null;
            }
        };

        // No key managers, so no client certificate is offered; a null random source means the
        // default one is used.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return sslContext.getSocketFactory().createSocket();
    }
}
