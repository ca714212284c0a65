// Stand-in for the monitoring platform SDK's LastCollectionPropertiesFile: keeps lastCollectionTimeInMillis
// (0 until first set) in last_collection.properties in the given work folder. The two ints are ignored.
package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.vmware.vrops.logging.AdapterLoggerFactory;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class LastCollectionPropertiesFile {
    private static final String KEY = "lastCollectionTimeInMillis";
    private final Path file;

    public LastCollectionPropertiesFile(AdapterLoggerFactory loggerFactory, int a, int b, String workDir) {
        file = Paths.get(workDir, "last_collection.properties");
    }

    public long getLastCollectionTimeInMillis() {
        Properties properties = new Properties();
        if (!Files.exists(file)) {
            return 0;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Long.parseLong(properties.getProperty(KEY, "0"));
    }

    public void setLastCollectionTimeInMillis(long millis) {
        Properties properties = new Properties();
        properties.setProperty(KEY, Long.toString(millis));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
