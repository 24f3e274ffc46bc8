package com.zoho.stratus.sdk.rest.oauth2;

import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.logging.SdkLogger;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The default implementation of the {@link TokenService} interface.
 * <p>
 * Thread-safe token generation is ensured via the use of {@link ReentrantLock}.
 * <p>
 * Only 10 seconds is allowed for attempts to acquire the global class lock
 * and token lock to prevent deadlock.
 * <p>
 * The ExecutorService is used to asynchronously generate a new token prior
 * to expiration and, importantly, outside of the critical section.
 *
 * @see TokenService
 * @see Token
 * @see BearerToken
 * @see ReentrantLock
 */
public class BearerTokenService implements TokenService {
   private static final SdkLogger LOGGER = SdkLogger.loggerFor(BearerTokenService.class);

   /** HTTP client used to purchase tokens */
   private final HttpClient httpClient;

   /** Auth Server url */
   private final Url tokenServerUrl;

   /** Json json processor used to convert response bodies to Java objects */
   private final Json jsonProcessor;

   /** Initiates new token prefetch requests */
   private final ExecutorService executorService;

   /**
    * The amount of time in milliseconds, which if
    * there is less time than exists on the token,
    * a new token is prefetched asynchronously
    */
   private final long prefetchTimeout;

   /** Thread safe map of key-value pairs of credentials and their access tokens */
   private final ConcurrentMap<Credential, AccessToken> cachedTokens;

   /** Lock used to guard access to shared object */
   private final Lock globalLock;

   /**
    * Creates a new {@code BearerTokenService} instance
    * using the specified builder.
    *
    * @param builder
    *        The builder used to initialize properties.
    */
   private BearerTokenService(Builder builder) {
      // The global lock guards only the lookup-or-create step on cachedTokens, never a token
      // request.
      globalLock = new ReentrantLock();
      cachedTokens = new ConcurrentHashMap<>();
      httpClient = builder.httpClient;
      // Appends oauth/v2/token to the configured base path; withTokenServerUrl must have been
      // called, or this line throws NullPointerException.
      tokenServerUrl = builder.tokenServerUrl.newBuilder()
              .addEncodedPathSegments("oauth/v2/token")
              .build();
      jsonProcessor = builder.jsonProcessor;
      executorService = builder.executorService;
      // With the default of zero, the prefetch condition in getToken holds only when
      // getRemainingTime is below zero.
      prefetchTimeout = builder.prefetchTimeout.toMillis();
   }

   /**
    * Creates a new {@link BearerTokenService} builder
    *
    * @return A builder instance
    */
   public static Builder builder() {
      return new Builder();
   }


   /**
    * Refreshes and returns the bearer token associated with the specified credentials
    * <p>
    * If a valid token hasn't been cached or the cached token has expired,
    * a new token is obtained using the {@link RefreshTokenRequest} callable object.
    * <p>
    * If the amount of time left on the current token is less than
    * the prefetch timeout, a new token is asynchronously obtained and
    * cached via the ExecutorService so that it is ready for use by subsequent
    * invocations of this method without the delay associated with generating
    * a new token.
    * <p>
    * Only 10 seconds is allocated to both critical section locks
    * to prevent deadlock and throughput degradation in the presence
    * of an unresponsive token server
    *
    * @param credentials
    *        The credentials used to retrieve a bearer token/
    * @return Token
    *        The token object
    * @throws TokenException
    *        If a lock can't be acquired in time or the token can't be retrieved
    */
   @Override
   public Token getToken(Credential credentials) throws TokenException {
      AccessToken accessToken; // state of the token associated with the credentials
      // The flag makes the finally block unlock only a lock this thread acquired; unlocking an
      // unheld ReentrantLock throws IllegalMonitorStateException.
      boolean globalLocked = false;
      try {
         // prevent deadlock & throughput degradation
         if (!globalLock.tryLock(10, TimeUnit.SECONDS)) {
            throw TokenException.create("failed to acquire global lock in time");
         }
         globalLocked = true;

         // return a previously created access token
         if (cachedTokens.containsKey(credentials)) {
            accessToken = cachedTokens.get(credentials);
            LOGGER.debug(() -> "access token retrieved from cache");
         } else {
            accessToken = new AccessToken()
                    .setBearerToken(null) // bearer token has not been fetched
                    .setLock(new ReentrantLock());
            cachedTokens.put(credentials, accessToken); // cache access token for future use
         }
      } catch (InterruptedException e) {
         throw TokenException.create("interrupted while acquiring global lock", e);
      } finally {
         if (globalLocked) {
            globalLock.unlock();
         }
      }

      // lock used to synchronize access to the token's state
      Lock tokenLock = accessToken.getLock();
      boolean tokenLocked = false;

      try {
         // prevent deadlock & throughput degradation
         if (!tokenLock.tryLock(10, TimeUnit.SECONDS)) {
            throw TokenException.create("Unable to acquire lock in time");
         }
         tokenLocked = true;

         // ensure a valid token exists for the retrieved access token
         BearerToken token = accessToken.getBearerToken();
         // A prefetched token is consumed only here, once the current token is missing or expired;
         // until then the old token keeps being returned.
         if (token == null || token.hasExpired()) {
            LOGGER.debug(() -> "token hasn't been generated or it has expired");
            // check if there is an existing prefetch job
            Future<BearerToken> tokenPrefetchJob = accessToken.getPrefetchJob();
            if (tokenPrefetchJob != null) {
               // wait for the prefetch job to complete and retrieve new token
               try {
                  token = tokenPrefetchJob.get();
               } finally {
                  // dereference the completed Future
                  accessToken.destroyPrefetchJob();
               }
            }

            // purchase a new token if the cached token was null or expired
            if (token == null || token.hasExpired()) {
               // perform oauth2 token request
               RefreshTokenRequest oauthRequest = new RefreshTokenRequest(
                       credentials,
                       httpClient,
                       jsonProcessor,
                       tokenServerUrl);

               token = oauthRequest.call(); // generate new token
               LOGGER.debug(() -> "access token generated successfully");
            }
         }

         // caches new access token or reuses one previously cached
         accessToken.setBearerToken(token);

         // prefetch/purchase a new token asynchronously if there is not enough time left on the token
         if (prefetchTimeout > token.getRemainingTime() && accessToken.getPrefetchJob() == null) {
            // perform token request
            RefreshTokenRequest refreshRequest = new RefreshTokenRequest(
                    credentials,
                    httpClient,
                    jsonProcessor,
                    tokenServerUrl);

            // asynchronously generate token
            final Future<BearerToken> submittedJob = executorService.submit(refreshRequest);
            accessToken.setPrefetchJob(submittedJob);
         }

         // the retrieved token may be cached or
         // a newly generated one, either way
         // no further tasks are required on the token
         return token;
      } catch(InterruptedException | ExecutionException e) {
         // InterruptedException can come from either tryLock or Future.get; ExecutionException
         // comes only from a prefetch job.
         throw TokenException.create("Retrieving token from prefetch job failed", e);
      } finally {
         if (tokenLocked) {
            tokenLock.unlock();
         }
      }
   }


   public static final class Builder {
      private HttpClient httpClient;
      private Url tokenServerUrl;
      private Json jsonProcessor;
      private ExecutorService executorService;
      /**
       * Zero unless withPrefetchTimeout is called; passing null makes build fail in the
       * constructor at toMillis.
       */
      private Duration prefetchTimeout = Duration.ZERO;

      /**
       * Prevents class initialization outside of
       * {@link BearerTokenService}
       */
      private Builder() {}

      /**
       * Sets the HTTP client used to submit token requests
       *
       * @param httpClient
       *        The HTTP client
       * @return Builder
       */
      public Builder withHttpClient(HttpClient httpClient) {
         this.httpClient = httpClient;
         return this;
      }

      /**
       * Sets the token server url
       * @param authServerUrl
       *        The auth server url
       * @return Builder
       */
      public Builder withTokenServerUrl(Url authServerUrl) {
         this.tokenServerUrl = authServerUrl;
         return this;
      }

      /**
       * Sets the json processor used to convert
       * JSON responses to Java objects
       *
       * @param jsonResponseProcessor
       *        The JSON response processor
       * @return Builder
       */
      public Builder withJsonProcessor(Json jsonResponseProcessor) {
         this.jsonProcessor = jsonResponseProcessor;
         return this;
      }

      /**
       * Sets the ExecutorService used to perform token prefetch requests
       *
       * @param es
       *        The ExecutorService which runs prefetch requests
       * @return Builder
       */
      public Builder withExecutorService(ExecutorService es) {
         this.executorService = es;
         return this;
      }

      /**
       * Sets the prefetch timeout used to determine whether or not a new
       * token is generated prior to expiration.
       * <p>
       * If the amount of time remaining on the token is
       * less than {@code prefetchTimeout}, then a new token is
       * generated.
       *
       * @param timeout
       *        The Duration used to control prefetching behavior
       * @return Builder
       */
      public Builder withPrefetchTimeout(Duration timeout) {
         this.prefetchTimeout = timeout;
         return this;
      }

      /**
       * No fields are checked here; missing values fail in the constructor or at first use.
       */
      public BearerTokenService build() {
         return new BearerTokenService(this);
      }
   }
}
