/*
 * Checks that PIIHandler replaces e-mail addresses and a card number with numbered placeholders
 * and restores them. The restore is tested on a whole string and on a stream whose chunks split
 * placeholders.
 */
package com.zoho.platformai.pii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PIIHandlerTest {

    private static final String TEXT = "Mail anna@example.com or bob.k@mail.example.org, card 4111 1111 1111 1111, order 4111 1111 1111 1112.";

    @Test
    void masksEmailsAndCardAndUnmasksThemBack() {
        PIIHandler handler = new PIIHandler();
        String masked = handler.maskPII(TEXT);
        // Placeholders are numbered per kind in order of appearance; the second sixteen-digit
        // number is expected to stay as written.
        assertEquals("Mail <email_address_1> or <email_address_2>, card <debit_card_number_1>, order 4111 1111 1111 1112.", masked);
        assertEquals(TEXT, handler.unmaskPII(masked));
    }

    @Test
    void unmasksStreamWithMasksSplitAcrossChunks() {
        PIIHandler handler = new PIIHandler();
        handler.maskPII(TEXT);
        StringBuilder answer = new StringBuilder();
        // The chunks cut placeholders in the middle, so unmaskStream must hold back a partial
        // placeholder until its end arrives; one placeholder also appears twice and must resolve
        // to the same value both times.
        for (String chunk : new String[]{"Wrote to <email_", "address_1> and <email_address_2>, <email_address_1> then <deb", "it_card_number_1>."}) {
            answer.append(handler.unmaskStream(chunk));
        }
        assertEquals("Wrote to anna@example.com and bob.k@mail.example.org, anna@example.com then 4111 1111 1111 1111.", answer.toString());
    }
}
