/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import com.zoho.nebula.requests.HttpClient;

public final class RequestPipelineBuilder {

    private HttpClient httpClient;
    private PipelineStage[] stages = new PipelineStage[0];

    public RequestPipelineBuilder httpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public RequestPipelineBuilder stages(PipelineStage... stages) {
        this.stages = stages.clone();
        return this;
    }

    public RequestPipeline build() {
        return new RequestPipeline(httpClient, stages);
    }
}
