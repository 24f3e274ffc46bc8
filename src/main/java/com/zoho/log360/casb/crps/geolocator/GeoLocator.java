package com.zoho.log360.casb.crps.geolocator;

import com.zoho.log360.casb.crps.ata.TAUtil;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;
import com.zoho.log360.casb.crps.controller.ipservice.IPServiceController;
import com.zoho.log360.casb.crps.entities.GeoLocation;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;

import java.util.concurrent.TimeUnit;

public class GeoLocator {

	private final IPServiceController ipServiceController;
	
	private static final HypermemClient HYPERMEM_CLIENT = HypermemClient.getInstance();
	private static final long CACHE_TTL = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);

	public GeoLocation geoLocation(final String ipAddr) {
		final GeoLocation geoLocation;
		if(GeoLocatorProps.props().devMode() || ipAddr.equals(GeoLocatorProps.props().devIP())) {
			geoLocation = new GeoLocation(ipAddr, GeoLocatorProps.props().devCC(), GeoLocatorProps.props().devTZ(), GeoLocatorProps.props().devLC(), GeoLocatorProps.props().devRep(), GeoLocatorProps.props().devCat());
		} else {
			final String cacheKey = HypermemUtil.getCacheKey("GEO_LOCATION", ipAddr);
			// Cached lookups are reused for a day; otherwise the IP service and threat data are queried
			geoLocation = HYPERMEM_CLIENT.get(cacheKey, GeoLocation.class)
			.orElseGet(() -> {
				final GeoLocatorResponse response = ipServiceController.getIpInfo(ipAddr);
				final ThreatSourceData ipThreatData = TAUtil.searchIP(ipAddr);
				final GeoLocation geoLoc = new GeoLocation(ipAddr, response.countryCode(), response.timezone(), response.location(), ipThreatData.reputation(), ipThreatData.categoriesStr());
				HYPERMEM_CLIENT.set(cacheKey, geoLoc, CACHE_TTL);
				return geoLoc;
			});
		}
		return geoLocation;
	}

	public GeoLocator(IPServiceController ipServiceController) {
		this.ipServiceController = ipServiceController;
	}
}
