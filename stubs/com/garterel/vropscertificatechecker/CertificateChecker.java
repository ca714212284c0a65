// Stand-in for the certificate-checker library's CertificateChecker: compares each target's certificate with
// the truststore. Already trusted: nothing to do. Accepted in the certificate map (same thumbprint, accepted):
// imported under the target's alias and the truststore saved (created as PKCS12 if missing). Otherwise:
// returned in CheckCertificateResult for the user to accept.
package com.garterel.vropscertificatechecker;

import com.integrien.alive.common.adapter3.CheckCertificateResult;
import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CertificateChecker {
    private final Collection<TargetSpecificCertificate> targets;
    private final TrustStoreMetadata trustStoreMetadata;
    private final Logger logger;

    public CertificateChecker(Collection<TargetSpecificCertificate> targets, TrustStoreMetadata trustStoreMetadata, AdapterLoggerFactory loggerFactory) {
        this.targets = targets;
        this.trustStoreMetadata = trustStoreMetadata;
        this.logger = loggerFactory.getLogger(CertificateChecker.class);
    }

    public CheckCertificateResult check(AdapterConfig adapterConfig, Map<String, CertificateConfig> certificateMap) throws Exception {
        Path path = trustStoreMetadata.getTrustStorePath();
        char[] password = trustStoreMetadata.readPassword();
        KeyStore trustStore;
        if (Files.exists(path)) {
            trustStore = KeyStore.getInstance(path.toFile(), password);
        } else {
            trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, password);
        }
        List<String> trusted = new ArrayList<>();
        for (String alias : Collections.list(trustStore.aliases())) {
            if (trustStore.isCertificateEntry(alias)) {
                trusted.add(TargetSpecificCertificate.thumbprintOf(trustStore.getCertificate(alias)));
            }
        }
        List<CertificateConfig> toAccept = new ArrayList<>();
        List<String> imported = new ArrayList<>();
        for (TargetSpecificCertificate target : targets) {
            String thumbprint = target.getThumbprint();
            if (trusted.contains(thumbprint)) {
                logger.info("Already trusted: " + target);
            } else if (certificateMap.values().stream().anyMatch(c -> c.isAccepted() && thumbprint.equalsIgnoreCase(c.getThumbprint()))) {
                trustStore.setCertificateEntry(target.getAlias(), target.getCertificate());
                imported.add(target.getAlias());
                logger.info("Imported into the truststore: " + target);
            } else {
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(target.getCertificate().getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                toAccept.add(new CertificateConfig(thumbprint, pem, false));
                logger.info("Needs acceptance: " + target);
            }
        }
        if (!imported.isEmpty()) {
            try (OutputStream out = Files.newOutputStream(path)) {
                trustStore.store(out, password);
            }
        }
        return new CheckCertificateResult(toAccept, imported);
    }
}
