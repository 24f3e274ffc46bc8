/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import com.zoho.nebula.requests.Response;

/** The rest of the pipeline after a stage. */
public interface NextStage {

    /** Runs the rest of the pipeline; may be called again (to retry). */
    Response invoke();

    /** Closes the response the last invoke() returned, if any. */
    void revoke();
}
