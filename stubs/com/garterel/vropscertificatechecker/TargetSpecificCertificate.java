// Stand-in for the certificate-checker library's TargetSpecificCertificate: connects over TLS to the target
// when made (trusting any chain, only to read it), keeps the leaf certificate and its SHA-256 thumbprint
// (upper-case hex), and is equal to another one with the same thumbprint.
package com.garterel.vropscertificatechecker;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TargetSpecificCertificate {
    private final String alias;
    private final String targetName;
    private final X509Certificate certificate;
    private final String thumbprint;

    public TargetSpecificCertificate(InetSocketAddress address, String alias, String targetName) throws Exception {
        this.alias = alias;
        this.targetName = targetName;
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(address.getHostString(), address.getPort())) {
            socket.startHandshake();
            certificate = (X509Certificate) socket.getSession().getPeerCertificates()[0];
        }
        thumbprint = thumbprintOf(certificate);
    }

    static String thumbprintOf(java.security.cert.Certificate certificate) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    public String getAlias() { return alias; }
    public X509Certificate getCertificate() { return certificate; }
    public String getThumbprint() { return thumbprint; }

    @Override
    public boolean equals(Object other) {
        return other instanceof TargetSpecificCertificate && thumbprint.equals(((TargetSpecificCertificate) other).thumbprint);
    }

    @Override
    public int hashCode() {
        return thumbprint.hashCode();
    }

    @Override
    public String toString() {
        return targetName + " (alias " + alias + ", SHA-256 " + thumbprint + ")";
    }
}
