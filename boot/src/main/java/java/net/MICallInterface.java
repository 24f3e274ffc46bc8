package java.net;

/**
 * A call of the agent as code inside java.base sees it (java.base cannot name the agent's types).
 * The agent's Call implements it; MIIOAnalytics hands the current request the socket bytes
 * through it.
 */
public interface MICallInterface {

    void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead, boolean isRUMEnabled);

    void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten, boolean isRUMEnabled);
}
