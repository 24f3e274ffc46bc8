/*
 * Encodes one metric as a single msgpack map through MarshallerV1 and decodes it back. fromBytes
 * reads only the first value in the bytes and fails if that value is not a map.
 */
package com.zoho.instrument;

import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

/**
 * Metrics to msgpack bytes and back, through MarshallerV1's maps: one map a metric.
 */
public class Marshaller {

	public static byte[] toBytes(Object metrics) throws Exception {
		Map map = MarshallerV1.marshall(metrics);
		// try-with-resources closes the packer after its bytes are copied out.
		try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
			MarshallerV1.packMap(packer, map);
			return packer.toByteArray();
		}
	}

	public static Object fromBytes(byte[] bytes) throws Exception {
		Value value = MessagePack.newDefaultUnpacker(bytes).unpackValue();
		return MarshallerV1.unmarshall(value.asMapValue());
	}
}
