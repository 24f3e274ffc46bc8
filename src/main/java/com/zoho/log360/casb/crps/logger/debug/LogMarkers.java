/*
 * Holds one shared SLF4J marker named CONSOLE for tagging log calls.
 */
package com.zoho.log360.casb.crps.logger.debug;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogMarkers {

    private LogMarkers() {

    }

    public static final Marker CONSOLE = MarkerFactory.getMarker("CONSOLE");

}
