/*
 * Tests thresholds read from the instrument configuration: the DNS duration threshold that decides
 * whether a web request records an issue, and an HTTP duration override that a service file sets
 * only for web requests. The configuration is loaded once, before any test runs.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.dns.DNSCall;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @BeforeAll
    static void load() throws Exception {
        Configuration.load("resources/instrument-configuration.xml", false);
    }

    /**
     * Runs a DNS call for at least the given number of milliseconds inside whichever request is
     * open, and returns the call so its measured duration can be compared.
     */
    private static DNSCall dnsCall(long millis) throws Exception {
        DNSCall dns = DNSCall.newInstance();
        dns.start();
        dns.setDomain("localhost");
        Thread.sleep(millis);
        dns.complete();
        return dns;
    }

    @Test
    void callOverItsDurationThresholdRaisesAnIssueAndOneUnderDoesNot() throws Exception {
        // default-thresholds.xml: a DNS call of a web request over 100 ms
        ParamConf duration = ObjectMapper.getCallConfByCallCode("DN").getParamConf("duration");
        Issue dnsDuration = new Issue((short) 8, duration.getIssueId());

        Request fast = new Request();
        fast.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
        fast.start();
        fast.setMethodEntry();
        fast.setURL("/fast");
        // A DNS call of about 0 ms stays under the 100 ms threshold, so the request records no
        // issue for it.
        dnsCall(0);
        fast.complete();
        assertFalse(fast.getIssueVsValue().containsKey(dnsDuration));

        Request slow = new Request();
        slow.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
        slow.start();
        slow.setMethodEntry();
        slow.setURL("/slow");
        // 120 ms is over the 100 ms threshold, so the issue is recorded with the call's own
        // duration as its value and the request is marked to send.
        DNSCall dns = dnsCall(120);
        slow.complete();
        assertTrue(slow.getIssueVsValue().containsKey(dnsDuration));
        assertEquals(dns.getDuration(), slow.getIssueVsValue().get(dnsDuration).getValue());
        assertTrue(slow.markedToSend);
    }

    @Test
    void serviceFileOverridesTheDefaultsForItsRequestType() {
        CallConf http = ObjectMapper.getCallConfByCallCode("HT");
        ParamConf duration = http.getParamConf("duration");
        int web = Request.requestType.WEB_REQUEST.ordinal();
        long byDefault = Configuration.getDefaultCallThresholds(web, http).getThresholds()[0].getThreshold();
        assertEquals(1000L, byDefault);
        // For a web request the test expects the service file's 2000 ms in place of the 1000 ms
        // default.
        assertEquals(2000L, Configuration.getCustomThreshold(web, http.getCallId(), "/any", duration.getParamId(), byDefault));
        // other request types keep their defaults
        int schedule = Request.requestType.SCHEDULE_REQUEST.ordinal();
        // For a schedule request the last argument, 5000, is expected back unchanged, since no
        // override applies to that request type.
        assertEquals(5000L, Configuration.getCustomThreshold(schedule, http.getCallId(), "/any", duration.getParamId(), 5000L));
    }
}
