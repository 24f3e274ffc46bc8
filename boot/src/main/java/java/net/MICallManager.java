package java.net;

/**
 * Starts and completes the calls that the rewritten InetAddress methods record. The agent sets
 * its implementation in MIClassHolder.
 */
public interface MICallManager {

    MICallInterface createAndStartDNSCall(String host);

    MICallInterface createAndStartDNSCall(byte[] address);

    void completeCall();

    void completeCall(Throwable th);
}
