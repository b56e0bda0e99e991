/*
 * Checks the configuration pieces one at a time. The generator writes a document in JSON, XML and
 * YML that the marshaller reads back into nested maps keyed by class name. A store holds
 * configuration text under a service name or under none, and the provider answers lookups from it.
 * The configuration module is built from a boot profile that must exist in the given folder.
 */
package org.nornevio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornevio.cache.slim.CacheSlimModule;
import org.nornevio.configuration.generator.ConfigJsonGenerator;
import org.nornevio.configuration.guice.ConfigurationModule;
import org.nornevio.configuration.provider.ConfigurationProvider;
import org.nornevio.configuration.store.ConfigurationStore;
import org.nornevio.core.ServiceException;
import org.nornevio.core.annotation.SlimModule;
import org.nornevio.core.deployment.ServiceConfiguration;
import org.nornevio.logging.logger.config.LoggerConfig;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.marshaller.guice.MarshallerModule;
import org.nornevio.service.job.pool.JobPoolConfig;

class ConfigurationTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void generatedFileHoldsEachConfigurableClassWithItsDefaults() throws Exception {
        Injector injector = Guice.createInjector(new MarshallerModule());
        ConfigJsonGenerator generator = injector.getInstance(ConfigJsonGenerator.class);
        Marshaller marshaller = injector.getInstance(Marshaller.class);
        for (DescriptorType type : new DescriptorType[] {DescriptorType.JSON, DescriptorType.XML, DescriptorType.YML}) {
            // Each format is written to the temporary folder under its own extension and read back
            // as text, so the check covers what lands on disk and not only the generated string.
            Path file = Files.writeString(dir.resolve("app-config." + type.value()), generator.generateConfiguration(type));
            Map<String, Object> read = marshaller.unmarshall(Files.readString(file), Map.class, type);
            // The logger entry nests its settings, so the file path sits one map deeper, under
            // "storage".
            Map<String, Object> storage = (Map<String, Object>) ((Map<String, Object>) read
                    .get(LoggerConfig.class.getName())).get("storage");
            assertEquals("logs/log-store.json", storage.get("filepath"), type.value());
            // The pool size is compared as text so the check holds whether a format reads it back
            // as a number or as a string.
            assertEquals("10", String.valueOf(((Map<String, Object>) read.get(JobPoolConfig.class.getName()))
                    .get("maxPoolSize")), type.value());
            assertTrue(read.containsKey(ServiceConfiguration.class.getName()), type.value());
        }
        assertTrue(generator.findAnnotatedClasses(SlimModule.class).contains(CacheSlimModule.class));
    }

    @Test
    void configurationStoredUnderAServiceIsReadBack() {
        ConfigurationStore store = new ConfigurationStore();
        store.addConfiguration("CacheService", LoggerConfig.class.getName(), "level: WARN");
        // This key has no service name and carries a Guice enhancer suffix, yet the lookup by the
        // plain class name below expects to find it.
        store.addConfiguration(JobPoolConfig.class.getName() + "$$EnhancerByGuice$$1", "maxPoolSize: 4");
        ConfigurationProvider provider = new ConfigurationProvider(store);
        assertEquals("level: WARN", provider.getConfiguration("CacheService", LoggerConfig.class.getName()));
        assertNull(provider.getConfiguration("ServiceStore", LoggerConfig.class.getName()));
        // Without a service name, the lookup still finds the entry stored under "CacheService".
        assertEquals("level: WARN", provider.getConfiguration(LoggerConfig.class.getName()));
        assertEquals("maxPoolSize: 4", provider.getConfiguration(JobPoolConfig.class.getName()));
        // Only the one entry stored under "CacheService" comes back, as its wrapper; the pool
        // entry, stored without a service, is not part of it.
        assertEquals(Map.of(LoggerConfig.class.getName(), provider.getConfigWrapper(LoggerConfig.class.getName())),
                provider.getAllServiceConfiguration("CacheService"));
    }

    @Test
    void bootProfileMustBeInTheConfigFolder() throws Exception {
        Files.writeString(dir.resolve("dev.json"), "{}");
        new ConfigurationModule("dev.json", dir.toString(), null);
        // Only "dev.json" exists in the folder, so naming "prod.json" fails.
        assertThrows(ServiceException.class, () -> new ConfigurationModule("prod.json", dir.toString(), null));
    }
}
