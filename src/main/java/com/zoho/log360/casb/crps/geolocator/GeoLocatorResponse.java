package com.zoho.log360.casb.crps.geolocator;

import com.fasterxml.jackson.annotation.JsonAlias;

public record GeoLocatorResponse(
		@JsonAlias("COUNTRY_CODE")
		String countryCode,
		@JsonAlias("TIMEZONE")
		String timezone,
		@JsonAlias("COUNTRY_NAME")
		String location) {

}
