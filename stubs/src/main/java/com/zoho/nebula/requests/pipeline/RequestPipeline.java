/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;

/** Runs the stages in order; after the last one the HTTP client sends the request. */
public final class RequestPipeline {

    private final HttpClient httpClient;
    private final PipelineStage[] stages;

    RequestPipeline(HttpClient httpClient, PipelineStage[] stages) {
        this.httpClient = httpClient;
        this.stages = stages;
    }

    public Response send(Request request, DataAttributes attributes) {
        RequestContext context = new RequestContext(request, attributes);
        return new Next(context, 0).invoke();
    }

    private final class Next implements NextStage {

        private final RequestContext context;
        private final int index;
        private Response last;

        Next(RequestContext context, int index) {
            this.context = context;
            this.index = index;
        }

        @Override
        public Response invoke() {
            last = index < stages.length
                    ? stages[index].invoke(context, new Next(context, index + 1))
                    : httpClient.prepareRequest(context.getRequest()).call();
            return last;
        }

        @Override
        public void revoke() {
            if (last != null) {
                last.content().ifPresent(content -> content.abort());
                last = null;
            }
        }
    }
}
