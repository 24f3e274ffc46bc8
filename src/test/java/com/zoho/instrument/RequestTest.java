/*
 * Drives the instrumentation classes by hand: a web Request is started and made current on the
 * thread, then an HTTPCall and a DNSCall nested inside it are started and completed inner call
 * first. The first test reads back the request's call list, call numbers, durations, start offsets
 * and per-destination summary. The second test makes a DNS call with no current request. callTypes
 * runs CallConfParser.scan once, before either test creates a call.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestTest {

    @BeforeAll
    static void callTypes() throws Exception {
        // Runs once for the whole class, ahead of every call made by both tests.
        new CallConfParser().scan();
    }

    @Test
    void requestRecordsNestedCallsWithDurationsAndDestinations() throws Exception {
        Request req = new Request();
        req.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
        req.start();
        req.setMethodEntry();
        // After start and setMethodEntry, the manager hands back this same object as the thread's
        // current request.
        assertSame(req, InstrumentManager.getCurrentRequest());
        req.setURL("/orders");

        HTTPCall http = HTTPCall.newInstance(new URL("http://10.1.2.3:8080/api/orders"));
        http.start();
        DNSCall dns = DNSCall.newInstance();
        dns.start();
        dns.setDomain("localhost");
        // The DNS call spans only this 20 ms sleep and the HTTP call spans both sleeps. So the DNS
        // duration is at least 20 and the HTTP one at least 40, which is also at least 20 more
        // than the DNS one.
        Thread.sleep(20);
        dns.complete();
        Thread.sleep(20);
        http.complete();
        req.complete();

        List<Call> calls = new ArrayList<>();
        req.getRemoteCalls().forEachRemaining(c -> calls.add((Call) c));
        // Calls are listed in completion order: dns completed first, so it comes first and gets
        // number 1, though http started earlier.
        assertEquals(List.of(dns, http), calls);
        assertEquals(2, req.getNoOfRemoteCalls());
        assertEquals(Integer.valueOf(1), dns.getCallNo());
        assertEquals(Integer.valueOf(2), http.getCallNo());
        assertTrue(dns.getDuration() >= 20, "dns " + dns.getDuration());
        assertTrue(http.getDuration() >= 40 && http.getDuration() >= dns.getDuration() + 20, "http " + http.getDuration());
        assertTrue(req.getDuration() >= http.getDuration());
        // each call's start is recorded as an offset from the request's start
        assertTrue(dns.getStartTime() >= http.getStartTime() && dns.getStartTime() < 1000);

        Set<Destination> destinations = req.getCallSummary().getDestinationSummary().keySet();
        // The HTTP destination keeps host and port together as one string, while the DNS one is
        // the bare domain.
        assertEquals(Set.of(new Destination("localhost", (short) 8), new Destination("10.1.2.3:8080", (short) 5)), destinations);
        assertEquals(1L, req.getCallSummary().getCallStats(http.getCallConf()).get(6));
        // Completing the request means it is no longer the thread's current request.
        assertNull(InstrumentManager.getCurrentRequest());
    }

    @Test
    void callOutsideARequestOnlyTakesItsTimes() throws Exception {
        DNSCall dns = DNSCall.newInstance();
        dns.start();
        dns.setDomain("localhost");
        Thread.sleep(5);
        dns.complete();
        assertTrue(dns.getDuration() >= 5);
        // With no current request the call still takes its times but is given no number.
        assertNull(dns.getCallNo());
    }
}
