/*
 * An HTTPConnectionCall that carries its own call-type code, with the URL, host and port filled in
 * exactly as in HTTPConnectionCall.newInstance.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.ObjectMapper;

import java.net.URL;

public class GRPCConnectionCall extends HTTPConnectionCall {

    public GRPCConnectionCall(){
        setCallType(ObjectMapper.getCodeForClass(GRPCConnectionCall.class));
    }

    public static GRPCConnectionCall newInstance(URL url) {
        GRPCConnectionCall connectionCall = new GRPCConnectionCall();
        connectionCall.setURL(url.toString());
        connectionCall.hostName = url.getHost();
        connectionCall.port = url.getPort();
        return connectionCall;
    }

}
