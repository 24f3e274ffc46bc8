/*
 * Verifies HTTPS host names by requiring two things of the peer's leaf certificate. Its subject
 * must carry either a CN from a fixed host-name list or an O value containing a fixed substring.
 * Its DNS names must also match the requested host. verify runs the subject check, and matchesHost
 * does the host comparison. Any exception in either step yields false.
 */
package com.zoho.za.communityclient.connection;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CSHostVerifier implements HostnameVerifier
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Filled once by the static block and compared exactly, so a CN differing only in case is not
     * accepted.
     */
    static List<String> allowedHostNames = new ArrayList<>();

    static {
        allowedHostNames.add("www.admanagerplus.com");
        allowedHostNames.add("www.adselfserviceplus.com");
        allowedHostNames.add("www.adauditplus.com");
        allowedHostNames.add("www.exchangereporterplus.com");
        allowedHostNames.add("www.ad360.com");
    }

    @Override
    public boolean verify(String urlHostName, SSLSession session)
    {
        try {
            Certificate[] certificates = session.getPeerCertificates();

            // Every certificate in the chain is inspected, but only the first (the leaf) can
            // return true because of the cert == certificates[0] test.
            for (Certificate certificate : certificates) {
                if (certificate instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) certificate;
                    LdapName ldapName = new LdapName(cert.getSubjectDN().getName());
                    // Accept a known product host name or a certificate issued to the organisation
                    boolean isValidHost = ldapName.getRdns().stream().anyMatch(rdn -> (rdn.getType().equals("CN") && allowedHostNames.contains((String) rdn.getValue())) || (rdn.getType().equals("O") && ((String) rdn.getValue()).toLowerCase().contains("zoho")));

                    if (isValidHost && cert == certificates[0] && matchesHost(urlHostName, cert)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(java.util.logging.Level.INFO , "Error in HostVerifier : "+e.getMessage());
        }

        return false;
    }

    /**
     * Uses subjectAltName dNSName entries (type 2) and falls back to subject CNs only when there
     * are none. A wildcard covers exactly one leading label. For "*.example.com" (length 13) and
     * host "a.example.com" (length 13), the first dot is at 1 and 13-13+1 = 1, so it matches. For
     * "a.b.example.com" (length 15), 15-13+1 = 3 is not 1, so it is rejected. Plain "example.com"
     * fails the endsWith test.
     */
    private static boolean matchesHost(String host, X509Certificate cert) throws Exception
    {
        String name = host.toLowerCase(Locale.ROOT);
        List<String> dnsNames = new ArrayList<>();
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> altName : altNames) {
                if (altName.size() > 1 && Integer.valueOf(2).equals(altName.get(0))) {
                    dnsNames.add((String) altName.get(1));
                }
            }
        }
        if (dnsNames.isEmpty()) {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    dnsNames.add((String) rdn.getValue());
                }
            }
        }
        for (String dnsName : dnsNames) {
            String pattern = dnsName.toLowerCase(Locale.ROOT);
            if (pattern.equals(name)) {
                return true;
            }
            if (pattern.startsWith("*.") && name.endsWith(pattern.substring(1))
                    && name.indexOf('.') > 0 && name.indexOf('.') == name.length() - pattern.length() + 1) {
                return true;
            }
        }
        return false;
    }
}
