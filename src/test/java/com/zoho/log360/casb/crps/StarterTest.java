/*
 * Runs the Starter class in a separate JVM in the proxy role, while ControllerStandIn,
 * IPServiceStandIn and ThreatFeedStandIn run in this JVM. It polls the health route over HTTPS
 * until it answers 200, then checks the child's output for two start messages. The finally block
 * stops the child and the three services, writes back the two properties files the program
 * rewrites, and removes the indicator directory. trustingProxyKey builds the TLS context that
 * trusts only the certificates in the proxy's PKCS12 keystore.
 */
package com.zoho.log360.casb.crps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.standin.ControllerStandIn;
import com.zoho.log360.casb.standin.IPServiceStandIn;
import com.zoho.log360.casb.standin.ThreatFeedStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as its README does, in role proxy, against the controller, IP-service and threat-feed
 * stand-ins, and asks its health route over TLS.
 */
class StarterTest {

    @Test
    void proxyRoleStartsItsServicesAndAnswersHealth() throws Exception {
        // The key script must exit with 0 before anything starts; the child's command line below
        // reads resources/keys/l3c.hex after it.
        assertEquals(0, new ProcessBuilder("bash", "stubs/crps-keys.sh").inheritIO().start().waitFor());
        // The program writes the service public key and the feed versions into these; they are put back after.
        Path l3cSettings = Path.of("resources/properties/l3c.properties");
        Path ataSettings = Path.of("resources/properties/ata.properties");
        // Both files' current text is held in memory so the finally block can write it back
        // unchanged.
        String l3c = Files.readString(l3cSettings);
        String ata = Files.readString(ataSettings);
        ControllerStandIn controller = new ControllerStandIn();
        IPServiceStandIn ipService = new IPServiceStandIn();
        ThreatFeedStandIn threatFeed = new ThreatFeedStandIn();
        // All three services are up before the child process is launched.
        controller.start();
        ipService.start();
        threatFeed.start();
        File log = File.createTempFile("starter", ".log");
        // Uses the java binary of the running JVM and this test's own class path, so the child
        // loads the same classes. stderr is merged into stdout and both go to the temp log that
        // the assertions read.
        Process starter = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcom.zoho.log360.server.role=proxy",
                "-Dcom.zoho.log360.l3c.privateKey=" + Files.readString(Path.of("resources/keys/l3c.hex")).trim(),
                "-cp", System.getProperty("java.class.path"), Starter.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            HttpClient client = HttpClient.newBuilder().sslContext(trustingProxyKey()).build();
            HttpRequest health = HttpRequest.newBuilder(URI.create("https://127.0.0.1:18943/_app/health"))
                    .timeout(Duration.ofSeconds(5)).build();
            // -1 means no answer yet; the loop stops at the first 200 or after 60 tries.
            int status = -1;
            for (int i = 0; i < 60 && status != 200; i++) {
                try {
                    // A reply other than 200 loops again at once without sleeping; only a failed
                    // send waits.
                    status = client.send(health, HttpResponse.BodyHandlers.discarding()).statusCode();
                } catch (java.io.IOException notYet) {
                    // A refused connection or a timeout (both IOExceptions) means the child is
                    // still starting. Waiting 1 s per failure gives it roughly a minute, plus up
                    // to 5 s per timed-out request.
                    Thread.sleep(1000);
                }
            }
            // The whole log is the failure message, so a failed start shows what the child
            // printed.
            assertEquals(200, status, Files.readString(log.toPath()));
            String output = Files.readString(log.toPath());
            assertTrue(output.contains("ProxyServer started") && output.contains("ManagedAppPoller started"), output);
        } finally {
            // destroy asks the child to end; waitFor caps the wait at 30 s so the rest of the
            // cleanup always runs.
            starter.destroy();
            starter.waitFor(30, TimeUnit.SECONDS);
            threatFeed.stop();
            ipService.stop();
            controller.stop();
            log.delete();
            // Puts back the text read before the run, undoing what the program wrote into both
            // files.
            Files.writeString(l3cSettings, l3c);
            Files.writeString(ataSettings, ata);
            // the indicator files it fetched would answer the threat-intel lookups of later tests
            FileUtils.deleteDirectory(new File("resources/data/tip"));
        }
    }

    /** Trusts the proxy's own TLS certificate (the SSL alias of its keystore). */
    private static SSLContext trustingProxyKey() throws Exception {
        // The keystore password here must match the one the key script gave crps.p12, or load
        // throws.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("resources/keys/crps.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with the keystore makes its certificates the only trust anchors, so the
        // health request succeeds only if the proxy presents a certificate from it.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }
}
