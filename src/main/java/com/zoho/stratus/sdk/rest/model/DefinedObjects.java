package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects defined by a list of object keys and prefixes
 */
@JsonSerialize(using = ObjectSerializer.class)
public class DefinedObjects extends Objects {

    /**
     * Key-name and versionId of the objects
     */
    public List<ObjectVersion> objectKeys;
    /**
     * List of prefixes to get all objects with the corresponding prefix
     */
    public List<String> prefixes;
    /**
     * skip prefixes in output
     */
    public boolean skipPrefixInOutput;

    /**
     * @return list of object keys
     */
    public List<ObjectVersion> getObjectKeys() {
        return objectKeys;
    }

    /**
     * @return list of prefixes
     */
    public List<String> getPrefixes() {
        return prefixes;
    }

    /**
     * @return flag for skip prefixes in output
     */
    public boolean isSkipPrefixInOutput() {
        return skipPrefixInOutput;
    }

    @Override
    public ObjectsType getType() {
        // Always Defined for this class, whatever the key and prefix lists hold.
        return ObjectsType.Defined;
    }

    /**
     * The builder's lists are assigned, not copied. Entries added through the same builder after
     * build() also show up in this object.
     */
    private DefinedObjects(DefinedObjectsBuilder builder) {
        this.objectKeys = builder.objectKeys;
        this.prefixes = builder.prefixes;
        this.skipPrefixInOutput = builder.skipPrefixInOutput;
    }

    /**
     * @return Create builder
     */
    public static DefinedObjectsBuilder builder() {
        return new DefinedObjectsBuilder();
    }

    /**
     * @return Create builder from objects
     */
    public static DefinedObjectsBuilder toBuilder(DefinedObjects definedObjects) {
        // Starts from a new builder with empty lists and appends the source's entries to them.
        // Later edits to the builder's lists do not touch the source's lists.
        DefinedObjectsBuilder definedObjectsBuilder = builder();
        definedObjectsBuilder.objects(definedObjects.getObjectKeys());
        definedObjectsBuilder.prefixes(definedObjects.getPrefixes());
        // The builder can only turn the flag on, so it is copied only when it is set.
        if(definedObjects.isSkipPrefixInOutput()){
            definedObjectsBuilder.setSkipPrefixInOutput();
        }
        return definedObjectsBuilder;
    }

    public static class DefinedObjectsBuilder {

        private List<ObjectVersion> objectKeys;
        private List<String> prefixes;

        private boolean skipPrefixInOutput;

        public DefinedObjectsBuilder() {
            // The lists start empty rather than null, so objects() and prefixes() can append at
            // once.
            objectKeys = new ArrayList<>();
            prefixes = new ArrayList<>();
            skipPrefixInOutput = false;
        }

        /**
         * @param objects object keys
         * @return builder
         */
        public DefinedObjectsBuilder objects(List<ObjectVersion> objects) {
            // A null list is rejected. Entries are appended, so repeated calls accumulate and
            // duplicates are kept.
            Validate.paramNotNull(objects, "objects");
            objectKeys.addAll(objects);
            return this;
        }

        /**
         * @param prefixes prefixes
         * @return builder
         */
        public DefinedObjectsBuilder prefixes(List<String> prefixes) {
            // A null list is rejected. Prefixes are appended to any added before, and duplicates
            // are kept.
            Validate.paramNotNull(prefixes, "prefixes");
            this.prefixes.addAll(prefixes);
            return this;
        }

        /**
         * @return builder
         */
        public DefinedObjectsBuilder setSkipPrefixInOutput() {
            // Once set, the flag cannot be cleared on this builder.
            skipPrefixInOutput = true;
            return this;
        }

        /**
         * @return Request
         */
        public DefinedObjects build() {
            if(objectKeys == null && prefixes == null){
                throw new RuntimeException("Objects and prefixes must not be null");
            }
            return new DefinedObjects(this);
        }
    }
}
