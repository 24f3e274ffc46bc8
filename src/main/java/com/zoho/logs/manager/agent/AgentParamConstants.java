/*
 * String keys naming fields in agent configuration data, grouped as common, message-producer and
 * cache settings; the class holds constants only and defines no behavior.
 */
package com.zoho.logs.manager.agent;

public class AgentParamConstants {
	//common
	public static final String DATA_CENTER_ID_PARAM = "datacenter_id";
	public static final String DATA_CENTER_NAME_PARAM = "dcName";
	public static final String COMMON_CONF_PARAM = "commonConf";
	public static final String LOGTYPES_PARAM = "logTypes";	
	
	//kafka producer
	public static final String KAFKA_BROKER_LIST_PARAM = "brokerList";
	public static final String KAFKA_PRODUCER_COMPRESSION_TYPE_PARAM = "kafka_producer_compression_type";
	public static final String KAFKA_PRODUCER_ENABLED = "producer_enabled";
	public static final String KAFKA_AUTH_BROKER_DETAILS = "authBrokerDetails";
	public static final String KAFKA_PRODUCER_MAX_REQUEST_SIZE_PARAM = "kafka_producer_max_request_size";	
	public static final String KAFKA_PRODUCER_MAX_SIZE_PER_BATCH_PARAM = "kafka_producer_max_size_per_batch";
	public static final String KAFKA_PRODUCER_NUM_MSG_PER_BATCH_PARAM = "kafka_producer_num_msg_per_batch";
	/**
	 * The constant name and its value differ: TOPIC_DETAILS_PARAM maps to "topicPartition".
	 */
	public static final String TOPIC_DETAILS_PARAM = "topicPartition";
	public static final String LOGTYPE_OVERRIDE_PARAM = "logTypeSpecificOverride";
	public static final String PARTITION_PARAM = "partition";
	public static final String TOPIC_PARAM = "topic";
	
	//Cache
	public static final String CACHE_MAGAGER_TRACK_PARAM = "cacheManagerTrack";
	public static final String CACHE_MAGAGER_RECORD_STATS_PARAM = "cacheManagerRecordStats";	
	
}
