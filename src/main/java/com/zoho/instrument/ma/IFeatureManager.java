/*
 * Declares reading, adding, updating and deleting features, and the properties under a feature, in
 * single and set forms. Every method carries a MethodAnnotation with its own id: FTM1 to FTM7 for
 * feature operations, PM1 to PM7 for property operations.
 */
package com.zoho.instrument.ma;

import java.util.Set;

/**
 * The Feature Manager interface defines the ways to manage Features and
 * Properties.
 *
 */
public interface IFeatureManager {
    
    /**
     * The only feature lookup, by name.
     */
    @MethodAnnotation(id="FTM1")
    Feature getFeature(String name);
    
    @MethodAnnotation(id="FTM2")
     void addFeature(Feature feature);
    
    @MethodAnnotation(id="FTM3")
     void addFeatures(Set<Feature> features);
    
    @MethodAnnotation(id="FTM4")
     void updateFeature(Feature feature);
    
    @MethodAnnotation(id="FTM5")
     void updateFeatures(Set<Feature> features);
    
    @MethodAnnotation(id="FTM6")
     void deleteFeature(Feature feature);
    
    @MethodAnnotation(id="FTM7")
     void deleteFeatures(Set<Feature> features);
    
    /**
     * Property operations all take the owning Feature as their first argument.
     */
    @MethodAnnotation(id="PM1")
     Set<Property> getProperties(Feature feature);

    @MethodAnnotation(id="PM2")
     void addProperty(Feature f, Property property);
    
    @MethodAnnotation(id="PM3")
     void addProperties(Feature f, Set<Property> properties);
    
    @MethodAnnotation(id="PM4")
     void updateProperty(Feature f, Property property);
    
    @MethodAnnotation(id="PM5")
     void updateProperties(Feature f, Set<Property> properties);
    
    @MethodAnnotation(id="PM6")
     void deleteProperty(Feature f, Property property);
    
    @MethodAnnotation(id="PM7")
     void deleteProperties(Feature f, Set<Property> properties);
}
