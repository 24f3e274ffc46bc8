package com.zoho.platformai.pii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PIIHandlerTest {

    private static final String TEXT = "Mail anna@example.com or bob.k@mail.example.org, card 4111 1111 1111 1111, order 4111 1111 1111 1112.";

    @Test
    void masksEmailsAndCardAndUnmasksThemBack() {
        PIIHandler handler = new PIIHandler();
        String masked = handler.maskPII(TEXT);
        assertEquals("Mail <email_address_1> or <email_address_2>, card <debit_card_number_1>, order 4111 1111 1111 1112.", masked);
        assertEquals(TEXT, handler.unmaskPII(masked));
    }

    @Test
    void unmasksStreamWithMasksSplitAcrossChunks() {
        PIIHandler handler = new PIIHandler();
        handler.maskPII(TEXT);
        StringBuilder answer = new StringBuilder();
        for (String chunk : new String[]{"Wrote to <email_", "address_1> and <email_address_2>, <email_address_1> then <deb", "it_card_number_1>."}) {
            answer.append(handler.unmaskStream(chunk));
        }
        assertEquals("Wrote to anna@example.com and bob.k@mail.example.org, anna@example.com then 4111 1111 1111 1111.", answer.toString());
    }

    @Test
    void detectsIbanIpPhoneAndNamesByRules() throws Exception {
        PIIUtil util = new PIIUtil(java.util.List.of("INTERNATIONALIBAN", "INTERNATIONALIP", "INTERNATIONALPHONENUMBER", "PERSONNAME"));
        String found = util.detectPII("Dear Mr. Bond, pay GB82 WEST 1234 5698 7654 32 not GB82 WEST 1234 5698 7654 33 from 10.1.2.3; "
                + "call +44 20 7946 0958 on 2024-01-15. Hello World, said Maria Lopez.").toString();
        assertTrue(found.contains("\"GB82 WEST 1234 5698 7654 32\"") && !found.contains("7654 33"), found);
        assertTrue(found.contains("\"10.1.2.3\"") && found.contains("\"+44 20 7946 0958\"") && !found.contains("2024-01-15"), found);
        assertTrue(found.contains("\"Bond\"") && found.contains("\"Maria Lopez\"") && !found.contains("World"), found);
        assertFalse(found.contains("Dear"), found);
    }
}
