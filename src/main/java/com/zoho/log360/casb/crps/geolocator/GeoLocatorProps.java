package com.zoho.log360.casb.crps.geolocator;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

@Config.Sources({"file:${user.dir}/resources/properties/geolocator.properties"})
public interface GeoLocatorProps extends BaseProps {

    @Config.Key("com.zoho.log360.geolocator.devMode")
    boolean devMode();
    @Config.Key("com.zoho.log360.geolocator.dev.cc")
    String devCC();
    @Config.Key("com.zoho.log360.geolocator.dev.tz")
    String devTZ();
    @Config.Key("com.zoho.log360.geolocator.dev.lc")
    String devLC();
    @Config.Key("com.zoho.log360.geolocator.dev.rep")
    int devRep();
    @Config.Key("com.zoho.log360.geolocator.dev.cat")
    String devCat();
    @Config.Key("com.zoho.log360.geolocator.dev.ip")
    String devIP();
    
    static GeoLocatorProps props() {
    	return ConfigCache.getOrCreate(GeoLocatorProps.class, System.getProperties());
    }
}
