package com.zoho.log360.casb.crps.proxy.frontend.handlers.events;

/**
 * Event fired when response is completely sent
 *
 * @param <T> the type of transaction data object
 */
public record ResponseEndEvt<T>(T transactionData) {

}
