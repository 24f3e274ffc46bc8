/*
 * Wraps one memory-mapped buffer behind BufferStreamStorage and gives each calling thread its own
 * duplicate. Positions and limits are therefore kept per thread, while all threads read and write
 * the same mapped bytes. A relative step such as position followed by put or get must stay on one
 * thread. flush forces the shared buffer's changes to storage, and close releases the buffer
 * through the JDK's internal cleaner, found by reflection.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferStorage implements BufferStreamStorage {

  private static final Logger LOGGER = Logger.getLogger(BufferStorage.class.getName());

  private ThreadLocalByteBuffer buffer;

  public BufferStorage(MappedByteBuffer buffer) {
    this.buffer = new ThreadLocalByteBuffer(buffer);
  }

  @Override
  public void position(int position) {
    this.buffer.get().position(position);
  }

  @Override
  public void get(byte[] bytes, int startPosition, int endPosition) {
    // The third argument reaches ByteBuffer.get as a length, not as an end index, so callers pass
    // a byte count.
    this.buffer.get().get(bytes, startPosition, endPosition);
  }

  @Override
  public void putInt(int value) {
    this.buffer.get().putInt(value);
  }

  @Override
  public void put(byte[] messageBytes) {
    this.buffer.get().put(messageBytes);
  }

  @Override
  public int getInt(int pos) {
    return buffer.get().getInt(pos);
  }

  @Override
  public boolean isDirect() {
    return buffer.get().isDirect();
  }

  @Override
  public void putInt(int pos, int val) {
    this.buffer.get().putInt(pos, val);
  }

  @Override
  public void close() {
    // Cleaning acts on the source buffer that all thread duplicates share, so every thread's view
    // is released at once.
    Cleaner.clean(buffer.getSourceBuffer());
  }

  private static class Cleaner {

    private static final String JN_BYTE_BUFFER_CLEANER_CLEAN_METHOD = "clean";
    private static final String JN_DIRECT_BYTE_BUFFER_CLEANER_GET_METHOD = "cleaner";
    private static final String JN_DIRECT_BYTE_BUFFER_CLASS = "java.nio.DirectByteBuffer";
    public static final boolean CLEAN_SUPPORTED;
    private static final Method DIRECT_BUFFER_CLEANER;
    private static final Method DIRECT_BUFFER_CLEANER_CLEAN;
    static {
      // If any reflective lookup fails, CLEAN_SUPPORTED ends up false and clean does nothing, and
      // class loading still succeeds.
      Method directBufferCleanerMethod = null;
      Method directBufferCleanerCleanMethod = null;
      boolean supported;
      try {
        directBufferCleanerMethod = Class.forName(JN_DIRECT_BYTE_BUFFER_CLASS).getMethod(JN_DIRECT_BYTE_BUFFER_CLEANER_GET_METHOD);
        directBufferCleanerMethod.setAccessible(true);
        // The clean method is looked up on whatever type cleaner() returns, not on a fixed class
        // name.
        directBufferCleanerCleanMethod = directBufferCleanerMethod.getReturnType().getMethod(JN_BYTE_BUFFER_CLEANER_CLEAN_METHOD);
        directBufferCleanerCleanMethod.setAccessible(true);
        supported = true;
      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception in initializing Buffer Cleaner", e);
        supported = false;
      }
      CLEAN_SUPPORTED = supported;
      DIRECT_BUFFER_CLEANER = directBufferCleanerMethod;
      DIRECT_BUFFER_CLEANER_CLEAN = directBufferCleanerCleanMethod;
    }

    public static void clean(ByteBuffer buffer) {
      if (buffer == null) {
        return;
      }
      // Heap buffers have no cleaner, so only direct buffers are cleaned; errors during invocation
      // are logged and swallowed.
      if (CLEAN_SUPPORTED && buffer.isDirect())
      {
        try {
          Object cleaner = DIRECT_BUFFER_CLEANER.invoke(buffer);
          DIRECT_BUFFER_CLEANER_CLEAN.invoke(cleaner);
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception in cleaning bytebuffer", e);
        }
      }
    }
  }

  @Override
  public Buffer getBuffer() {
    // This returns the shared source buffer, whose position is separate from any thread's
    // duplicate.
    return buffer.getSourceBuffer();
  }


  @Override
  public void flush() {
    this.buffer.getSourceBuffer().force();
  }

  private static class ThreadLocalByteBuffer extends ThreadLocal<MappedByteBuffer> {
    private MappedByteBuffer src;

    public ThreadLocalByteBuffer(MappedByteBuffer src){
      this.src = src;
    }

    public MappedByteBuffer getSourceBuffer(){
      return this.src;
    }

    @Override
    protected synchronized MappedByteBuffer initialValue() {
      MappedByteBuffer dup = src.duplicate();
      return dup;
    }
  }

  @Override
  public void put(ByteBuffer buffer) throws IOException {
    this.buffer.get().put(buffer);
  }
}
