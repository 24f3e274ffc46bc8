/*
 * Immutable request that carries a bucket name and the BucketNotification to put on it, plus the
 * organization id and override configuration from StratusRequest. Builders come from builder() or
 * toBuilder(). Each setter runs its value through Validate.paramNotNull. build() checks both
 * fields again before the constructor copies them. The second check matters for fields that were
 * never set at all, which the setters cannot see.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketNotificationRequest extends StratusRequest {

	private final String bucketName;

	private final BucketNotification notification;

	/**
	 * Copies both builder fields without checking them; build() performs the checks before calling
	 * this.
	 */
	public PutBucketNotificationRequest(BuilderImpl builder){
		super(builder);
		this.bucketName=builder.bucketName;
		this.notification=builder.notification;
	}

	public String getBucketName() {
		return this.bucketName;
	}

	public BucketNotification getNotification() {
		return notification;
	}

	/**
	 * Starts a builder from this request's current values; changing the notification on it and
	 * building gives a new request, while this one is unchanged.
	 */
	public Builder toBuilder(){
		return new BuilderImpl(this);
	}

	public static Builder builder(){
		return new BuilderImpl();
	}

	public interface Builder extends StratusRequest.Builder{

		Builder bucketName(String bucket);

		Builder notification(BucketNotification notification);

		/**
		 * Redeclared with this Builder as the return type, so notification and bucketName stay
		 * reachable after this call in a chain.
		 */
		@Override
		Builder organizationId(String id);

		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

		@Override
		PutBucketNotificationRequest build();
	}

	/**
	 * The class is public, but its constructors are private, so builder() and toBuilder() are the
	 * only ways to obtain one.
	 */
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private String bucketName;
		private BucketNotification notification;

		private BuilderImpl(){
			super();
		}
		
		/**
		 * Copy path for toBuilder: inherited settings go to the parent constructor and both fields
		 * are copied here.
		 */
		private BuilderImpl(PutBucketNotificationRequest putBucketNotificationRequest){
			super(putBucketNotificationRequest);
			this.bucketName = putBucketNotificationRequest.bucketName;
			this.notification = putBucketNotificationRequest.notification;
		}
		
		@Override
		public Builder bucketName(String bucket) {
			// Labelled 'bucket name' here, so that label appears in whatever Validate.paramNotNull
			// reports for this argument.
			this.bucketName = Validate.paramNotNull(bucket, "'bucket name'");
			return this;
		}

		@Override
		public Builder notification(BucketNotification notification) {
			// The result of Validate.paramNotNull, labelled 'notification', is what gets stored.
			this.notification = Validate.paramNotNull(notification, "notification");
			return this;
		}

		@Override
		public Builder organizationId(String id){
			super.organizationId(id);
			return this;
		}
		
		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration){
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}

		@Override
		public PutBucketNotificationRequest build() {
			if (Strings.isEmpty(bucketName)) {
				throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
			}
			// Checked in build() as well as in the setter, because a builder on which
			// notification() was never called still holds null here.
			if (notification == null){
				throw SdkLocalException.builder().message("'notification' is missing, but it is required").build();
			}
			return new PutBucketNotificationRequest(this);
		}

	}
	
	
}
