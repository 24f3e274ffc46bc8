package com.zoho.stratus.sdk;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.DeleteWebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.WebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.csp.CspConfiguration;
import com.zoho.stratus.sdk.rest.model.csp.GetBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.csp.PutBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.DeleteLifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.GetLifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.LifecycleConfiguration;
import com.zoho.stratus.sdk.rest.model.lifecycle.LifecycleConfigurationRequest;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Bucket configuration calls for CSP, website, policy and lifecycle. Each call marshals its JSON
 * body first, then runs through executionHandler with a transformer that builds the request.
 * Service errors are mapped to SDK exceptions by status code.
 */
public class StratusStorageImpl implements StratusStorage {
	private final Json json;
	private final ExecutionHandler executionHandler;
	@Override
	public void putCspConfiguration(PutBucketCspRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	// The body is serialized before execute, so a JsonException stops the call with
    	// SdkLocalException and nothing is sent.
    	final byte[] csp;
    	try {
    		csp = json.writeString(request.getCspConfiguration()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("put_csp") + " CSP configuration json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_csp").withRequestTransformer(new RequestTransformer<PutBucketCspRequest>() {

    			@Override
    			public Request transform(final PutBucketCspRequest request) {
    				// The csp query parameter is added with no value. It names the configuration
    				// this call addresses.
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("csp", null);

    				// organizationId is sent only when the request carries one.
    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				// Each call to the stream provider wraps the same byte array in a new stream.
    				// Every read of the body therefore starts at the first byte and sees the whole
    				// payload.
    				return Request.builder()
    						.method(HttpMethod.PUT)
    						.contentStreamProvider(()-> new ByteArrayInputStream(csp))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			// Keep this vhs to match the URL built by createVHSEndpoint in transform.
    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		// On writes, any 404 is taken as a missing bucket, whatever error code the service
    		// sent. Other statuses are rethrown unchanged.
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("put_csp") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	@Override
	public Optional<CspConfiguration> getCspConfiguration(GetBucketCspRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final Response response;
    	try {
    		response = executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("get_csp").withRequestTransformer(new RequestTransformer<GetBucketCspRequest>() {

    			@Override
    			public Request transform(final GetBucketCspRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("csp", null);
    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}

    				return Request.builder()
    						.method(HttpMethod.GET)
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    		// Reading and parsing stay inside the try, so an IOException or JsonException from the
    		// body is caught below and wrapped as SdkLocalException.
    		final byte[] csp = IOUtils.toByteArray(response.content().orElse(null));
    		return Optional.of(json.readString(new String(csp, StandardCharsets.UTF_8), CspConfiguration.class));
    	} catch (StratusServiceException e) {
    		// A 404 has two meanings here. With the bucket_not_found error code the bucket itself
    		// is missing, and that is raised as resourceNotFound. Any other 404 means the bucket
    		// exists but has no CSP set, and the caller gets an empty Optional instead of an
    		// error.
    		if (e.statusCode() == 404) {
    			if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
    				throw resourceNotFound(e.response(), formatApiName("get_csp") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    			}
    			return Optional.empty();
    		}
    		throw e;
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("get_csp") + " unable to unmarshall CSP json", e);
    	}
    	catch (IOException e) {
    		throw SdkLocalException.create(formatApiName("get_csp") + " unable to read data from response body", e);
    	}
	}
	@Override
	public void putWebsiteConfiguration(WebsiteConfigurationRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] website;
    	try {
    		website = json.writeString(request.getWebsiteConfiguration()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("update_website_configuration") + " Website configuration json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("update_website_configuration").withRequestTransformer(new RequestTransformer<WebsiteConfigurationRequest>() {

    			@Override
    			public Request transform(final WebsiteConfigurationRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("website", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.PUT)
    						.contentStreamProvider(()-> new ByteArrayInputStream(website))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("update_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	@Override
	public void updateWebsiteConfiguration(WebsiteConfigurationRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] website;
    	try {
    		website = json.writeString(request.getWebsiteConfiguration()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("put_website_configuration") + " Website configuration json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_website_configuration").withRequestTransformer(new RequestTransformer<WebsiteConfigurationRequest>() {

    			@Override
    			public Request transform(final WebsiteConfigurationRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("website", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				// PATCH here, where putWebsiteConfiguration uses PUT.
    				return Request.builder()
    						.method(HttpMethod.PATCH)
    						.contentStreamProvider(()-> new ByteArrayInputStream(website))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("put_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	@Override
	public void putBucketPolicy(PutBucketPolicyRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] cors;
    	try {
    		cors = json.writeString(request.getPolicy()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("put_policy") + " Policy json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_policy").withRequestTransformer(new RequestTransformer<PutBucketPolicyRequest>() {

    			@Override
    			public Request transform(final PutBucketPolicyRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("policy", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.PUT)
    						.contentStreamProvider(()-> new ByteArrayInputStream(cors))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("put_policy") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	@Override
	public void deleteWebsiteConfiguration(DeleteWebsiteConfigurationRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("delete_website_configuration").withRequestTransformer(new RequestTransformer<DeleteWebsiteConfigurationRequest>() {

    			@Override
    			public Request transform(final DeleteWebsiteConfigurationRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("website", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.DELETE)
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));

    	} catch (StratusServiceException e) {
    		// Only 404 is mapped. Every other status is rethrown unchanged.
    		switch(e.statusCode()) {
    		case 404:
    			throw resourceNotFound(e.response(), formatApiName("delete_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		default:throw e;
    		}
    	}
	}
	@Override
	public void putLifecycleConfiguration(LifecycleConfigurationRequest lifecycleConfigurationRequest) throws SdkException {
		final byte[] lifecycle_json_bytes_array;
		try {
			// Serialized before execute, so a marshalling failure sends no request.
			lifecycle_json_bytes_array = json.writeString(lifecycleConfigurationRequest.getLifecycleConfiguration()).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("put_lifecycle_configuration") + "failed to generate byte array for lifecycle configuration json", e);
		}
		try {
			executionHandler.execute(new ExecutionParams().withInput(lifecycleConfigurationRequest).withOperationName("put_lifecycle_configuration").withRequestTransformer(new RequestTransformer<LifecycleConfigurationRequest>() {

				@Override
				public Request transform(final LifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
							.addEncodedQueryParameter("lifecycle", null);

					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
					}
					return Request.builder()
							.method(HttpMethod.PUT)
							.contentStreamProvider(()-> new ByteArrayInputStream(lifecycle_json_bytes_array))
							.putHeader("content-type", "application/json")
							.url(urlBuilder.build());
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.vhs;
				}
			}));
		} catch (StratusServiceException e) {
			// The order of these checks matters. 400 and 409 are mapped first, so a 400 or 409
			// whose body carries bucket_not_found still becomes badRequest or resourceConflicted.
			// The bucket_not_found check below applies to any other status, not only 404.
			if (e.statusCode() == 400) {
				throw badRequest(e.response(), e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else if (e.statusCode() == 409) {
				throw resourceConflicted(e.response(), formatApiName("put_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
				throw resourceNotFound(e.response(), formatApiName("put_lifecycle_configuration")+ "bucket [" + lifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns the bucket's lifecycle rules, or empty when none are set.
	 */
	@Override
	public Optional<LifecycleConfiguration> getLifecycleConfiguration(GetLifecycleConfigurationRequest getLifecycleConfigurationRequest) throws SdkException {
		try {
			final Response response = executionHandler.execute(new ExecutionParams().withInput(getLifecycleConfigurationRequest).withOperationName("get_lifecycle_configuration").withRequestTransformer(new RequestTransformer<GetLifecycleConfigurationRequest>() {

				@Override
				public Request transform(final GetLifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
							.addEncodedQueryParameter("lifecycle", null);
					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
					}

					return Request.builder()
							.method(HttpMethod.GET)
							.url(urlBuilder.build());
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.vhs;
				}
			}));
			final byte[] lifecycle_bytes_array = IOUtils.toByteArray(response.content().orElse(null));
			final String lifecycleConfiguration = new String(lifecycle_bytes_array);
			// ofNullable turns a null parse result into an empty Optional instead of an exception.
			return Optional.ofNullable(json.readString(new String(lifecycleConfiguration.getBytes(), StandardCharsets.UTF_8), LifecycleConfiguration.class));

		}catch(StratusServiceException e) {
			// As with CSP, only a 404 carrying bucket_not_found is an error. A 404 with any other
			// error code, or none, means no lifecycle rules exist and yields an empty Optional.
			if(e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("get_lifecycle_configuration") + "bucket [" + getLifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				return Optional.empty();
			}
			throw e;
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("get_lifecycle_configuration") + " unable to parse lifecycle configuration json from response", e);
		} catch (IOException e) {
			throw SdkLocalException.create(formatApiName("get_lifecycle_configuration") + " unable to read data from response body", e);
		}
	}

	@Override
	public void updateLifecycleConfiguration(LifecycleConfigurationRequest lifecycleConfigurationRequest) throws SdkException {
		final byte[] lifecycle_json_bytes_array;
		try {
			lifecycle_json_bytes_array = json.writeString((lifecycleConfigurationRequest.getLifecycleConfiguration())).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("update_lifecycle_configuration") + "failed to generate byte array for lifecycle configuration json", e);
		}

		try {
			executionHandler.execute(new ExecutionParams().withInput(lifecycleConfigurationRequest).withOperationName("update_lifecycle_configuration").withRequestTransformer(new RequestTransformer<LifecycleConfigurationRequest>() {

				@Override
				public Request transform(final LifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
							.addEncodedQueryParameter("lifecycle", null);

					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
					}
					// PATCH here, where putLifecycleConfiguration uses PUT.
					return Request.builder()
							.method(HttpMethod.PATCH)
							.contentStreamProvider(()-> new ByteArrayInputStream(lifecycle_json_bytes_array))
							.putHeader("content-type", "application/json")
							.url(urlBuilder.build());
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.vhs;
				}
			}));
		} catch (StratusServiceException e) {

			// Every 404 ends as resourceNotFound here. The error code only picks the message: it
			// names the bucket for bucket_not_found and passes the service message through
			// otherwise.
			if (e.statusCode() == 400) {
				throw badRequest(e.response(), formatApiName("update_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else if (e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("update_lifecycle_configuration")+ "bucket [" + lifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), formatApiName("update_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
	}
	@Override
	public void deleteLifecycleConfiguration(DeleteLifecycleConfigurationRequest deleteLifecycleConfigurationRequest) throws SdkException {

		try {
			executionHandler.execute(new ExecutionParams().withInput(deleteLifecycleConfigurationRequest).withOperationName("delete_lifecycle_configuration").withRequestTransformer(new RequestTransformer<DeleteLifecycleConfigurationRequest>() {

				@Override
				public Request transform(final DeleteLifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("lifecycle", null);

					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
					}
					return Request.builder()
							.method(HttpMethod.DELETE)
							.url(urlBuilder.build());
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.vhs;
				}
			}));

		} catch (StratusServiceException e) {
			// Every 404 becomes resourceNotFound; bucket_not_found only switches the message to
			// name the bucket.
			if (e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("delete_lifecycle_configuration") + "bucket [" + deleteLifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), formatApiName("delete_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}

		}
	}
}
