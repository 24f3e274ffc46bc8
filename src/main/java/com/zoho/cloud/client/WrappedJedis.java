package com.zoho.cloud.client;

import redis.clients.jedis.Jedis;

/**
 * A pooled connection handed out by HyperMemClient, tagged with its shard's address, pool name,
 * user and tiering flag. It works on the pooled connection itself, and close() gives that
 * connection back to its pool.
 */
public class WrappedJedis extends Jedis {

	private final Jedis jedis;
	private final String ip;
	private final String poolName;
	private final Long userId;
	private final boolean tiering;

	public WrappedJedis(Jedis jedis, String ip, String poolName, Long userId, boolean tiering, HyperMemClient client) {
		super(jedis.getConnection());
		this.jedis = jedis;
		this.ip = ip;
		this.poolName = poolName;
		this.userId = userId;
		this.tiering = tiering;
	}

	@Override
	public void close() {
		jedis.close();
	}

	@Override
	public String toString() {
		return "WrappedJedis[" + poolName + " " + ip + " user=" + userId + " tiering=" + tiering + "]";
	}
}
