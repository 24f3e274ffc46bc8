// Starts the stand-in servers the proxy (crps Starter) calls, in one process: the controller, the
// IP-geolocation service and the threat-feed service (see each class).
package com.zoho.log360.casb.standin;

public final class CrpsStandIns {

    private CrpsStandIns() {
    }

    public static void main(String[] args) throws Exception {
        new ControllerStandIn().start();
        new IPServiceStandIn().start();
        new ThreatFeedStandIn().start();
        System.out.println("crps stand-ins started");
    }
}
