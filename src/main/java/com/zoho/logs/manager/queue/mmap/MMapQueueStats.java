/*
 * Keeps running counters for one memory-mapped queue and derives backlog figures from the queue's
 * read and write file numbers and positions. Increment methods grow the totals. Each getDelta
 * method takes a current total, returns the change since its previous call and stores the new
 * baseline, so a reporter calls it once per period with the matching getter's value. Byte
 * estimates assume that each queue file holds ByteUtil.THIRTY_TWO_MB bytes.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueStats {

  private static final Logger LOGGER = Logger.getLogger(MMapQueueStats.class.getName());
  /**
   * This queue's positions, file numbers and name feed the remaining-bytes, lagged-file and
   * corrupted-file figures.
   */
  private AbstractMMapQueue queue;

  private long numberOfMessagesOffered     = 0;
  private long messagebytesOffered         = 0;
  private long numberOfMessageProcessed    = 0;
  private long bytesProcessed              = 0;
  private long messagebytesProcessed       = 0;
  private long bytesLostInCorruption       = 0;
  private long backlogMessagesProcessed           = 0;
  private long backlogMessageBytesProcessed       = 0;
  private long numberOfCorruptedFilesInDFS        = 0;
  private long numberOfCorruptedFilesMovedToDFS   = 0;
  /**
   * Baselines for the delta methods; each starts at 0, so the first delta equals the full total.
   */
  private long previousNumberOfMessagesOffered     = 0;
  private long previousMessageBytesOffered         = 0;
  private long previousNumberOfMessageProcessed    = 0;
  private long previousMessagebytesProcessed       = 0;
  private long previousBackLogMessageProcessed = 0;
  private long previousBackLogMessageBytesProcessed = 0;
  /**
   * The only atomic field; increementRandom returns 1, 2, 3 and so on, with no duplicates across
   * threads.
   */
  private AtomicLong random = new AtomicLong();

  private long numberOfTCPConnections = 0;

  public MMapQueueStats(AbstractMMapQueue queue){
    this.queue = queue;
  }

  public long getNumberOfMessagesOffered() {
    return numberOfMessagesOffered;
  }

  public long increementRandom(){
    return this.random.incrementAndGet();
  }

  public void incrementNumberOfMessagesOffered() {
    numberOfMessagesOffered += 1;
  }

  public long getDeltaNumberOfMessagesOffered(long currentNumberOfMessagesOffered) {
    // Example: with baseline 100 and current value 150 this returns 50 and makes 150 the next
    // baseline; a current value below the baseline gives a negative delta.
    long deltaNumberOfMessagesOffered = currentNumberOfMessagesOffered - previousNumberOfMessagesOffered;
    previousNumberOfMessagesOffered = currentNumberOfMessagesOffered;
    return deltaNumberOfMessagesOffered;
  }

  public long getNumberOfMessageProcessed() {
    return numberOfMessageProcessed;
  }

  public void incrementNumberOfMessageProcessed() {
    numberOfMessageProcessed += 1;
  }

  public long getDeltaNumberOfMessageProcessed(long currentNumberOfMessagesProcessed) {
    long deltaNumberOfMessageProcessed = currentNumberOfMessagesProcessed - previousNumberOfMessageProcessed;
    previousNumberOfMessageProcessed = currentNumberOfMessagesProcessed;
    return deltaNumberOfMessageProcessed;
  }

  public long getBytesProcessed() {
    return bytesProcessed;
  }

  public void incrementBytesProcessed(long bytes) {
    this.bytesProcessed += bytes;
  }

  public long getMessagebytesProcessed() {
    return messagebytesProcessed;
  }

  public void incrementMessagebytesProcessed(long messagebytes) {
    this.messagebytesProcessed += messagebytes;
  }

  public long getBytesLostInCorruption() {
    return bytesLostInCorruption;
  }

  public long getDeltaMessageBytesProcessed(long currentMessageBytesProcessed) {
    long deltaMessagebytesProcessed = currentMessageBytesProcessed - previousMessagebytesProcessed;
    previousMessagebytesProcessed = currentMessageBytesProcessed;
    return deltaMessagebytesProcessed;
  }

  public void incrementBytesLostInCorruption(long bytesLost) {
    this.bytesLostInCorruption += bytesLost;
  }

  public long getBacklogMessagesProcessed() {
    return backlogMessagesProcessed;
  }

  public void incrementBacklogMessagesProcessed() {
    this.backlogMessagesProcessed += 1;
  }

  public long getDeltaBackLogMessageProcessed(long currentNumberOfBackLogMessageProcessed) {
    long deltaBackLogMessageProcessed = currentNumberOfBackLogMessageProcessed - previousBackLogMessageProcessed;
    previousBackLogMessageProcessed = currentNumberOfBackLogMessageProcessed;
    return deltaBackLogMessageProcessed;
  }

  public long getNumberOfMessagesLagged() {
    // Offered minus processed, so 1000 offered and 940 processed gives 60.
    return (numberOfMessagesOffered - numberOfMessageProcessed);
  }

  public long getMessageBytesOffered() {
    return messagebytesOffered;
  }

  public void incrementMessageBytesOffered(long messagebytes) {
    this.messagebytesOffered += messagebytes;
  }

  public long getDeltaMessageBytesOffered(long currentMessageBytesOffered) {
    long deltaMessageBytesOffered = currentMessageBytesOffered - previousMessageBytesOffered;
    previousMessageBytesOffered = currentMessageBytesOffered;
    return deltaMessageBytesOffered;
  }

  public long getBytesRemaining() {
    int laggedfilecount = this.getLaggedFileCount();
    // When the reader and writer are on the same file, or the count is not positive, the result is
    // only the write position minus the read position.
    if (laggedfilecount <= 0)
    {
      return queue.getWritePosition() - queue.getReadPosition();
    }
    else {
      // Otherwise each whole file in between counts in full, plus the unread rest of the read file
      // and the filled part of the write file. Read file 3 at 10 and write file 5 at 20 gives 1 ×
      // THIRTY_TWO_MB + (THIRTY_TWO_MB − 10) + 20. The 1L keeps the product in long arithmetic.
      long bytesRem = (laggedfilecount - 1L) * ByteUtil.THIRTY_TWO_MB;
      bytesRem += (ByteUtil.THIRTY_TWO_MB - queue.getReadPosition());
      bytesRem += queue.getWritePosition();
      return bytesRem;
    }
  }

  public int getLaggedFileCount() {
    return queue.getWriteFileNumber() - queue.getReadFileNumber();
  }

  public JSONArray getCorruptedFiles() {
    try {
      // Lists files whose names end in corrupted under <queueDir>/<queueName>/deleted; any error
      // is logged and an empty array is returned.
      return IOUtil.getFilteredFileArray(QueueManager.getQueueDir() + File.separator + queue.getName() + File.separator + "deleted", "^.*corrupted$");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while getting corrupted file list ", e);
    }
    return new JSONArray();
  }

  public long getBacklogMessageBytesRemaining() {
    int readfile = queue.getReadFileNumber();
    int readpos = queue.getReadPosition();
    // The backlog ends at file getStart. A reader past that file has nothing left, a reader on it
    // has the rest of that file, and a reader before it counts every file up to the start file in
    // full, minus the part of its own file already read.
    if (readfile > queue.getStart()) {
      return 0;
    }
    else if (readfile == queue.getStart()) {
      return (ByteUtil.THIRTY_TWO_MB - readpos);
    }
    else {
      // Example: start 4, read file 2 and position 100 give 2 × THIRTY_TWO_MB + (THIRTY_TWO_MB −
      // 100), which covers the rest of file 2 and all of files 3 and 4.
      long bytesRem = ((long)queue.getStart() - readfile) * ByteUtil.THIRTY_TWO_MB;
      bytesRem += (ByteUtil.THIRTY_TWO_MB - readpos);
      return bytesRem;
    }
  }

  public void increaseCorruptedFilesInDFSCount(){
    this.numberOfCorruptedFilesInDFS = this.numberOfCorruptedFilesInDFS + 1;
  }

  public long getNumberOfCorruptedFilesInDFS(){
    return this.numberOfCorruptedFilesInDFS;
  }

  public void increaseCorruptedFilesMovedToDFSCount(){
    this.numberOfCorruptedFilesMovedToDFS = this.numberOfCorruptedFilesMovedToDFS + 1;
  }

  public long getNumberOfCorruptedMovedToDFS(){
    return this.numberOfCorruptedFilesMovedToDFS;
  }

  public long getBacklogMessageBytesProcessed() {
    return backlogMessageBytesProcessed;
  }

  public void incrementBacklogMessageBytesProcessed(long backlogMessageBytesProcessed) {
    this.backlogMessageBytesProcessed += backlogMessageBytesProcessed;
  }

  public long getDeltaBackLogMessageBytesProcessed(long currentBackLogMessageBytesProcessed) {
    long deltaBackLogMessageBytesProcessed = currentBackLogMessageBytesProcessed - previousBackLogMessageBytesProcessed;
    previousBackLogMessageBytesProcessed = currentBackLogMessageBytesProcessed;
    return deltaBackLogMessageBytesProcessed;
  }

  @Override
  public String toString() {
    // This calls every getter, so building the string also lists the corrupted-files directory.
    return "MMapQueueStats [NumberOfMessagesOffered()=" + getNumberOfMessagesOffered() + ", NumberOfMessageProcessed()=" + getNumberOfMessageProcessed() + ", BytesProcessed()=" + getBytesProcessed()
      + ", MessagebytesProcessed()=" + getMessagebytesProcessed() + ", BytesLostInCorruption()=" + getBytesLostInCorruption() + ", BacklogMessagesProcessed()=" + getBacklogMessagesProcessed()
      + ", NumberOfMessagesLagged()=" + getNumberOfMessagesLagged() + ", MessageBytesOffered()=" + getMessageBytesOffered()
          + ", BytesRemaining()=" + getBytesRemaining() + ", LaggedFileCount()=" + getLaggedFileCount() + ", CorruptedFiles()=" + getCorruptedFiles() + ", BacklogMessageBytesRemaining()=" + getBacklogMessageBytesRemaining()
          + ", NumberOfCorruptedFilesInDFS()=" + getNumberOfCorruptedFilesInDFS() + ", NumberOfCorruptedMovedToDFS()=" + getNumberOfCorruptedMovedToDFS() + ", BacklogMessageBytesProcessed()=" + getBacklogMessageBytesProcessed() + "]";
  }

  public void incrementNumberOfTCPConnections(){
    this.numberOfTCPConnections++;
  }

  public void decrementNumberOfTCPConnections(){
    this.numberOfTCPConnections--;
  }

  /**
   * Returns the count boxed as a Long.
   */
  public Long getNumberOfTCPConnections(){
    return this.numberOfTCPConnections;
  }


}
