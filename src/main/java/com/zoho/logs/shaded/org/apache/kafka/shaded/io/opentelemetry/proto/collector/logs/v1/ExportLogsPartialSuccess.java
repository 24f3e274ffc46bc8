/*
 * Represents a partial-success result for a log export as a protobuf message with two fields: a
 * 64-bit count of rejected log records (field 1) and an error message string (field 2). Values are
 * collected in the nested Builder, which uses a bit field to record which fields were set;
 * buildPartial copies only those fields into a new message. Parsing runs through PARSER, which
 * creates a Builder, feeds it the input through mergeFrom(CodedInputStream, ...), and returns
 * buildPartial; every static parseFrom overload delegates to it. The error message is stored as
 * either a String or a ByteString and is converted lazily on access. Serialization omits default
 * values, and the encoded size and hash code are cached after they are first computed.
 */
package com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1;

import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.ByteString;
import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.CodedInputStream;
import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.CodedOutputStream;
import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.ExtensionRegistryLite;
import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Internal;
import com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess}
 */
public  final class ExportLogsPartialSuccess extends
    com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3 implements
    ExportLogsPartialSuccessOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ExportLogsPartialSuccess.newBuilder() to construct.
  private ExportLogsPartialSuccess(com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    // Field values are not copied here; Builder.buildPartial0 writes the flagged values onto the
    // new instance after this constructor returns.
    super(builder);
  }
  private ExportLogsPartialSuccess() {
    // Used for DEFAULT_INSTANCE and newInstance, so getters on an empty message return "" rather
    // than null.
    errorMessage_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ExportLogsPartialSuccess();
  }

  public static final com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // Both this method and the Builder's descriptor methods read the same static descriptor from
    // LogsServiceProto.
    return LogsServiceProto.internal_static_opentelemetry_proto_collector_logs_v1_ExportLogsPartialSuccess_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use; later calls
    // return the already prepared table.
    return LogsServiceProto.internal_static_opentelemetry_proto_collector_logs_v1_ExportLogsPartialSuccess_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess.class, com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess.Builder.class);
  }

  public static final int REJECTED_LOG_RECORDS_FIELD_NUMBER = 1;
  /**
   * Zero is both the default and the value that writeTo leaves off the wire, so an explicit 0 and
   * an unset count cannot be told apart.
   */
  private long rejectedLogRecords_ = 0L;
  /**
   * <pre>
   * The number of rejected log records.
   * </pre>
   *
   * <code>int64 rejected_log_records = 1;</code>
   * @return The rejectedLogRecords.
   */
  @Override
  public long getRejectedLogRecords() {
    return rejectedLogRecords_;
  }

  public static final int ERROR_MESSAGE_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a UTF-8 ByteString of the same text. It is volatile so another thread
   * sees the cached form; a race can only repeat a conversion, because both forms carry the same
   * value.
   */
  @SuppressWarnings("serial")
  private volatile Object errorMessage_ = "";
  /**
   * <pre>
   * error_message is an optional field. An error_message with an empty value
   * is equivalent to it not being set.
   * </pre>
   *
   * <code>string error_message = 2;</code>
   * @return The errorMessage.
   */
  @Override
  public String getErrorMessage() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // A ByteString comes from parsing. It is decoded once, and the String replaces it so later
      // calls return without decoding.
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      errorMessage_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * error_message is an optional field. An error_message with an empty value
   * is equivalent to it not being set.
   * </pre>
   *
   * <code>string error_message = 2;</code>
   * @return The bytes for errorMessage.
   */
  @Override
  public ByteString
      getErrorMessageBytes() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      // Encodes and caches the bytes. Calls that alternate with getErrorMessage swap the cached
      // form back and forth and convert each time.
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      errorMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always passes and is cached as 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Zero counts are skipped to match getSerializedSize; the two methods must keep the same
    // conditions or the length prefixes will be wrong.
    if (rejectedLogRecords_ != 0L) {
      output.writeInt64(1, rejectedLogRecords_);
    }
    // isStringEmpty accepts both the String and the ByteString form, so neither one is converted
    // just to test it.
    if (!isStringEmpty(errorMessage_)) {
      com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3.writeString(output, 2, errorMessage_);
    }
    // Unknown fields kept from parsing are written after the known ones, so a round trip keeps
    // data this class does not model.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 means not computed. Caching is sound because no method on the built message changes field
    // values.
    if (size != -1) return size;

    size = 0;
    if (rejectedLogRecords_ != 0L) {
      // The result counts the tag plus the varint. For example, 5 gives 1 + 1 = 2 bytes, and any
      // negative count takes a 10-byte varint, so 11 bytes.
      size += CodedOutputStream
        .computeInt64Size(1, rejectedLogRecords_);
    }
    if (!isStringEmpty(errorMessage_)) {
      // The result counts the tag, the length varint and the UTF-8 bytes. For example, "abc" gives
      // 1 + 1 + 3 = 5 bytes.
      size += com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3.computeStringSize(2, errorMessage_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ExportLogsPartialSuccess)) {
      // An object of any other type is handed to the base class comparison.
      return super.equals(obj);
    }
    ExportLogsPartialSuccess other = (ExportLogsPartialSuccess) obj;

    if (getRejectedLogRecords()
        != other.getRejectedLogRecords()) return false;
    // The comparison uses decoded strings, so a message holding a String equals one holding the
    // same text as a ByteString.
    if (!getErrorMessage()
        .equals(other.getErrorMessage())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not computed. A hash that really is 0 is simply recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field adds its field number before its value, so equal values in different fields
    // change the hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + REJECTED_LOG_RECORDS_FIELD_NUMBER;
    // Internal.hashLong folds the 64-bit count into an int.
    hash = (53 * hash) + Internal.hashLong(
        getRejectedLogRecords());
    hash = (37 * hash) + ERROR_MESSAGE_FIELD_NUMBER;
    hash = (53 * hash) + getErrorMessage().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ExportLogsPartialSuccess parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-oriented overloads throw only InvalidProtocolBufferException; the stream-based ones
    // below declare IOException for read failures.
    return PARSER.parseFrom(data);
  }
  public static ExportLogsPartialSuccess parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportLogsPartialSuccess parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportLogsPartialSuccess parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportLogsPartialSuccess parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportLogsPartialSuccess parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportLogsPartialSuccess parseFrom(InputStream input)
      throws IOException {
    return com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ExportLogsPartialSuccess parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ExportLogsPartialSuccess parseDelimitedFrom(InputStream input)
      throws IOException {
    // A delimited message starts with a varint length; exactly that many bytes are read as the
    // message body.
    return com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ExportLogsPartialSuccess parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ExportLogsPartialSuccess parseFrom(
      CodedInputStream input)
      throws IOException {
    return com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ExportLogsPartialSuccess parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance gives a Builder with every field at its default and no
    // flags set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ExportLogsPartialSuccess prototype) {
    // Only fields of the prototype that are non-zero or non-empty are copied, following mergeFrom
    // below.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // For the default instance the merge would copy nothing, so a fresh Builder is returned
    // directly.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is kept by the base builder and notified through onChanged when this Builder is
    // used for a nested message.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess}
   */
  public static final class Builder extends
      com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccessOrBuilder {
    public static final com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return LogsServiceProto.internal_static_opentelemetry_proto_collector_logs_v1_ExportLogsPartialSuccess_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LogsServiceProto.internal_static_opentelemetry_proto_collector_logs_v1_ExportLogsPartialSuccess_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess.class, com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess.Builder.class);
    }

    // Construct using com.zoho.logs.shaded.org.apache.kafka.shaded.io.opentelemetry.proto.collector.logs.v1.ExportLogsPartialSuccess.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);
    }

    @Override
    public Builder clear() {
      super.clear();
      // Clearing the flags makes buildPartial copy nothing, so the result carries only defaults.
      bitField0_ = 0;
      rejectedLogRecords_ = 0L;
      errorMessage_ = "";
      return this;
    }

    @Override
    public com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return LogsServiceProto.internal_static_opentelemetry_proto_collector_logs_v1_ExportLogsPartialSuccess_descriptor;
    }

    @Override
    public ExportLogsPartialSuccess getDefaultInstanceForType() {
      return ExportLogsPartialSuccess.getDefaultInstance();
    }

    @Override
    public ExportLogsPartialSuccess build() {
      ExportLogsPartialSuccess result = buildPartial();
      // isInitialized always returns true for this message, so this check never throws here.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ExportLogsPartialSuccess buildPartial() {
      ExportLogsPartialSuccess result = new ExportLogsPartialSuccess(this);
      // With no flags set, the fresh instance already holds defaults and the copy is skipped.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(ExportLogsPartialSuccess result) {
      int from_bitField0_ = bitField0_;
      // Example: after only setErrorMessage("x"), bitField0_ is 0x2, so only the message is copied
      // and the count stays 0.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.rejectedLogRecords_ = rejectedLogRecords_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Copies whichever form the Builder holds, String or ByteString, with no conversion.
        result.errorMessage_ = errorMessage_;
      }
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Message other) {
      if (other instanceof ExportLogsPartialSuccess) {
        return mergeFrom((ExportLogsPartialSuccess)other);
      } else {
        // Other message types are merged field by field through the base class.
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ExportLogsPartialSuccess other) {
      // The default instance carries nothing to merge, so the method returns without notifying
      // listeners.
      if (other == ExportLogsPartialSuccess.getDefaultInstance()) return this;
      // A zero in other never clears this Builder's value. For example, with this = 5, other = 0
      // leaves 5, while other = 7 gives 7.
      if (other.getRejectedLogRecords() != 0L) {
        setRejectedLogRecords(other.getRejectedLogRecords());
      }
      // An empty message in other likewise never erases one already set here; the raw form is
      // copied so no re-encoding is needed.
      if (!other.getErrorMessage().isEmpty()) {
        errorMessage_ = other.errorMessage_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      // Unknown fields from both messages are combined rather than replaced.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which stops the loop below.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // The tag is field number << 3 | wire type, so field 1 as a varint is 1 << 3 | 0 = 8.
            case 8: {
              // A repeated occurrence of the field overwrites the earlier one, so the last value
              // on the wire wins.
              rejectedLogRecords_ = input.readInt64();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            // Field 2 as length-delimited is 2 << 3 | 2 = 18. readStringRequireUtf8 throws
            // InvalidProtocolBufferException on invalid UTF-8.
            case 18: {
              errorMessage_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Any unrecognized tag is kept as an unknown field; false means an end-group tag,
              // which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException, that underlying exception is thrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so listeners are told about the fields already read before the
        // error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bit 0x1 marks rejectedLogRecords_ and bit 0x2 marks errorMessage_; only marked fields reach
     * the built message.
     */
    private int bitField0_;

    private long rejectedLogRecords_ ;
    /**
     * <pre>
     * The number of rejected log records.
     * </pre>
     *
     * <code>int64 rejected_log_records = 1;</code>
     * @return The rejectedLogRecords.
     */
    @Override
    public long getRejectedLogRecords() {
      return rejectedLogRecords_;
    }
    /**
     * <pre>
     * The number of rejected log records.
     * </pre>
     *
     * <code>int64 rejected_log_records = 1;</code>
     * @param value The rejectedLogRecords to set.
     * @return This builder for chaining.
     */
    public Builder setRejectedLogRecords(long value) {

      rejectedLogRecords_ = value;
      // The flag is set even for 0, which is harmless because the copied 0 equals the default.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The number of rejected log records.
     * </pre>
     *
     * <code>int64 rejected_log_records = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearRejectedLogRecords() {
      // The flag is cleared as well as the value, so buildPartial leaves the count at its default.
      bitField0_ = (bitField0_ & ~0x00000001);
      rejectedLogRecords_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Holds a String or a ByteString in the same way as the message field, converting on access.
     */
    private Object errorMessage_ = "";
    /**
     * <pre>
     * error_message is an optional field. An error_message with an empty value
     * is equivalent to it not being set.
     * </pre>
     *
     * <code>string error_message = 2;</code>
     * @return The errorMessage.
     */
    @Override
    public String getErrorMessage() {
      Object ref = errorMessage_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        errorMessage_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * error_message is an optional field. An error_message with an empty value
     * is equivalent to it not being set.
     * </pre>
     *
     * <code>string error_message = 2;</code>
     * @return The bytes for errorMessage.
     */
    @Override
    public ByteString
        getErrorMessageBytes() {
      Object ref = errorMessage_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        errorMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * error_message is an optional field. An error_message with an empty value
     * is equivalent to it not being set.
     * </pre>
     *
     * <code>string error_message = 2;</code>
     * @param value The errorMessage to set.
     * @return This builder for chaining.
     */
    public Builder setErrorMessage(
        String value) {
      // Null is rejected; clearErrorMessage is the way to reset the field.
      if (value == null) { throw new NullPointerException(); }
      errorMessage_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * error_message is an optional field. An error_message with an empty value
     * is equivalent to it not being set.
     * </pre>
     *
     * <code>string error_message = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearErrorMessage() {
      // Resets to the default instance's value, which is the empty string.
      errorMessage_ = getDefaultInstance().getErrorMessage();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * error_message is an optional field. An error_message with an empty value
     * is equivalent to it not being set.
     * </pre>
     *
     * <code>string error_message = 2;</code>
     * @param value The bytes for errorMessage to set.
     * @return This builder for chaining.
     */
    public Builder setErrorMessageBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Invalid UTF-8 is rejected with an exception here, so later decoding in getErrorMessage
      // sees only valid text.
      checkByteStringIsUtf8(value);
      errorMessage_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  private static final ExportLogsPartialSuccess DEFAULT_INSTANCE;
  static {
    // Created once when the class loads and shared by every caller; all of its fields stay at
    // their defaults.
    DEFAULT_INSTANCE = new ExportLogsPartialSuccess();
  }

  public static ExportLogsPartialSuccess getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Parser<ExportLogsPartialSuccess>
      PARSER = new com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.AbstractParser<ExportLogsPartialSuccess>() {
    @Override
    public ExportLogsPartialSuccess parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse starts from a new empty Builder, so no state is shared between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The fields read before the failure are attached to the exception, so callers can inspect
        // the partial result.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.UninitializedMessageException e) {
        // All three failure kinds leave as InvalidProtocolBufferException, each carrying the
        // partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; for this message that check would always pass
      // anyway.
      return builder.buildPartial();
    }
  };

  public static com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Parser<ExportLogsPartialSuccess> parser() {
    return PARSER;
  }

  @Override
  public com.zoho.logs.shaded.org.apache.kafka.shaded.com.google.protobuf.Parser<ExportLogsPartialSuccess> getParserForType() {
    return PARSER;
  }

  @Override
  public ExportLogsPartialSuccess getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
