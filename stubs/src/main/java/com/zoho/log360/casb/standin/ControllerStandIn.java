// Stand-in for the controller, the server that commands the proxies (a plain stand-in): the endpoints crps
// controller/casb/CasbController calls, at the cc.properties host and paths. Every answer is
// {"STATUS_CODE","STATUS_MSG","response"}; code 7427 refuses. It answers
// - the service public key: hex of the public half of the service's key pair, after checking the request's ISC
//   signature with it (it makes the pair when l3c.privateKeyFile is absent and writes the private half there, hex
//   of PKCS#8, for the proxy to be started with);
// - the threat-feed details (feed URL, version and refresh token from crps-standins.properties), ISC-signed too;
// - access data and control policies for an instance token listed in the orgs file (controller.orgs), the
//   policies from the policies file (controller.policies), the org's certificates and signing key from the
//   controller keystore (controller.keystore, made by stubs/crps-keys.sh);
// - the licence check: "FALSE" (not active) for the token's org, always;
// - log-upload notifications: recorded on its output.
package com.zoho.log360.casb.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControllerStandIn extends StandInServer {

    private static final String REFUSED = "7427";
    private static final long ISC_MAX_AGE_MILLIS = 5 * 60 * 1000;

    private final String serviceName;
    private final PublicKey servicePublicKey;
    private final JSONArray orgs;
    private final String policies;
    private final KeyStore.PrivateKeyEntry orgKey;

    public ControllerStandIn() throws Exception {
        this(settings("cc.properties"), settings("crps-standins.properties"));
    }

    private ControllerStandIn(Properties cc, Properties standIns) throws Exception {
        super(cc.getProperty("com.zoho.log360.cc.cp.hostname"));
        serviceName = settings("l3c.properties").getProperty("com.zoho.log360.l3c.serviceName").toLowerCase();
        Path serviceKeyFile = Path.of(standIns.getProperty("l3c.privateKeyFile"));
        if (!Files.exists(serviceKeyFile)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            Files.createDirectories(serviceKeyFile.getParent());
            Files.writeString(serviceKeyFile, HexFormat.of().formatHex(generator.generateKeyPair().getPrivate().getEncoded()));
        }
        RSAPrivateCrtKey serviceKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(HexFormat.of().parseHex(Files.readString(serviceKeyFile).trim())));
        servicePublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(serviceKey.getModulus(), serviceKey.getPublicExponent()));
        orgs = new JSONObject(Files.readString(Path.of(standIns.getProperty("controller.orgs")))).getJSONArray("orgs");
        policies = Files.readString(Path.of(standIns.getProperty("controller.policies")));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = standIns.getProperty("controller.keystore.password").toCharArray();
        try (InputStream in = new FileInputStream(standIns.getProperty("controller.keystore"))) {
            keyStore.load(in, password);
        }
        orgKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(standIns.getProperty("controller.keystore.alias"),
                new KeyStore.PasswordProtection(password));

        route(cc.getProperty("com.zoho.log360.cc.endpoint.getServicePublicKey"), (exchange, query) -> signed(exchange, query,
                new JSONObject().put("SERVICE_NAME", serviceName)
                        .put("PUBLIC_KEY", HexFormat.of().formatHex(servicePublicKey.getEncoded()))));
        route(cc.getProperty("com.zoho.log360.cc.endpoint.getTFDetails"), (exchange, query) -> signed(exchange, query,
                new JSONObject().put("THREAT_FEED_VERSION", Long.parseLong(standIns.getProperty("threatFeed.version")))
                        .put("THREAT_OAUTH_TOKEN", standIns.getProperty("threatFeed.refreshToken"))
                        .put("THREAT_FEED_URL", standIns.getProperty("threatFeed.url"))));
        route(cc.getProperty("com.zoho.log360.cc.endpoint.appDetails"), this::accessData);
        route(cc.getProperty("com.zoho.log360.cc.endpoint.controlPolicies"), (exchange, query) -> {
            JSONObject org = org(query);
            answer(exchange, org == null ? null : new JSONObject().put("policies", policies));
        });
        route(cc.getProperty("com.zoho.log360.cc.endpoint.licenseCheck"), (exchange, query) -> {
            JSONObject org = org(query);
            answer(exchange, org == null ? null : new JSONObject().put("L3C:CRPS:LICENSE:" + org.getString("orgId"), "FALSE"));
        });
        route(cc.getProperty("com.zoho.log360.cc.endpoint.logUploadNotification"), (exchange, query) -> {
            JSONObject notification = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("Log upload notified: " + notification.getString("bucket_name") + "/"
                    + notification.getJSONObject("object").getString("key"));
            answer(exchange, new JSONObject());
        });
    }

    private void accessData(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject org = org(query);
        JSONObject config = org == null ? null : org.getJSONObject("configs").optJSONObject(query.get("CONFIG_IDENTIFIER"));
        if (config == null) {
            answer(exchange, null);
            return;
        }
        Base64.Encoder base64 = Base64.getEncoder();
        String cert = base64.encodeToString(orgKey.getCertificate().getEncoded());
        JSONObject identity = new JSONObject(config.getJSONObject("identity").toString())
                .put("orgId", org.getString("orgId")).put("actor", query.get("ACTOR"));
        JSONObject metaData = new JSONObject(config.getJSONObject("metaData").toString())
                .put("spCert", cert).put("idpCert", cert).put("signingCert", cert)
                .put("signingKey", base64.encodeToString(orgKey.getPrivateKey().getEncoded()));
        answer(exchange, new JSONObject().put("identity", identity).put("metaData", metaData));
    }

    private JSONObject org(Map<String, String> query) {
        for (int i = 0; i < orgs.length(); i++) {
            if (orgs.getJSONObject(i).getString("instanceToken").equals(query.get("encapiKey"))) {
                return orgs.getJSONObject(i);
            }
        }
        return null;
    }

    /** Answers only a request signed by the service: "name-millis-hex(MD5withRSA(millis))", at most five minutes old. */
    private void signed(HttpExchange exchange, Map<String, String> query, JSONObject response) throws Exception {
        String[] parts = query.getOrDefault("iscsignature", "").split("-");
        boolean valid;
        try {
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initVerify(servicePublicKey);
            signature.update(parts[1].getBytes(StandardCharsets.UTF_8));
            valid = parts.length == 3 && parts[0].equals(serviceName)
                    && Math.abs(System.currentTimeMillis() - Long.parseLong(parts[1])) <= ISC_MAX_AGE_MILLIS
                    && signature.verify(HexFormat.of().parseHex(parts[2]));
        } catch (RuntimeException | GeneralSecurityException e) {
            valid = false;
        }
        answer(exchange, valid ? response : null);
    }

    /** A success answer with the response, or the refusal when it is null. */
    private static void answer(HttpExchange exchange, JSONObject response) throws Exception {
        json(exchange, 200, response == null
                ? new JSONObject().put("STATUS_CODE", REFUSED).put("STATUS_MSG", "not authorized")
                : new JSONObject().put("STATUS_CODE", "0").put("STATUS_MSG", "success").put("response", response));
    }
}
