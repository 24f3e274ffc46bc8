package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Immutable;

import java.util.Date;

@Immutable
public class VersionSummary {
    private final String versionId;
    private final String eTag; 
    /**
     * Boxed, but filled from a primitive long, so it is never null. A missing JSON size becomes 0
     * under Jackson's defaults.
     */
    private final Long size;
    private boolean isLatest;
    private Date lastModified;
    private String storageClass;
    private boolean deleteMarker;
    
    /**
     * Creates a new VersionSummary object to represent a version of an object stored in a Stratus bucket.
     */
    public VersionSummary(@JsonProperty(value = "version_id") String versionId, @JsonProperty(value = "is_latest") boolean isLatest, 
    		@JsonProperty(value = "last_modified") 
    		@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy hh:mm:ss a") Date lastModified, @JsonProperty(value = "etag") String etag,
    		@JsonProperty(value = "size") long size, @JsonProperty(value = "storage_class") String storageClass, 
    		@JsonProperty(value = "delete_marker") boolean deleteMarker) {
    	// Every value is set only here, and the class has no setters.
    	this.versionId = versionId;
    	this.isLatest = isLatest;
    	this.eTag = etag;
    	this.size = size;
    	// Parsed with the 12-hour pattern on the parameter, so the text must carry the AM/PM
    	// marker.
    	this.lastModified = lastModified;
    	this.storageClass = storageClass;
    	this.deleteMarker = deleteMarker;
    }
    
    /**
     * Gets the version id of the object.
     */
    public String getVersionId() { return versionId; }
    
    /**
     * Gets the eTag of the stored object. This value represents a hash
     * of object's data and can be used to verify data validity.
     *
     * @return The object's eTag 
     */
    public String getEtag() { return eTag; }
    
    /**
     * Gets the size (in bytes) of the stored object.
     */
    public Long getSize() { return size; }
    
    /**
     * Gets whether this is the latest version
     */
    public boolean isLatest() { return isLatest; }
    
    /**
     * Gets the last modified date of the stored object
     */
    public Date getLastModified() { return lastModified; }
    
    /**
     * Gets the storage class of the stored object
     */
    public String getStorageClass() { return storageClass; }
    
    /**
     * checks if it is a delete marker
     */
    public boolean isDeleteMarker() { return deleteMarker; }
}
