package com.zoho.instrument.sql;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.Request;
import com.zoho.instrument.RequestSubscriber;

public class SQLHandler {

    private static MetricHolder holder;


    static {
        // Until initialize() runs, sendQueryToServer does nothing.
        holder=null;
    }

    public static void initialize(){
        holder = new MetricHolder(MetricHolder.MetricHolderType.QUERY);
    }

    /**
     * Sends the SQL query to the server through the holder.
     *
     * If the holder is not initialized, or the call number is missing or more than 1000, the query is NOT sent <br>
     *
     * @param sqlCall
     * @param obj - may be null
     */
    public static void sendQueryToServer(SQLCall sqlCall, SQLObject obj) {

        if(holder != null) {

            // The server limit is 1000 calls per request; the listener allows up to 10,000.
            if (sqlCall.getCallNo() == null || sqlCall.getCallNo() > 1000) {
                // no call number or the limit is breached - don't send
                return;
            }

            if (obj == null) {
                obj = getSQLObject(sqlCall);
            }

            // An object built here has already copied the query text, so the call keeps only "-".
            sqlCall.setQuery("-");
            holder.addMetrics(obj);

        }
    }

    static void sendQueryToListener(SQLCall sqlCall) {

        if(sqlCall.getCallNo() == null || sqlCall.getCallNo() > 10_000) {
            return;
        }

        SQLObject obj = getSQLObject(sqlCall);

        // send to listener
        RequestSubscriber.notifyListeners(obj);
    }

    private static SQLObject getSQLObject(SQLCall sqlCall) {

        // Needs a current request; a null one would throw.
        Request req = InstrumentManager.getCurrentRequest();
        SQLObject obj=new SQLObject(req.getStartTime(), req.getThreadID(),
                sqlCall.getCallNo(),sqlCall, sqlCall.getQuery());
        obj.setUrl(req.getURL());
        obj.setReqType(req.getRequestType());

        return obj;
    }
}
