/*
 * Holds the group name for a request about one group's details, plus the base fields kept by
 * StratusRequest, and is built through a nested fluent builder. Unlike the bucket requests,
 * build() performs no check of its own, so validation happens only in the setters. toBuilder()
 * copies this request's values into a new builder for making variants.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class GetGroupDetailsRequest extends StratusRequest {
    private final String groupName;

    public GetGroupDetailsRequest(BuilderImpl builder) {
        super(builder);
        this.groupName = builder.groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder groupName(String groupName);

        @Override
        Builder organizationId(String name);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetGroupDetailsRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String groupName;

        BuilderImpl() {
            super();
        }

        BuilderImpl(GetGroupDetailsRequest model) {
            super(model);
            this.groupName = model.groupName;
        }

        @Override
        public Builder groupName(String groupName) {
            // Only null is screened; an empty group name is accepted.
            this.groupName = Validate.paramNotNull(groupName, "groupName");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Screens null locally before the base builder stores the value; the other request
            // builders here pass the id straight through.
            Validate.paramNotNull(organizationId, "organizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetGroupDetailsRequest build() {
            // There is no required-field check, so a builder whose groupName was never set yields
            // a request whose getGroupName() returns null.
            return new GetGroupDetailsRequest(this);
        }
    }
}
