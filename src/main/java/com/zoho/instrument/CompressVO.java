package com.zoho.instrument;

import java.util.Map;

/** A metric whose repeated values MarshallerV1 sends once, by id. */
public interface CompressVO {

	Map getValueMap();

	boolean isCompressable(Integer key);
}
