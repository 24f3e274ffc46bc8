/*
 * Holds a session's SSO-related URLs and proxy domain, plus the SP, IdP and signing certificates
 * and the signing key. The named Jackson deserializers turn the JSON form of the three certificate
 * fields and the key field into X509Certificate and PrivateKey objects while a value is read.
 */
package com.zoho.log360.casb.crps.entities;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zoho.log360.casb.crps.entities.deserializers.CertificateDeserializer;
import com.zoho.log360.casb.crps.entities.deserializers.PrivateKeyDeserializer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record AccessMetaData(String acsUrl,
                             String ssoUrl,
                             String idpChangeUrl,
                             String spChangeUrl,
                             String proxyDomain,
                             @JsonDeserialize(using = CertificateDeserializer.class) X509Certificate spCert,
                             @JsonDeserialize(using = CertificateDeserializer.class) X509Certificate idpCert,
                             @JsonDeserialize(using = CertificateDeserializer.class) X509Certificate signingCert,
                             @JsonDeserialize(using = PrivateKeyDeserializer.class) PrivateKey signingKey) {
}
