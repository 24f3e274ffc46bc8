package com.zoho.stratus.sdk.rest.oauth2;

import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

/**
 * Type which represents the state and operations pertaining to an
 * app's access token.
 *
 * @see BearerTokenService
 * @see BearerToken
 * @see Future
 */
public final class AccessToken {
   /**
    * This holder has no synchronization of its own; BearerTokenService reads and writes its fields
    * only while holding the lock stored here.
    */
   private BearerToken bearerToken;
   private Lock lock;
   private Future<BearerToken> prefetchJob;

   /**
    * Returns the bearer token
    *
    * @return the bearer token object
    */
   public BearerToken getBearerToken() {
      return bearerToken;
   }

   /**
    * Sets {@code bearerToken} as the app's bearer token
    *
    * @param bearerToken
    *        The bearer token object
    * @return AccessToken
    */
   public AccessToken setBearerToken(BearerToken bearerToken) {
      this.bearerToken = bearerToken;
      return this;
   }

   /**
    * Returns the access token's lock
    *
    * @return the access token's lock
    */
   public Lock getLock() {
      return lock;
   }

   /**
    * Sets the access token's lock
    *
    * @param lock
    *        The lock object
    * @return AccessToken
    */
   public AccessToken setLock(Lock lock) {
      this.lock = lock;
      return this;
   }

   /**
    * Returns the prefetch job
    *
    * @return the prefetch job
    */
   public Future<BearerToken> getPrefetchJob() {
      return prefetchJob;
   }

   /**
    * Sets the prefetch job
    *
    * @param job
    *        The prefetch job object
    * @return AccessToken
    */
   public AccessToken setPrefetchJob(Future<BearerToken> job) {
      this.prefetchJob = job;
      return this;
   }

   /**
    * Dereferences the prefetch job
    *
    * @return AccessToken
    */
   public AccessToken destroyPrefetchJob() {
      // Only clears the reference; the Future is not cancelled and may still run to completion.
      prefetchJob = null;
      return this;
   }
}
