/*
 * Immutable request for creating an organization, holding a validated name and an internal flag on
 * top of the shared StratusRequest state. Values are gathered in BuilderImpl, obtained from
 * builder() or from toBuilder() on an existing request, and the constructor copies them once into
 * final fields. The name is checked when it is set rather than at build time, and build itself
 * performs no checks, so a request built without calling organizationName carries a null name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.StratusSdkException;
import com.zoho.stratus.sdk.rest.internal.NameValidator;

/**
 * Request attributes to create a new organization
 */
@Immutable
public class CreateOrganizationRequest extends StratusRequest {

    private final String organizationName;
    private final boolean internal;

    /**
     * @param builder builder
     */
    public CreateOrganizationRequest(BuilderImpl builder) {
        // The base constructor takes over whatever the shared builder holds, such as the override
        // configuration.
        super(builder);
        this.organizationName = builder.organizationName;
        this.internal = builder.internal;
    }

    /**
     * @return organization Name
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * @return internal organization flag
     */
    public boolean getInternal() {
        return internal;
    }

    @Override
    public Builder toBuilder() {
        // Returns a builder seeded with this request's values, so a caller can change one field
        // and build a new request while this one stays untouched.
        return new BuilderImpl(this);
    }

    /**
     * @return Create new builder
     */
    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Builder pattern
     */
    public interface Builder extends StratusRequest.Builder {

        /**
         * @param organizationName Organization Name
         * @return builder
         */
        Builder organizationName(String organizationName);

        /**
         * @param internal internal organization flag
         * @return builder
         */
        Builder setInternal(boolean internal);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        CreateOrganizationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String organizationName;
        /**
         * Defaults to false, so an organization is not internal unless setInternal(true) is
         * called.
         */
        private boolean internal = false;

        private BuilderImpl() {
        }

        private BuilderImpl(CreateOrganizationRequest model) {
            super(model);
            this.organizationName = model.organizationName;
            this.internal = model.internal;
        }

        @Override
        public Builder organizationName(String organizationName) {
            try {
                // Validation failures surface as IllegalArgumentException, which is rewrapped
                // below as a StratusSdkException with the code invalid_organization_name and the
                // original message. The field is assigned only after the check passes, so a
                // rejected name leaves the previous value in place.
                NameValidator.validateOrganizationName(organizationName, true);
            }catch (IllegalArgumentException illegalArgumentException){
                throw new StratusSdkException("invalid_organization_name",illegalArgumentException.getMessage());
            }
            this.organizationName = organizationName;
            return this;
        }

        @Override
        public Builder setInternal(boolean internal) {
            this.internal = internal;
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public CreateOrganizationRequest build() {
            return new CreateOrganizationRequest(this);
        }
    }
}
