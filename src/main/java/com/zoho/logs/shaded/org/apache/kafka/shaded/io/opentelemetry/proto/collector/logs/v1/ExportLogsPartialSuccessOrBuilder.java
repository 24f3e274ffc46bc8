package com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1;

import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.ByteString;
import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by the message and its builder. getErrorMessage returns "" when unset, because
 * an empty error message counts as not set.
 */
public interface ExportLogsPartialSuccessOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * The number of rejected log records.
   * </pre>
   *
   * <code>int64 rejected_log_records = 1;</code>
   * @return The rejectedLogRecords.
   */
  long getRejectedLogRecords();

  /**
   * <pre>
   * error_message is an optional field. An error_message with an empty value
   * is equivalent to it not being set.
   * </pre>
   *
   * <code>string error_message = 2;</code>
   * @return The errorMessage.
   */
  String getErrorMessage();
  /**
   * <pre>
   * error_message is an optional field. An error_message with an empty value
   * is equivalent to it not being set.
   * </pre>
   *
   * <code>string error_message = 2;</code>
   * @return The bytes for errorMessage.
   */
  ByteString
      getErrorMessageBytes();
}
