/*
 * Checks that a web request holding an HTTP call with a DNS call nested inside it survives
 * Marshaller.toBytes followed by fromBytes. The request fields must match after the round trip,
 * and so must each call's class, type, number, duration, start, call-specific data and the call
 * summary. Call configurations are scanned once before the test so the call types are known.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarshallerV1Test {

    @BeforeAll
    static void callTypes() throws Exception {
        new CallConfParser().scan();
    }

    private static List<Call> calls(Request req) {
        List<Call> calls = new ArrayList<>();
        // getRemoteCalls returns a raw Iterator, which is why each element is cast to Call.
        for (Iterator it = req.getRemoteCalls(); it.hasNext();) {
            calls.add((Call) it.next());
        }
        return calls;
    }

    @Test
    void requestWithCallsSurvivesMsgpackRoundTrip() throws Exception {
        Request req = new Request();
        req.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
        req.start();
        req.setMethodEntry();
        req.setURL("/orders?id=7");
        req.setUserId(42L);
        HTTPCall http = HTTPCall.newInstance(new URL("http://10.1.2.3:8080/api/orders"));
        http.start();
        http.addRX(512);
        http.setStatus(200);
        // The DNS call starts and completes while the HTTP call is still open, so it finishes
        // first and is expected at index 0, with the HTTP call at index 1.
        DNSCall dns = DNSCall.newInstance();
        dns.start();
        dns.setDomain("localhost");
        dns.complete();
        // Keeps the HTTP call open for at least 5 ms before it completes.
        Thread.sleep(5);
        http.complete();
        req.setResponseStatus(200);
        req.complete();

        Request back = (Request) Marshaller.fromBytes(Marshaller.toBytes(req));

        assertEquals(req.getURL(), back.getURL());
        assertEquals(req.getUserid(), back.getUserid());
        assertEquals(req.getRequestType(), back.getRequestType());
        assertEquals(req.getResponseStatus(), back.getResponseStatus());
        assertEquals(req.getDuration(), back.getDuration());
        assertEquals(req.getStartTime(), back.getStartTime());
        assertEquals(req.getLogId(), back.getLogId());
        assertEquals(req.getNoOfRemoteCalls(), back.getNoOfRemoteCalls());
        List<Call> sent = calls(req);
        List<Call> read = calls(back);
        assertEquals(sent.size(), read.size());
        for (int i = 0; i < sent.size(); i++) {
            Call a = sent.get(i);
            Call b = read.get(i);
            assertEquals(a.getClass(), b.getClass());
            assertEquals(a.getCallType(), b.getCallType());
            assertEquals(a.getCallNo(), b.getCallNo());
            assertEquals(a.getDuration(), b.getDuration());
            // read back, a call's start is absolute again
            assertEquals(a.getStartTime() + req.getStartTime(), b.getStartTime());
            assertEquals(a.asMap().get(1), b.asMap().get(1));
        }
        assertEquals("localhost", ((DNSCall) read.get(0)).getDomain());
        assertEquals(512, ((HTTPCall) read.get(1)).getRX());
        assertEquals(req.getCallSummary().asMap(), back.getCallSummary().asMap());
        // Only the destination keys are compared here, not their values.
        assertEquals(req.getCallSummary().getDestinationSummary().keySet(), back.getCallSummary().getDestinationSummary().keySet());
    }
}
