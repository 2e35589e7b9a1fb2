package com.galroto.ee.tracker.core;

import java.security.cert.X509Certificate;

/**
 * An API to check a certificate for allowed or disallowed access.
 */
public interface ICertificateChecker {

    static final int ACCEPT_ONCE = 0;
    
    static final int ACCEPT_ALWAYS = 1;
    
    static final int REJECT = 2;
    
    /**
     * Checks if the specified certificate should be accepted as if it came from
     * a trusted host.
     * 
     * @param chain an ordered array of certificates.
     * @param authType key exchange algorithm name.
     * @return <code>ICertificateChecker.ACCEPT_ONCE</code> to accept it temporarily,
     *          <code>ICertificateChecker.ACCEPT_ALWAYS</code> to accept it permanently,
     *          and <code>ICertificateChecker.REJECT</code> to reject it. 
     */
    int acceptCertificate(X509Certificate[] chain, String authType);
    
    /**
     * Checks if the specified certificate is permanently accepted.
     * 
     * @param chain an ordered array of certificates.
     * @param authType key exchange algorithm name.
     * @return <code>true</code> if it's permanently accepted
     */
    boolean isAcceptedPermanently(X509Certificate[] chain, String authType);
    
    /**
     * Accepts the certificate permanently such that it may be trusted.
     * 
     * @param chain an ordered array of certificates.
     * @param authType key exchange algorithm name.
     */
    void acceptPermanently(X509Certificate[] chain, String authType);

}
