/*
 * Checks that an ExportLogsPartialSuccess message with a rejected-record count and an error
 * message survives turning into protobuf bytes and parsing back. The result must match both field
 * by field and as a whole message under equals.
 */
package com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExportLogsPartialSuccessTest {

    @Test
    void roundTripsThroughProtobufBytes() throws Exception {
        ExportLogsPartialSuccess sent = ExportLogsPartialSuccess.newBuilder()
                .setRejectedLogRecords(7)
                .setErrorMessage("quota exceeded")
                .build();
        ExportLogsPartialSuccess read = ExportLogsPartialSuccess.parseFrom(sent.toByteArray());
        assertEquals(7, read.getRejectedLogRecords());
        assertEquals("quota exceeded", read.getErrorMessage());
        assertEquals(sent, read);
    }
}
