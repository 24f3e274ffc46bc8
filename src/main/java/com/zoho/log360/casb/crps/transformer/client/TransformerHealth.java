/*
 * Checks whether the transformer service answers its health endpoint and, for a local service,
 * tries one restart. check holds a class-wide lock, so concurrent checks run one at a time. On
 * failure a remote service is only reported, while a local one is rebooted, given 2 seconds, and
 * probed once more by checkAfterReboot.
 */
package com.zoho.log360.casb.crps.transformer.client;

import com.zoho.log360.casb.crps.Starter;
import com.zoho.log360.casb.crps.config.TransformerConfig;
import com.zoho.log360.casb.crps.config.TransformerConfigCreator;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.transformer.server.TransformerServer;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Collections;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformerHealth {

  private static final Logger log = LoggerFactory.getLogger(TransformerHealth.class);
  private static final String HEALTH_URL = "http://%s:%s/health";
  private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
  private final String host;
  private final int port;
  private final boolean isRemote;

  public TransformerHealth(String host, int port, boolean isRemote) {
    this.host = host;
    this.port = port;
    this.isRemote = isRemote;
  }

  /**
   * SneakyThrows lets the InterruptedException from Thread.sleep escape without a throws clause.
   */
  @SneakyThrows
  public boolean check() {
    synchronized (TransformerHealth.class) {
    try {
      TransformerRequest request = createHealthRequest();
      new TransformerClient(request).execute();
      SERVER.info("Transformer Server Running at {}:{}", host, port);
      return true;
    } catch (Exception ex) {
      if (isRemote) {
        SERVER.error("Remote Transformer Server at {}:{} is not reachable", host, port);
        return false;
      }

      reboot();
      Thread.sleep(2000);
      return checkAfterReboot();
    }
    }
  }

  private boolean checkAfterReboot() {
    try {
      TransformerRequest request = createHealthRequest();
      new TransformerClient(request).execute();
      SERVER.info("Transformer Server Running at {}:{} after reboot", host, port);
      return true;
    } catch (Exception ex) {
      SERVER.error("Transformer Server at {}:{} failed to start after reboot", host, port);
      return false;
    }
  }

  @SneakyThrows
  private void reboot() {
    SERVER.error("Transformer Server not running...trying to reboot");
    TransformerConfig transformerConfig =
        TransformerConfigCreator.of(ServerProps.props().transformerService()).create();
        TransformerServer transformerServer = new TransformerServer(transformerConfig);
        Starter starter = new Starter().addNext(transformerServer).start();
    starter.onShutdown(starter::stop);
  }

  private TransformerRequest createHealthRequest() {
    // A GET with no headers and an empty body; any reply whose body can be read counts as healthy.
    return new TransformerRequest(
        HEALTH_URL.formatted(host,port),
        HttpMethod.GET.name(),
        Collections.emptyMap(),
        new byte[0]);
  }
}
