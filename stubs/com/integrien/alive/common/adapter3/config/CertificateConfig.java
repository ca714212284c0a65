// Stand-in for the monitoring platform SDK's CertificateConfig: a certificate the platform knows,
// by SHA-256 thumbprint (hex, upper case), with its PEM text and whether the user accepted it.
package com.integrien.alive.common.adapter3.config;

public class CertificateConfig {
    private final String thumbprint;
    private final String pem;
    private final boolean accepted;

    public CertificateConfig(String thumbprint, String pem, boolean accepted) {
        this.thumbprint = thumbprint;
        this.pem = pem;
        this.accepted = accepted;
    }

    public String getThumbprint() { return thumbprint; }
    public String getPem() { return pem; }
    public boolean isAccepted() { return accepted; }
}
