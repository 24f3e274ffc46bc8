/*
 * Records a connection to a slave destination as a call, with the destination IP as its
 * destination. start records an absolute start time and, inside a request, an offset from the
 * request's start. The summary and issue overrides have empty bodies or return null.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Issue;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.PayLoadValue;
import com.zoho.instrument.Request;

import java.util.Map;

/**
 * Gives the information about the slave in a master-slave
 * configuration
 */
public class SlaveConnectionCall extends Call {
    
    private String destinationIp;
    
    public SlaveConnectionCall() {
    	setCallType(ObjectMapper.getCodeForClass(SlaveConnectionCall.class));
    }
    
    public static SlaveConnectionCall newInstance(String destinationIp) {
        SlaveConnectionCall connCall = new SlaveConnectionCall();
        connCall.setDestinationIp(destinationIp);
        return connCall;
    }
    
    @Override
    public void start() {
       
        Request req = InstrumentManager.getCurrentRequest();
        // The base start is not called. Example: a request that started at 1,000 ms, with this
        // line running at 1,250 ms, gets an offset of 250; outside a request only the absolute
        // field is set.
        this.startTime = System.currentTimeMillis();
        if(req != null) {
            setStartTime(this.startTime - req.getStartTime());
        }
    }

    @Override
    protected String getDestination() {
        return getDestinationIp();
    }

    /**
     * An empty body means this call adds nothing to destination summary statistics.
     */
    @Override
    protected void updateValuesInDestSummArray(ArrayWrapper stats) {
    }

    @Override
    public void updateSummary(Request req) {
    }

    @Override
    protected Map<Issue, PayLoadValue> generateIssuesAndAddToQueue(
            Request req) {
        // Returning null means no issues are produced for slave connection calls.
        return null;
    }

    /**
     * @return the destinationIp
     */
    public String getDestinationIp() {
        return destinationIp;
    }

    /**
     * @param destinationIp the destinationIp to set
     */
    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }
}
