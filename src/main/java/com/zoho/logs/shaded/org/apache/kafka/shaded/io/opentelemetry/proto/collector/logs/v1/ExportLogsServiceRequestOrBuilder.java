package com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1;

import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view shared by the request and its builder. getResourceLogs takes indexes 0 to
 * getResourceLogsCount() - 1. The OrBuilder list lets callers read entries that may still be open
 * builders without building them first.
 */
public interface ExportLogsServiceRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * An array of ResourceLogs.
   * </pre>
   *
   * <code>repeated .opentelemetry.proto.logs.v1.ResourceLogs resource_logs = 1;</code>
   */
  List<com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.logs.v1.ResourceLogs> 
      getResourceLogsList();
  /**
   * <pre>
   * An array of ResourceLogs.
   * </pre>
   *
   * <code>repeated .opentelemetry.proto.logs.v1.ResourceLogs resource_logs = 1;</code>
   */
  com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.logs.v1.ResourceLogs getResourceLogs(int index);
  /**
   * <pre>
   * An array of ResourceLogs.
   * </pre>
   *
   * <code>repeated .opentelemetry.proto.logs.v1.ResourceLogs resource_logs = 1;</code>
   */
  int getResourceLogsCount();
  /**
   * <pre>
   * An array of ResourceLogs.
   * </pre>
   *
   * <code>repeated .opentelemetry.proto.logs.v1.ResourceLogs resource_logs = 1;</code>
   */
  List<? extends com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.logs.v1.ResourceLogsOrBuilder> 
      getResourceLogsOrBuilderList();
  /**
   * <pre>
   * An array of ResourceLogs.
   * </pre>
   *
   * <code>repeated .opentelemetry.proto.logs.v1.ResourceLogs resource_logs = 1;</code>
   */
  com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.logs.v1.ResourceLogsOrBuilder getResourceLogsOrBuilder(
      int index);
}
