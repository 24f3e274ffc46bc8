/*
 * Stand-in for the PII detection library com.zlabs.pii, which no registry serves: the kinds of
 * personal data its rules find (see PIIQuery).
 */
package com.zlabs.pii;

public enum PIIType {
    EUDEBITCARD, INTERNATIONALEMAIL, INTERNATIONALIBAN, INTERNATIONALIP, INTERNATIONALPHONENUMBER, PERSONNAME
}
