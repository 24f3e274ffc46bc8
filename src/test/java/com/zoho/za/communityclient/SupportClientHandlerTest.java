/*
 * Drives the community client against CommunityServerStandIn, started once for the class. signIn
 * walks the login transaction (start, send code, verify code) with proxied servlet objects and
 * yields the communityID that the client stores in the fake session; each later call passes that
 * ID. One test files a ticket with an attachment and follows it through listing, threads, download
 * and close; another checks a rejected code and the login prompt; a third checks the licence
 * lookups.
 */
package com.zoho.za.communityclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.community.server.CommunityServerStandIn;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the community server stand-in on the port that CommunityLinks.properties names. */
class SupportClientHandlerTest {

    /**
     * Shared by all tests: started in startServer and stopped in stopServer.
     */
    private static CommunityServerStandIn server;
    /**
     * Backs the fake session in signIn; JUnit builds a new test instance per test method, so each
     * test starts with it empty.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Collects whatever is written through the proxied response's writer.
     */
    private final StringWriter responseText = new StringWriter();

    @BeforeAll
    static void startServer() throws Exception {
        server = new CommunityServerStandIn();
        server.start();
        // Set before getCommunityLinksProperties runs on the next line, with the relative folder
        // resources as the value.
        System.setProperty("server.home", "resources");
        // Called once up front, after the server has started; its return value is not kept.
        CommunityUtil.getCommunityLinksProperties();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Builds a dynamic proxy for one interface that sends every call to handler and returns
     * whatever the handler gives.
     */
    private <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Signs in through the client's login calls and returns the community session it stores. */
    private String signIn(String otp) {
        // getId answers host-session, setAttribute stores the pair in attributes, and every other
        // method looks up its first argument there, which is how getAttribute reads values back.
        HttpSession session = proxy(HttpSession.class, (p, method, args) -> method.getName().equals("getId") ? "host-session"
                : method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : attributes.get(args[0]));
        // Starts the transaction for an email; data.id in the reply names the transaction for the
        // two calls that follow.
        JSONObject login = UserClientHandler.initializeLoginTxn(new JSONObject().put("data",
                new JSONObject().put("attributes", new JSONObject().put("email", "admin@example.com"))));
        JSONObject txn = new JSONObject().put("data", new JSONObject().put("id", login.getJSONObject("data").getString("id")));
        // Sending the code needs only the transaction id.
        UserClientHandler.sendLoginOTP(txn);
        // The code goes into data.attributes.otp of the same object that is then passed to
        // verification.
        txn.getJSONObject("data").put("attributes", new JSONObject().put("otp", otp));
        // The request proxy answers every method with the fake session, and the response proxy
        // answers every method with null.
        UserClientHandler.verifyLoginOTP(proxy(HttpServletRequest.class, (p, m, a) -> session),
                proxy(HttpServletResponse.class, (p, m, a) -> null), txn);
        // Null when verification stored no communityID, which is what the wrong-code test expects.
        return (String) attributes.get("communityID");
    }

    @Test
    void ticketIsCreatedWithItsFileAndListed(@TempDir File dir) throws Exception {
        // The test expects the server to accept 482913; the wrong-code test uses 000000 as a code
        // it rejects.
        String communityID = signIn("482913");
        File log = new File(dir, "error.txt");
        // Mixed CRLF and LF line ends, so the byte-for-byte comparison after download shows the
        // file arrived unchanged.
        Files.writeString(log.toPath(), "ERROR one\r\nERROR two\n");
        // Each entry in files pairs the File itself under FILE with its name under FILE_NAME.
        JSONObject created = SupportClientHandler.createSupportTicket(new JSONObject().put("communityID", communityID)
                .put("subject", "Reports fail").put("description", "Log attached")
                .put("files", new JSONArray().put(new JSONObject().put("FILE", log).put("FILE_NAME", "error.txt"))));
        String ticketID = created.getString("ticketID");

        JSONArray tickets = SupportClientHandler.getUserTickets(new JSONObject().put("communityID", communityID)).getJSONArray("tickets");
        // The newest ticket is expected last in the list.
        assertEquals("Reports fail", tickets.getJSONObject(tickets.length() - 1).getString("subject"));
        JSONObject thread = SupportClientHandler.getSupportTicketThreads(new JSONObject().put("communityID", communityID)
                .put("ticketID", ticketID)).getJSONArray("threads").getJSONObject(0);
        // The first thread of the ticket carries the attachment's file name.
        assertEquals("error.txt", thread.getString("attachment"));
        // Returns the connection itself; the test reads the attachment from its input stream.
        HttpURLConnection attachment = SupportClientHandler.getSupportTicketAttachment(new JSONObject().put("communityID", communityID)
                .put("ticketID", ticketID).put("threadID", thread.getString("threadID")));
        try (InputStream in = attachment.getInputStream()) {
            // Decoded with the platform default charset, which does not matter here because the
            // content is plain ASCII.
            assertEquals("ERROR one\r\nERROR two\n", new String(in.readAllBytes()));
        }
        // After closing, the ticket's details are expected to report the status Closed.
        SupportClientHandler.closeSupportTicket(new JSONObject().put("communityID", communityID).put("ticketID", ticketID));
        assertEquals("Closed", SupportClientHandler.getSupportTicketDetails(new JSONObject().put("communityID", communityID)
                .put("ticketID", ticketID)).getJSONObject("ticket").getString("status"));
    }

    @Test
    void wrongCodeGivesNoSessionAndTicketsAskForLogin() {
        // A rejected code leaves no communityID in the session.
        assertNull(signIn("000000"));

        // The reply for a communityID that the server does not know is handed to checkSession.
        JSONObject reply = SupportClientHandler.getUserTickets(new JSONObject().put("communityID", "unknown"));
        HttpServletResponse response = proxy(HttpServletResponse.class,
                (p, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(responseText, true) : null);
        // checkSession returns false for this reply and writes text naming j_security_check to the
        // response.
        assertFalse(CommunityUtil.checkSession(reply, response));
        assertTrue(responseText.toString().contains("j_security_check"));
    }

    @Test
    void licenceIsNotFoundOnTheServer() throws Exception {
        // An empty request finds no licence: the server's reply uses a lower-case status key,
        // while fetchLicenseDetails reports an upper-case STATUS of error.
        assertEquals("not_found", ProductsClientHandler.getLicenseFileFromServer(new JSONObject()).getString("status"));
        assertEquals("error", ProductsClientHandler.fetchLicenseDetails(new JSONObject()).getString("STATUS"));
    }
}
