/*
 * Adapts TransformerProcessBuilder to the Service interface: start launches the external
 * transformer process and returns true once it is launched, letting IOException propagate, and
 * stop destroys the process if one was started.
 */
package com.zoho.log360.casb.crps.transformer.server;

import com.zoho.log360.casb.crps.config.TransformerConfig;
import com.zoho.log360.casb.crps.services.Service;

import java.io.IOException;

public class TransformerServer implements Service {

  private final TransformerProcessBuilder transformerProcessBuilder;

  public TransformerServer(TransformerConfig config) {
    this.transformerProcessBuilder = new TransformerProcessBuilder(config);
  }

  @Override
  public boolean start() throws IOException {
    this.transformerProcessBuilder.start();
    return true;
  }

  @Override
  public void stop() throws IOException {
    this.transformerProcessBuilder.shutdown();
  }
}
