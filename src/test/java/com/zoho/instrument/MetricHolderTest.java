/*
 * Plays the collector's side. It listens on the configured port before the request completes, so
 * the agent can connect and send the failed request. Each frame is read as a 4-byte big-endian
 * length followed by that many bytes, then decoded with Marshaller. Frames holding other objects
 * are skipped until the request for /failing arrives.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The collector's side on 127.0.0.1:18299 (com.zoho.instrument.client.port in the surefire settings). */
class MetricHolderTest {

    @Test
    void failedRequestReachesTheCollectorAsOneFrame() throws Exception {
        new CallConfParser().scan();
        try (ServerSocket collector = new ServerSocket(18299, 1, InetAddress.getByName("127.0.0.1"))) {
            // The 5000 ms timeouts, on accept here and on reads below, make a send that never
            // arrives fail the test instead of hanging it.
            collector.setSoTimeout(5000);
            Request req = new Request();
            req.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
            req.start();
            req.setURL("/failing");
            req.complete(new IllegalStateException("boom"));

            try (Socket agent = collector.accept(); DataInputStream in = new DataInputStream(agent.getInputStream())) {
                agent.setSoTimeout(5000);
                Object received;
                do {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    received = Marshaller.fromBytes(frame);
                } while (!(received instanceof Request && "/failing".equals(((Request) received).getURL())));
                assertEquals(Request.FAILED_STATUS.intValue(), ((Request) received).getISFailed());
                assertEquals(req.getDuration(), ((Request) received).getDuration());
            }
        }
    }
}
