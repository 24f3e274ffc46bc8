/*
 * Request that pairs a bucket name with the website configuration to apply to it, built only
 * through its Builder. Each setter rejects null as soon as it is called, and build() then checks
 * that both values are present before creating the immutable request. toBuilder() copies both
 * values and the inherited request settings into a new builder, so an existing request can be
 * changed and rebuilt without altering the original.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.model.website.WebsiteConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class WebsiteConfigurationRequest extends StratusRequest {
	private final String bucketName;
	private final WebsiteConfiguration websiteConfiguration;
	
	/**
	 * The constructor performs no checks of its own; the presence of both values is enforced only
	 * in BuilderImpl.build().
	 */
	public WebsiteConfigurationRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
		this.websiteConfiguration = builder.websiteConfiguration;
	}
	
	/**
	 * @return The name of the bucket whose website configuration is
	 *         modified.
	 */
	public String getBucketName() {
		return bucketName;
	}
	
	public WebsiteConfiguration getWebsiteConfiguration() {
		return websiteConfiguration;
	}
	
	@Override
    public Builder toBuilder() {
        // Calls the copying BuilderImpl constructor, so the new builder starts with this request's
        // bucket, configuration and base settings.
        return new BuilderImpl( this );
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * A {@link WebsiteConfigurationRequest} builder.
     */
    public interface Builder extends StratusRequest.Builder {
        /**
         * Sets the name of the bucket for which to modify the website configuration.
         *
         * @param bucket The bucket name.
         * @return This object for method chaining.
         */
        Builder bucketName(String bucket);
        
        /**
         * Sets the website configuration.
         * 
         * @param websiteConfiguration
         *        The website configuration.
         * @return The updated builder object.
         */
        Builder websiteConfiguration(WebsiteConfiguration websiteConfiguration);
        
        Builder organizationId(String id);
        
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
        
        WebsiteConfigurationRequest build();
	}

    /**
     * An SDK-internal implementation of {@link WebsiteConfigurationRequest}
     */
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
		private String bucketName;
		private WebsiteConfiguration websiteConfiguration;

		private BuilderImpl() {
		}

		/**
		 * super(model) copies the inherited fields such as organization id and override
		 * configuration; this constructor adds the two fields declared here.
		 */
		private BuilderImpl(WebsiteConfigurationRequest model) {
			super(model);
			this.bucketName = model.bucketName;
			this.websiteConfiguration = model.websiteConfiguration;
		}

		@Override
		public Builder bucketName(String bucket) {
			// Only null is rejected at this point; an empty name is accepted here and then refused
			// by build().
			this.bucketName = Validate.paramNotNull(bucket, "'bucket name'");
			return this;
		}
		
		@Override
		public Builder websiteConfiguration(WebsiteConfiguration websiteConfiguration) {
			this.websiteConfiguration = Validate.paramNotNull(websiteConfiguration, "websiteConfiguration");
			return this;
		}
		
		@Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }
		
		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}
		
		@Override
		public WebsiteConfigurationRequest build() {
			// The bucket is checked before the configuration, so when both are missing the error
			// names the bucket; bucketName also stays null if its setter was never called.
			if (Strings.isEmpty(bucketName)) {
				throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
			}
			// Non-null only after websiteConfiguration() has been called, because the setter
			// itself refuses null.
			if (websiteConfiguration==null) {
				throw SdkLocalException.builder().message("'website' is missing, but it is required").build();
			}

			return new WebsiteConfigurationRequest(this);
		}
	}

}
