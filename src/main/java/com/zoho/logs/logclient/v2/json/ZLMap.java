package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

/**
 * A log record or report entry: field names to values, in insertion order.
 */
public class ZLMap extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
