import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.Marshaller;
import com.zoho.instrument.Request;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the agent's metrics collector (no registry serves it): listens on 127.0.0.1 at the
 * port given (the agent's com.zoho.instrument.client.port), reads the frames the agent's
 * MetricHolder sends (a 4-byte length, then one msgpack map), decodes each with
 * Marshaller.fromBytes and prints one line each. Run with the app's classes:
 *
 *   java --patch-module java.base=boot/target/boot-1.0-SNAPSHOT.jar -cp 'app/target/*:app/target/lib/*' stubs/collector/CollectorStandIn.java 18200
 */
public class CollectorStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // the call types, so that each call is read back into its class
        Configuration.load("resources/instrument-configuration.xml", false);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("collector listening on 127.0.0.1:" + port);
            while (true) {
                Socket agent = server.accept();
                Thread reader = new Thread(() -> read(agent));
                reader.setDaemon(true);
                reader.start();
            }
        }
    }

    private static void read(Socket agent) {
        try (DataInputStream in = new DataInputStream(agent.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Object metric = Marshaller.fromBytes(frame);
                System.out.println(describe(metric));
            }
        } catch (EOFException e) {
            // the agent closed the connection
        } catch (Exception e) {
            System.out.println("bad frame: " + e);
        }
    }

    private static String describe(Object metric) {
        if (!(metric instanceof Request)) {
            return metric.getClass().getSimpleName() + " " + metric;
        }
        Request req = (Request) metric;
        StringBuilder line = new StringBuilder("request url=").append(req.getURL()).append(" type=").append(req.getRequestType())
                .append(" duration=").append(req.getDuration()).append("ms rx=").append(req.getRx()).append(" tx=").append(req.getTx())
                .append(" calls=[");
        for (Iterator it = req.getRemoteCalls(); it.hasNext();) {
            Call call = (Call) it.next();
            // the call's own fields (keys below 100; the base fields start at 100)
            Map<Object, Object> own = new TreeMap<>();
            call.asMap().forEach((k, v) -> {
                if (k instanceof Integer && (Integer) k < 100) {
                    own.put(k, v);
                }
            });
            line.append(call.getCallType()).append(' ').append(call.getDuration()).append("ms ").append(own).append(it.hasNext() ? ", " : "");
        }
        line.append("] sockets=").append(req.getCallSummary().getIpVsIOBytes()).append(" issues=").append(req.getIssueVsValue());
        return line.toString();
    }
}
