package com.zoho.log360.casb.crps.ata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.ata.tip.TIPAgentUtil;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainAppMapper;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemConfigCreator;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemService;
import com.zoho.log360.casb.crps.config.props.L3CProps;
import com.zoho.log360.casb.crps.controller.ata.TAController;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.casb.ControllerProps;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;
import com.zoho.log360.casb.crps.routes.handlers.access.AccessRHandlerTest;
import com.zoho.log360.casb.standin.ControllerStandIn;
import com.zoho.log360.casb.standin.ThreatFeedStandIn;
import com.zoho.security.tip.TIPAgent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.aeonbits.owner.ConfigCache;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * One poll of TAPoller against the controller and threat-feed stand-ins (feeds of stubs/data/crps) and the
 * redis-server of .ci/run. The poll rewrites the feed versions in ata.properties: the file is put back after.
 */
class TAPollerTest {

    private static final String L3C_PRIVATE_KEY = "com.zoho.log360.l3c.privateKey";

    @Test
    void onePollFillsTheStoresAndAdvancesTheFeedVersions() throws Exception {
        Path ataProperties = Path.of("resources/properties/ata.properties");
        String settings = Files.readString(ataProperties);
        assertEquals(0, new ProcessBuilder("bash", "stubs/crps-keys.sh").inheritIO().start().waitFor());
        // stores of an earlier run go, so what is found comes from this poll
        FileUtils.deleteDirectory(new File("resources/data/ata"));
        FileUtils.deleteDirectory(new File("resources/data/tip"));
        // at the control-plane URL the program reads, which an earlier test in this JVM may have set
        ControllerStandIn controller = AccessRHandlerTest.controllerAt(ControllerProps.props().cphostname());
        ThreatFeedStandIn feeds = new ThreatFeedStandIn();
        HypermemService hypermem = new HypermemService(new HypermemConfigCreator().createPoolConfig());
        TAPoller poller = null;
        try {
            controller.start();
            feeds.start();
            hypermem.start();
            // the service's key the controller made, as the README's start command passes it
            System.setProperty(L3C_PRIVATE_KEY, Files.readString(Path.of("resources/keys/l3c.hex")).trim());
            ConfigCache.remove(L3CProps.class);
            ManagedAppsCache.loadFromFile();
            TIPAgentUtil.initializeTIPAgent();
            DomainAppMapper.clearHypermemCache();

            poller = new TAPoller(new TAPollerConfigCreator().create(), new CasbController(), new TAController());
            poller.start();
            List<String> listedHash = List.of("44d88612fea8a8f36de82e1278abb02f");
            for (int i = 0; i < 300 && TAUtil.searchFileHash(listedHash).reputation() != 1; i++) {
                Thread.sleep(100);
            }

            assertEquals(1, TAConfigProps.props().tfIPVersion());
            assertEquals(1, TAConfigProps.props().tfIPFullVersion());
            assertEquals(1, TAConfigProps.props().tfDomainVersion());
            // 203.0.113.0/24 is in the IP feed (reputation 10, Botnets and Spam Sources), 192.0.2.66 in the indicator files
            ThreatSourceData fromFeed = TAUtil.searchIP("203.0.113.7");
            assertEquals(10, fromFeed.reputation());
            assertTrue(fromFeed.categories().toList().containsAll(List.of("Botnets", "Spam Sources")), fromFeed.categories().toString());
            ThreatSourceData fromIndicators = TAUtil.searchIP("192.0.2.66");
            assertEquals(1, fromIndicators.reputation());
            assertTrue(fromIndicators.categories().toList().containsAll(List.of("botnet", "scanner")), fromIndicators.categories().toString());
            assertEquals(-1, TAUtil.searchIP("192.0.2.1").reputation());
            // just above the listed range 203.0.113.0/24
            assertEquals(-1, TAUtil.searchIP("203.0.114.1").reputation());
            assertEquals(1, TAUtil.searchFileHash(listedHash).reputation());
            assertEquals(-1, TAUtil.searchFileHash(List.of("00000000000000000000000000000000")).reputation());
            // the domain feed's app of a managed domain
            assertEquals("Example Drive", DomainAppMapper.optGetChildApplicationName("files.example.com", "-"));
        } finally {
            if (poller != null) {
                poller.stop();
            }
            hypermem.stop();
            feeds.stop();
            controller.stop();
            System.clearProperty(L3C_PRIVATE_KEY);
            ConfigCache.remove(L3CProps.class);
            Files.writeString(ataProperties, settings);
            ConfigCache.remove(TAConfigProps.class);
            // the threat-intel lookups are process-wide: they go back to empty
            FileUtils.cleanDirectory(new File("resources/data/tip"));
            TIPAgent.reloadIndicators();
        }
    }
}
