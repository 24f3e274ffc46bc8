package com.zoho.za.communityclient.connection;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CSHostVerifier implements HostnameVerifier
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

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

            for (Certificate certificate : certificates) {
                if (certificate instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) certificate;
                    LdapName ldapName = new LdapName(cert.getSubjectDN().getName());
                    // Accept a known product host name or a certificate issued to the organisation
                    boolean isValidHost = ldapName.getRdns().stream().anyMatch(rdn -> (rdn.getType().equals("CN") && allowedHostNames.contains((String) rdn.getValue())) || (rdn.getType().equals("O") && ((String) rdn.getValue()).toLowerCase().contains("zoho")));

                    if (isValidHost) {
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
}
