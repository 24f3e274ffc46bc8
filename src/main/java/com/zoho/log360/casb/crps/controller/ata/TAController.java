/*
 * Calls the threat-feed service over HTTP. getMeta fetches feed metadata for a version,
 * downloadParts streams one numbered part, and downloadTIPFile streams a named file. Each method
 * puts one PARAMETERS query parameter holding a JSON object on the feed URI. It POSTs with a
 * Zoho-oauthtoken header, and the shared validator checks the reply. The token comes from
 * fetchAccessToken, which reuses the token cached in TATokenManager and otherwise requests a new
 * one from the token URI and stores it.
 */
package com.zoho.log360.casb.crps.controller.ata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.controller.ata.ControllerApiProps.Header;
import com.zoho.log360.casb.crps.controller.ata.ControllerApiProps.QueryParam;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsInfo;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsMeta;
import com.zoho.log360.casb.crps.controller.responses.TATokenInfo;
import com.zoho.log360.casb.crps.http.ApiResponse;
import com.zoho.log360.casb.crps.http.ProxyHttpRequest;
import com.zoho.log360.casb.crps.http.ResponseValidator;

import io.netty.handler.codec.http.HttpMethod;

import java.io.InputStream;
import java.net.URI;
import java.util.Objects;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class TAController {

    /**
     * One validator is shared by every request here, token requests included.
     */
    private static final ResponseValidator<Object> VALIDATOR = ResponseValidator.defaultValidator();

    public TAFeedsMeta getMeta(long tfVersion, TAFeedsInfo taFeedsInfo, String feedType) {
        JSONObject params = new JSONObject()
                .put(QueryParam.VERSION.paramName(),tfVersion)
                .put(QueryParam.FEED_TYPE.paramName(), feedType);
        // HttpUrl.parse returns null unless the feed URI is an absolute http or https URL.
        // addQueryParameter percent-encodes the JSON text, so the service receives it as a single
        // value.
        URI uri = HttpUrl.parse(taFeedsInfo.getThreatFeedURI()).newBuilder()
                    .addQueryParameter(QueryParam.PARAMETERS.paramName(),params.toString())
                    .build()
                    .uri();

        ApiResponse<TAFeedsMeta> response = new ProxyHttpRequest<TAFeedsMeta>()
            .uri(uri)
            .header(Header.AUTH_KEY.value(), Header.AUTH_VALUE_PREFIX.value() + " " + fetchAccessToken(taFeedsInfo))
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<>(){})
            .send();
            
        return response.data();
    }

    public InputStream downloadParts(TAFeedsInfo taFeedsInfo, TAFeedsMeta meta, String feedType, int partNumber) {
        JSONObject params = new JSONObject()
            .put(QueryParam.VERSION.paramName(), meta.version())
            .put(QueryParam.FEED_TYPE.paramName(), feedType)
            .put(QueryParam.PART_NUMBER.paramName(), partNumber);
        URI uri = HttpUrl.parse(taFeedsInfo.getThreatFeedURI()).newBuilder()
                .addQueryParameter(QueryParam.PARAMETERS.paramName(),params.toString())
                .build()
                .uri();

        ApiResponse<InputStream> response = new ProxyHttpRequest<InputStream>()
            .uri(uri)
            .header(Header.AUTH_KEY.value(), Header.AUTH_VALUE_PREFIX.value() + " " + fetchAccessToken(taFeedsInfo))
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<>(){})
            .send();

        return response.data();
    }

    public InputStream downloadTIPFile(TAFeedsInfo taFeedsInfo, String feedType, String fileName) {
        // Unlike the other two calls, no version is sent, so the file is picked only by name and
        // feed type.
        JSONObject params = new JSONObject()
            .put(QueryParam.FILE_NAME.paramName(),fileName)
            .put(QueryParam.FEED_TYPE.paramName(),feedType);
        URI uri = HttpUrl.parse(taFeedsInfo.getThreatFeedURI()).newBuilder()
                    .addQueryParameter(QueryParam.PARAMETERS.paramName(),params.toString())
                    .build()
                    .uri();

        ApiResponse<InputStream> response = new ProxyHttpRequest<InputStream>()
            .uri(uri)
            .header(Header.AUTH_KEY.value(), Header.AUTH_VALUE_PREFIX.value() + " " + fetchAccessToken(taFeedsInfo))
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<>(){})
            .send();

        return response.data();
    }

    /**
     * Returns the cached token while TATokenManager still reports it valid. Otherwise it GETs a
     * new one using a refresh token, caches it with its ttl and returns it.
     */
    private String fetchAccessToken(TAFeedsInfo taFeedsInfo) {
        String accessoken = TATokenManager.getAccessToken();
        if(Objects.isNull(accessoken)) {
            // In CSEZ mode the refresh token comes from TAConfigProps, and in any other mode it
            // comes from the feed info. addEncodedQueryParameter does not encode it again, so the
            // value must already be URL-safe.
            URI uri = HttpUrl.parse(taFeedsInfo.getThreatTokenURI()).newBuilder()
                    .addEncodedQueryParameter(QueryParam.REFRESH_TOKEN.paramName(), 
                        TAConfigProps.props().tafeedsDeploymentMode().equals("CSEZ") ?
                        TAConfigProps.props().tafeedsOAuthToken() : taFeedsInfo.oauthToken())
                    .build()
                    .uri();

            // No Authorization header is sent, so the refresh token in the query is the only
            // credential.
            ApiResponse<TATokenInfo> response = new ProxyHttpRequest<TATokenInfo>()
                    .uri(uri)
                    .method(HttpMethod.GET)
                    .validator(VALIDATOR)
                    .responseType(new TypeReference<>(){})
                    .send();
            
            TATokenInfo tokenInfo = response.data();
            accessoken = tokenInfo.accessToken();
            // The null check and this update are separate synchronized calls, so two threads that
            // both see null each fetch a token and the later update wins.
            TATokenManager.updateAccessToken(tokenInfo);
        }
        return accessoken;
    }
}
