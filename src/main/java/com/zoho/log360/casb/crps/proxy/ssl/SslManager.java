package com.zoho.log360.casb.crps.proxy.ssl;

/**
 * Produces the SSL contexts for one handshake, chosen by the listening port.
 */
public interface SslManager {
  /**
   * Creates a new SSL session containing the SSL contexts used in
   * this transaction.
   *
   * @param serverPort the port that is listening for connections
   * @return the {@link SslSession} object used in this handshake
   * */
  public SslSession newSession(int serverPort);

}
