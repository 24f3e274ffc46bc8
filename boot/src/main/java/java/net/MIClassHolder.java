package java.net;

/**
 * Holds the agent's call manager for the JDK classes the agent rewrites.
 */
public class MIClassHolder {

    private static volatile MICallManager callManager;

    public static MICallManager getCallManager() {
        return callManager;
    }

    public static void setCallManager(MICallManager manager) {
        callManager = manager;
    }
}
