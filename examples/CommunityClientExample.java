// The community client as its host product uses it: seeds the support tables with SupportLinkPopulator, prints the
// support page data read back from the database, signs in to the community server and creates and lists a ticket.
// Run from the repo root with the community server stand-in started (README, "za/communityclient"); the argument is
// the sign-in code (login.otp of resources/properties/community-server.properties).
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.communityclient.CommunityHome;
import com.zoho.za.communityclient.SupportClientHandler;
import com.zoho.za.communityclient.UserClientHandler;
import com.zoho.za.communityclient.populator.SupportLinkPopulator;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs each step once, in order, from main; the only cleanup is the temporary log file.
 */
public class CommunityClientExample {

    public static void main(String[] args) throws Exception {
        // The host's configuration rows, written by the client's populator.
        JSONObject data = new JSONObject(new String(ClassLoader.getSystemResourceAsStream(
                "com/zoho/za/communityclient/support-data.json").readAllBytes(), "UTF-8"));
        // Each top-level JSON key is a table name and each element of its array one row whose
        // fields are set by name; a table with two objects adds two rows.
        DataObject supportConf = new DataObject();
        for (String table : data.keySet()) {
            for (Object values : data.getJSONArray(table)) {
                Row row = new Row(table);
                ((JSONObject) values).toMap().forEach(row::set);
                supportConf.addRow(row);
            }
        }
        // Runs before the prints below, which show data read back after this population.
        new SupportLinkPopulator().populate(supportConf);

        ResourceBundle bundle = ResourceBundle.getBundle("com.zoho.za.communityclient.CommunityResources");
        // toString(2) pretty-prints the JSON with two-space indents.
        System.out.println("Support links: " + CommunityHome.getSupportLinks(bundle, null).toString(2));
        System.out.println("Home layout: " + CommunityHome.getHomeCustomizationData().toString(2));

        // The servlet session, request and response of the signed-in product user.
        Map<String, Object> attributes = new HashMap<>();
        // The session keeps attributes in the local map: getId answers a fixed id, setAttribute
        // stores, and every other method, getAttribute included, is answered by looking up its
        // first argument.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, arguments) -> method.getName().equals("getId") ? "host-session"
                        : method.getName().equals("setAttribute") ? attributes.put((String) arguments[0], arguments[1])
                        : attributes.get(arguments[0]));
        // Every request method returns the session; the response proxy below answers every method
        // with null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> session);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, arguments) -> null);

        // Its result is not used; the call is made for its loading, ahead of the sign-in steps.
        CommunityUtil.getCommunityLinksProperties();
        // Sign-in is three steps in order: start a transaction for the e-mail, send the code for
        // that transaction's id, then verify with the code; the id from the first reply is carried
        // into both later calls.
        JSONObject login = UserClientHandler.initializeLoginTxn(new JSONObject().put("data",
                new JSONObject().put("attributes", new JSONObject().put("email", "admin@example.com"))));
        JSONObject txn = new JSONObject().put("data", new JSONObject().put("id", login.getJSONObject("data").getString("id")));
        UserClientHandler.sendLoginOTP(txn);
        // args[0] is required; with no argument this line throws ArrayIndexOutOfBoundsException.
        txn.getJSONObject("data").put("attributes", new JSONObject().put("otp", args[0]));
        UserClientHandler.verifyLoginOTP(request, response, txn);
        // The id can only arrive through the session proxy's setAttribute; it is null if
        // verification stored none.
        String communityID = (String) attributes.get("communityID");
        System.out.println("Signed in, community session " + communityID);

        // A real file is written so the ticket has an attachment; each file entry pairs the File
        // with the name it is sent under.
        File log = File.createTempFile("product-error", ".txt");
        Files.writeString(log.toPath(), "ERROR Report generation failed\n");
        JSONObject ticket = new JSONObject().put("communityID", communityID).put("subject", "Reports fail to generate")
                .put("description", "The daily report stops with an error; the log is attached.")
                .put("files", new JSONArray().put(new JSONObject().put("FILE", log).put("FILE_NAME", "product-error.txt")));
        // Both ticket calls find the user by the communityID from sign-in.
        System.out.println("Created: " + SupportClientHandler.createSupportTicket(ticket));
        System.out.println("Tickets: " + SupportClientHandler.getUserTickets(new JSONObject().put("communityID", communityID)).toString(2));
        // Reached only when every call above returned normally.
        log.delete();
    }
}
