/*
 * Assembles the response-side inspectors, currently a single FileHashInspector, into an Inspectors
 * record.
 */
package com.zoho.log360.casb.crps.inspectors.response;

import com.zoho.log360.casb.crps.inspectors.ContentInspector;
import com.zoho.log360.casb.crps.inspectors.Inspectors;
import com.zoho.log360.casb.crps.inspectors.response.inspectors.FileHashInspector;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import java.util.List;

public class ResponseInspectorCreator {

    public Inspectors<ProxyResponse, FullProxyResponse> create() {
        // List.of gives an unmodifiable list that rejects null elements, so the inspector set
        // cannot change after create returns.
        List<ContentInspector<ProxyResponse, FullProxyResponse>> contentInspectors = List.of(
            new FileHashInspector()
        );

        return new Inspectors<>(contentInspectors);
    }

}
