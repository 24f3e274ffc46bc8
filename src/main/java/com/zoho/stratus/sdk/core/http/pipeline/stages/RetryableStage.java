/*
 * Pipeline stage that keeps invoking the rest of the pipeline until it gets a response with a
 * status from 200 to 399, or until retrying is refused. Each loop pass counts the attempt, asks
 * whether a retry is allowed, sleeps for the backoff delay on retries, and calls the next stage.
 * Thrown errors and error responses are turned into SdkException values and stored as the last
 * failure, and the next stage is revoked before looping. When retrying stops, the stored exception
 * is thrown. The attempt count, last response and last exception live in instance fields that
 * invoke does not reset.
 */
package com.zoho.stratus.sdk.core.http.pipeline.stages;

import com.zoho.nebula.requests.AbortableInputStream;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.RequestsException;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.pipeline.NextStage;
import com.zoho.nebula.requests.pipeline.PipelineStage;
import com.zoho.nebula.requests.pipeline.RequestContext;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.NonRetryableException;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.SdkNetworkException;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusErrorStructure;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.exception.UncheckedInterruptedException;
import com.zoho.stratus.sdk.core.http.SdkRequestExecutionContext;
import com.zoho.stratus.sdk.core.http.interceptor.CoreInterceptorAttribute;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.core.retry.RetryContext;
import com.zoho.stratus.sdk.core.retry.backoff.Backoff;
import com.zoho.stratus.sdk.core.retry.strategy.RetryStrategy;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

public final class RetryableStage implements PipelineStage {
    private static final SdkLogger LOGGER = SdkLogger.loggerFor(RetryableStage.class);
    private final Configuration configuration;
    private final RetryStrategy retryStrategy;
    private final Backoff backoff;
    private Request request;
    private SdkRequestExecutionContext context;
    /**
     * Incremented at the start of each pass, so it is 1 during the first attempt; isInitialAttempt
     * and the retry count are derived from it.
     */
    private int attemptNumber = 0;
    /**
     * Set after every response, including error ones, so the retry context can report the status
     * code; it stays null if every attempt so far threw.
     */
    private Response lastResponse = null;
    /**
     * The failure from the latest attempt; it is passed to the strategy and the backoff log, and
     * it is thrown as is when retrying stops.
     */
    private SdkException lastException = null;

    public RetryableStage(Configuration configuration) {
        this.configuration = configuration;
        this.retryStrategy = this.configuration.option(SdkOption.RETRY_STRATEGY);
        this.backoff = this.configuration.option(SdkOption.BACKOFF);
    }

    @Override
    public Response invoke(RequestContext requestContext, NextStage nextStage) {
        this.request = requestContext.getRequest();
        // The execution context must already be stored under this class name by an earlier part of
        // the pipeline.
        this.context = requestContext.getContext(SdkRequestExecutionContext.class.getName()).get();

        while (true) {
            startingAttempt();
            if (!retryPolicyAllowsRetry()) {
                // This cannot fire on the first pass, where retries are always allowed. On later
                // passes lastException is set, because every failed pass stores one before
                // continuing.
                throw retryPolicyDisallowedRetryException();
            }

            // The delay is computed on every pass but is only slept on retries. For example, a 100
            // ms delay on attempt 2 waits 100 ms before resending, while attempt 1 goes out at
            // once.
            Duration backoffDelay = backoff.computeDelayBeforeNextRetry(attemptNumber);
            if (!backoffDelay.isZero() && !isInitialAttempt()) {
                logBackingOff(backoffDelay);

                try {
                    TimeUnit.MILLISECONDS.sleep(backoffDelay.toMillis());
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop at once, with no further
                    // attempt.
                    throw new UncheckedInterruptedException(e);
                }
            }

            Response response;
            try {
                logSendingRequest();
                response = nextStage.invoke();
            } catch (SdkException exception) {
                // Every failure path records the error and revokes the next stage before the loop
                // starts the next attempt.
                setLastException(exception);
                nextStage.revoke();
                continue;
            } catch (RequestsException exception) {
                // Transport failures from the requests library are wrapped as SdkNetworkException,
                // and the message names the target host.
                setLastException(createNetworkException(exception));
                nextStage.revoke();
                continue;
            }
            setLastResponse(response);

            // Statuses 200 through 399 count as success, so redirects are returned to the caller.
            // For example, 304 is returned, while 404 or 500 falls through and becomes a service
            // exception.
            if (response.statusCode() >= 200 && response.statusCode() < 400) {
                attemptSucceeded();
                return response;
            }

            // Building the service exception reads the whole response body.
            setLastException(createServiceException(response));
            nextStage.revoke();
        }
    }

    private SdkNetworkException createNetworkException(RequestsException exception) {
        return SdkNetworkException.create(String.format("Request to Stratus server [%s] failed", request.host()), 
        		exception);
    }

    public void startingAttempt() {
        // The attempt number is also published in the execution attributes under
        // EXECUTION_ATTEMPT.
        attemptNumber++;
        context.executionAttributes().putAttribute(CoreInterceptorAttribute.EXECUTION_ATTEMPT, attemptNumber);
    }

    public boolean retryPolicyAllowsRetry() {
        if (isInitialAttempt()) {
            return true;
        }
        
        // A NonRetryableException ends retrying without consulting the strategy, so
        // requestWillNotBeRetried is not called in that case.
        if (this.lastException instanceof NonRetryableException) {
            return false;
        }

        // Passing true marks the context as built before the next attempt is sent, which lowers
        // the reported retry count by one.
        RetryContext context = retryPolicyContext(true);
        boolean willRetry = this.retryStrategy.shouldRetry(context);

        if (!willRetry) {
        	this.retryStrategy.requestWillNotBeRetried(context);
        }

        return willRetry;
    }

    private boolean isInitialAttempt() {
        return attemptNumber == 1;
    }

    public void setLastResponse(Response lastResponse) {
        this.lastResponse = lastResponse;
    }

    public void setLastException(Throwable lastException) {
        // CompletionException is unwrapped recursively down to its cause. Any other throwable that
        // is not an SdkException is wrapped in SdkLocalException with a prefixed message.
        if (lastException instanceof CompletionException) {
            setLastException(lastException.getCause());
        } else if (lastException instanceof SdkException) {
            this.lastException = (SdkException) lastException;
        } else {
            this.lastException = SdkLocalException.create("Unable to execute HTTP request: " + lastException.getMessage(), lastException);
        }
    }

    /**
     * Returns the stored exception rather than a new one, so the caller gets the failure of the
     * final attempt.
     */
    public SdkException retryPolicyDisallowedRetryException() {
        return this.lastException;
    }

    public void attemptSucceeded() {
        this.retryStrategy.requestSucceeded(retryPolicyContext(false));
    }

    private RetryContext retryPolicyContext(boolean isBeforeAttemptSent) {
        return RetryContext.builder()
                             .request(request)
                             .originalRequest(context.originalRequest())
                             .exception(this.lastException)
                             .retriesAttempted(retriesAttemptedSoFar(isBeforeAttemptSent))
                             .executionAttributes(context.executionAttributes())
                             .httpStatusCode(this.lastResponse == null ? null : this.lastResponse.statusCode())
                             .build();
    }

    private int retriesAttemptedSoFar(boolean isBeforeAttemptSent) {
        // Before attempt 3 is sent, 3 - 2 = 1 retry has been made; after attempt 3 succeeds, 3 - 1
        // = 2. Math.max keeps the count at 0 rather than -1 for a first-attempt context built
        // before sending.
        return Math.max(0, isBeforeAttemptSent ? attemptNumber - 2 : attemptNumber - 1);
    }

    public void logBackingOff(Duration backoffDelay) {
    	LOGGER.debug(
        		() -> "Retryable error detected. Will retry in " + backoffDelay.toMillis() + "ms. " +
                                       "Request attempt number " + attemptNumber,
                                       this.lastException);
    }

    public void logSendingRequest() {
    	LOGGER.debug(() -> (isInitialAttempt() ? "Sending" : "Retrying") + " Request: " + request);
    }

    private StratusServiceException createServiceException(Response httpResponse) {
        int statusCode = httpResponse.statusCode();
        // The service request id header is optional and is null when absent.
        String requestId = httpResponse.firstMatchingHeader("x-sts-request-id").orElse(null);
        
        byte[] responseBody = responseBodyBytes(httpResponse.content());

        StratusServiceException.Builder exceptionBuilder = StratusServiceException.builder()
                                                  .response(httpResponse)
                                                  .statusCode(statusCode)
                                                  .serviceRequestId(requestId)
                                                  .retryAfterSeconds(getRetryAfterSeconds(httpResponse));

        try {
            // An empty body skips parsing, which leaves the message and error unset.
            if (responseBody.length > 0) {
                Json json = this.configuration.option(SdkOption.JSON_PROCESSOR);
                // The body is decoded as UTF-8 and parsed as StratusErrorStructure. Its code and
                // message fill both the exception message and the attached StratusError, which
                // also keeps the raw bytes.
                StratusErrorStructure errorStructure = json.readString(new String(responseBody, StandardCharsets.UTF_8),
						StratusErrorStructure.class);
                
                exceptionBuilder.message(errorStructure.message).error(StratusError.builder().errorCode(errorStructure.code)
                        .errorMessage(errorStructure.message).response(httpResponse).rawResponse(ByteBuffer.wrap(responseBody)).build());
            }
        } catch (Throwable ignore) {
            // If parsing or building the error fails, the raw body text becomes the message
            // instead.
            exceptionBuilder.message(responseBody.length > 0 ? new String(responseBody, StandardCharsets.UTF_8) : null);
        }
        return exceptionBuilder.build();
    }

    private Integer getRetryAfterSeconds(Response response) {
        // Only the integer-seconds form of retry-after is read. For example, "120" gives 120,
        // while a date or other text fails parsing (NumberFormatException is an
        // IllegalArgumentException) and gives null.
        Optional<String> retryAfter = response.firstMatchingHeader("retry-after");
        if (retryAfter.isPresent()) {
            try {
                return Integer.parseInt(retryAfter.get(), 10);
            } catch (IllegalArgumentException ignored) {
                // We'll return null
            }
        }
        return null;
    }

    private byte[] responseBodyBytes(Optional<AbortableInputStream> responseStream) {
        try {
        	if(responseStream.isPresent()) {
        		// The stream is read fully into memory, and an absent stream yields an empty
        		// array.
        		return IOUtils.toByteArray(responseStream.get());
        	}
        	
        	return IOUtils.EMPTY_BYTE_ARRAY;
        } catch (IOException e) {
            // A read failure is logged and thrown as SdkLocalException. Because this runs outside
            // the try in invoke, it escapes the retry loop.
            throw LOGGER.logExceptionAsError(SdkLocalException.create("unable to read response body", e));
        }
    }
}
