package com.zoho.log360.casb.crps.modifiers.request.mods.header;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.util.AsciiString;

import java.util.List;

/**
 * Request headers whose values carry proxified hosts or URLs. The host header name is fixed once
 * at class load from nimbus mode. A later change to that setting does not alter this list.
 */
public class DeProxifiableHeaders {

    private DeProxifiableHeaders() {
    }

    // In nimbus mode the host is taken from x-forwarded-host
    private static final AsciiString HOST_HEADER_NAME = ServerProps.props().nimbusMode()
            ? ExtendedHttpHeaderNames.X_FORWARDED_HOST : HttpHeaderNames.HOST;

    /**
     * Headers whose values have been proxified and have to be replaced again with
     * the de-proxified values
     */
    public static final List<ProxifySource<AsciiString>> HEADERS = List.of(
            new ProxifySource<>(HOST_HEADER_NAME, ProxifyType.HOSTNAME),
            new ProxifySource<>(HttpHeaderNames.ORIGIN, ProxifyType.HOSTNAME),
            new ProxifySource<>(HttpHeaderNames.REFERER, ProxifyType.URL),
            new ProxifySource<>(HttpHeaderNames.COOKIE, ProxifyType.SET_COOKIE));

}
