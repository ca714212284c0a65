// Stand-in for the monitoring platform SDK's CheckCertificateResult: certificates offered to the user
// for acceptance, and the truststore aliases imported during the check.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.CertificateConfig;
import java.util.List;

public class CheckCertificateResult {
    private final List<CertificateConfig> certificatesToAccept;
    private final List<String> importedAliases;

    public CheckCertificateResult(List<CertificateConfig> certificatesToAccept, List<String> importedAliases) {
        this.certificatesToAccept = certificatesToAccept;
        this.importedAliases = importedAliases;
    }

    public CheckCertificateResult() {
        this(List.of(), List.of());
    }

    public List<CertificateConfig> getCertificatesToAccept() { return certificatesToAccept; }
    public List<String> getImportedAliases() { return importedAliases; }
}
