/*
 * Holds one BackendChannel per host name for a single frontend connection. All of them share the
 * same bootstrap and frontend channel. acquire returns the cached wrapper or creates an
 * unconnected one, and the caller must connect it. closeAll closes every wrapper and empties the
 * map.
 */
package com.zoho.log360.casb.crps.proxy.backend;

import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;

import io.netty.bootstrap.Bootstrap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
@RequiredArgsConstructor
@Accessors(fluent = true)
public class BackendChannelPool {

    /**
     * Keyed by the host name exactly as passed to acquire. Entries are removed only by closeAll.
     */
    private final Map<String, BackendChannel> bChannelMap = new ConcurrentHashMap<>();

    /**
     * Logger for socket events
     */
    private static final Logger SERVER =LoggerFactory.getLogger("SERVER_OUT");

    @Getter

    private final Bootstrap bootstrap;
    @Getter

    private final FrontendChannel fChannel;
    private final int backendPort;

    public BackendChannel acquire(String hostName) {
        SERVER.debug("Acquiring bChannel -> {}", hostName);
        // A cached entry is returned even if its channel has since closed or was never connected.
        if (bChannelMap.containsKey(hostName)) {
            SERVER.debug("Connection already exists -> {}", bChannelMap.get(hostName).channelOpt().map(channel -> channel.id().asShortText()).orElse(null));
            // Debug output lists each host name with its channel id, or Optional.empty when there
            // is no channel.
            SERVER.debug("All connections -> {}", bChannelMap.entrySet().stream().map(entry -> "%s %s".formatted(entry.getKey(),entry.getValue().channelOpt().map(c-> c.id().asShortText()))).toList());

            return bChannelMap.get(hostName);
        }

        // The new wrapper has no channel until connect is called on it.
        final BackendChannel bChannel =new BackendChannel(bootstrap,fChannel);
        bChannelMap.put(hostName,bChannel);
       return bChannel;
    }

    public void closeAll() {
        // Closes each channel first, then forgets all entries.
        bChannelMap.values().forEach(BackendChannel::close);
        bChannelMap.clear();
    }

}
