/*
 * Sizes of the Netty acceptor (parent) and connection (child) event-loop groups.
 */
package com.zoho.log360.casb.crps.proxy.config;

public record ThreadCounts(int parentThreads,int childThreads) {

}
