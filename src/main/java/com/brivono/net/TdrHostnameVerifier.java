/*
 * Accepts a TLS session only when both the requested hostname and the session's peer host equal
 * the host given to the constructor.
 */
package com.brivono.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class TdrHostnameVerifier implements HostnameVerifier {
    private String hostName;

    public TdrHostnameVerifier(String host){
        this.hostName = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return (hostName.equals(hostname) && hostName.equals(session.getPeerHost()));
    }
}
