// Stand-in for the certificate-checker library's TrustStoreMetadata: where the platform's truststore is
// (PKCS12 or JKS) and the properties file holding its password under the key "truststore.password".
package com.garterel.vropscertificatechecker;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class TrustStoreMetadata {
    private final Path trustStorePath;
    private final Path passwordPropertiesPath;

    public TrustStoreMetadata(Path trustStorePath, Path passwordPropertiesPath) {
        this.trustStorePath = trustStorePath;
        this.passwordPropertiesPath = passwordPropertiesPath;
    }

    public Path getTrustStorePath() { return trustStorePath; }

    public char[] readPassword() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(passwordPropertiesPath)) {
            properties.load(reader);
        }
        return properties.getProperty("truststore.password", "").toCharArray();
    }
}
