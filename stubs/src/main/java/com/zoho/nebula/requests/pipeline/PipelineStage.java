/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import com.zoho.nebula.requests.Response;

/** One step of a request pipeline: works on the request, then hands on to the next stage. */
@FunctionalInterface
public interface PipelineStage {

    Response invoke(RequestContext requestContext, NextStage nextStage);
}
