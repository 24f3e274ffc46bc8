/*
 * Launches the transformer as an external process from the command the config builds, and keeps
 * the process handle so shutdown can destroy it. A background thread copies the process output
 * into the config's logger line by line until the stream ends.
 */
package com.zoho.log360.casb.crps.transformer.server;

import com.zoho.log360.casb.crps.config.TransformerConfig;
import com.zoho.log360.casb.crps.logger.debug.LogMarkers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformerProcessBuilder {

  private static final Logger log = LoggerFactory.getLogger(TransformerProcessBuilder.class);
  private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
  private final TransformerConfig config;
  private Process process;

  public TransformerProcessBuilder(TransformerConfig config) {
    this.config = config;
  }

  public void start() throws IOException {
    String serverName = config.serverName();
    try {
      List<String> command = config.buildCommand();
      SERVER.info(LogMarkers.CONSOLE, command.toString());
      ProcessBuilder processBuilder = new ProcessBuilder(command);
      // Merging stderr into stdout lets the single reader thread drain both streams.
      processBuilder.redirectErrorStream(true);

      this.process = processBuilder.start();

      Logger serverLogger = config.serverLogger();

      new Thread(() -> {
          try (BufferedReader reader = new BufferedReader(
                  new InputStreamReader(process.getInputStream()))) {
              String line;
              while ((line = reader.readLine()) != null) {
                  // Every output line is logged at error level, whatever the process wrote.
                  serverLogger.error(line);
              }
          } catch (IOException e) {
              SERVER.error("Error reading {} process output", serverName, e);
          }
      }, serverName + "Logger").start();

      // This is logged right after launch and does not confirm that the process is listening.
      SERVER.info(LogMarkers.CONSOLE, "{} running on port {}", serverName, config.port());
    } catch (IOException ex) {
      SERVER.error("Failed to start {} on port {}", serverName, config.port());
      throw ex;
    }
  }

  public void shutdown() {
    // Before start, process is null and shutdown does nothing.
    if (this.process != null) {
      this.process.destroy();
    }
  }
}
