/*
 * Records one DNS lookup as a Call, holding the looked-up name or a reverse-lookup address as
 * text, plus a reverse-lookup flag. Setting the domain adds its length to the current request's
 * data size. The destination groups every name that is not internal under "External". asMap and
 * loadValues share the DNSMarshallerUtil keys, and the domain joins the base payload keys that
 * isCompressable reports.
 */
package com.zoho.instrument.dns;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.http.Handler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DNSCall extends Call{
	String domain;
        boolean isReverseLookup;
        private static Pattern internal = Pattern.compile(".*\\.(local)?zoho\\.com");

        /**
         * Copies the base payload keys, so adding DOMAIN in the static block leaves
         * Call.payLoadEntries unchanged.
         */
        private static Set<Integer> payLoadParams = new HashSet<Integer>(Call.payLoadEntries);

        static {
            payLoadParams.add(DNSMarshallerUtil.DOMAIN);
        }

	public DNSCall(){
		this.setCallType(ObjectMapper.getCodeForClass(DNSCall.class));
	}

    public static DNSCall newInstance(){
        return new DNSCall();
    }

    /**
     * Unlike the DFS path setter, the length is added with no cap and no replacement. A null name
     * is stored but not counted.
     */
    public void setDomain(String name){
        domain = name;
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null || name == null){
            return;
        }
        req.currentDataSize += name.length();
    }

    public void setReverseLookup(boolean bool){
        isReverseLookup = bool;
    }

    public boolean isReverseLookup() {
        return isReverseLookup;
    }

    public String getDomain(){
        return domain;
    }

    public void setIP(byte[] address){
        StringBuilder builder = new StringBuilder();
        if (address.length == 0){
            return;
        }
        appendInBuilder(address[0], builder);
        for(int i=1; i < address.length; i++) {
            builder.append(".");
            appendInBuilder(address[i], builder);
        }
        String ip = builder.toString();
        setDomain(ip);
    }

    private void appendInBuilder(byte b, StringBuilder builder) {
        int i = b & 0xFF;
        builder.append(i);
    }

    public boolean isCompressable(Object key){
        return payLoadParams.contains(key);
    }

    public String toString(){
		return "domain name is : "+getDomain()+" time taken is : "+getDuration();
	}

    @Override
    public String getDestination() {
        // Internal names are their own destination, so each one is reported separately while all
        // other lookups share one bucket.
        if(Handler.isInternalCallNewImpl(domain)){
            return domain;
        }
        return "External";
    }

    static class DNSMarshallerUtil {
        static final Integer DOMAIN = 1;
        static final Integer IS_REVERSE_LOOKUP = 2;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        setDomain((String) map.get(DNSMarshallerUtil.DOMAIN));
        setReverseLookup(getAsBoolean(map, DNSMarshallerUtil.IS_REVERSE_LOOKUP, false));
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(DNSMarshallerUtil.DOMAIN, getDomain());
        map.put(DNSMarshallerUtil.IS_REVERSE_LOOKUP, isReverseLookup());
        return map;
    }

    @Override
    public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> map = super.payLoadAsMap();
        map.put(DNSMarshallerUtil.DOMAIN, getDomain());
        return map;
    }
}
