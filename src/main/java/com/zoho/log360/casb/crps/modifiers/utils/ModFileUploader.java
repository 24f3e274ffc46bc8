/*
 * Stores a modified file in the mod bucket under the key scheme ModFileDownloader reads, without
 * blocking the caller. upload() builds the whole put request on the calling thread and derives its
 * expiry from the origin's Cache-Control. Only the execute call is handed to a shared pool of
 * daemon threads.
 */
package com.zoho.log360.casb.crps.modifiers.utils;

import com.zoho.log360.casb.crps.stratus.StratusProps;
import com.zoho.log360.casb.crps.stratus.StratusPutObjectBuilder;
import com.zoho.stratus.sdk.rest.model.CacheControl;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ModFileUploader {

  /**
   * Threads are named ModFileUploader-0, -1 and so on, and are daemons so idle upload threads
   * never keep the JVM from exiting.
   */
  private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
    private final AtomicLong counter = new AtomicLong(0);

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "ModFileUploader-" + counter.getAndIncrement());
      thread.setDaemon(true);
      return thread;
    }
  };

  /**
   * A cached pool starts a new thread per concurrent upload when none is idle and reuses idle ones
   * otherwise.
   */
  private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(THREAD_FACTORY);

  private final byte[] modifiedFileContent;
  private final String contentType;
  private final String contentEncoding;
  private final String filePath;
  private final CacheControl originCC;

  private static final String MOD_BUCKET_NAME = StratusProps.props().modBucket();
  private static final String MOD_FILES_PATH = StratusProps.props().modFilesPath();

  public void upload() {
    StratusPutObjectBuilder stratusBuilder = new StratusPutObjectBuilder();

    stratusBuilder.bucketName(MOD_BUCKET_NAME);
    stratusBuilder.key(MOD_FILES_PATH + filePath);
    stratusBuilder.cacheControl(originCC);
    stratusBuilder.replaceExisting();
    stratusBuilder.content(modifiedFileContent);
    stratusBuilder.contentType(contentType);
    stratusBuilder.metaData(HttpHeaderNames.CONTENT_ENCODING.toString(), contentEncoding);

    int ttl = 3600;
    // s-maxage takes precedence over max-age, -1 meaning absent, and 120 seconds are added. For
    // example, s-maxage 600 gives 720, max-age 300 alone gives 420, and neither keeps 3600.
    if (originCC.getSMaxAge() != -1) ttl = originCC.getSMaxAge() + 120;
    else if (originCC.getMaxAge() != -1) ttl = originCC.getMaxAge() + 120;

    stratusBuilder.expiresAfter(TimeUnit.SECONDS.toSeconds(ttl));

    // The future is not kept, so upload() returns at once and the caller sees neither the result
    // nor a failure.
    CompletableFuture.supplyAsync(stratusBuilder::execute, EXECUTOR_SERVICE);
  }

  public ModFileUploader(
      byte[] modifiedFileContent,
      String contentType,
      String contentEncoding,
      String filePath,
      CacheControl originCC
  ) {
    this.modifiedFileContent = modifiedFileContent;
    this.contentType = contentType;
    this.contentEncoding = contentEncoding;
    this.filePath = filePath;
    this.originCC = originCC;
  }

}
