package com.zoho.stratus.sdk;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.io.Sink;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.http.transform.GetObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.HeadObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.PutObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.CompressionType;
import com.zoho.stratus.sdk.rest.model.CopyObjectStatus;
import com.zoho.stratus.sdk.rest.model.CopyObjectStatusRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectStatus;
import com.zoho.stratus.sdk.rest.model.DeleteObjectStatusRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsStatus;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsStatusRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.rest.model.ZipExtractRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractStatus;
import com.zoho.stratus.sdk.rest.model.ZipExtractStatusRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractTask;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignParam;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignPolicyRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignPolicyResponse;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignUrlResponse;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Storage operations, each sent through executionHandler with a per-operation request transformer.
 * On a 404, an error code of bucket_not_found always becomes resourceNotFound. Any other 404
 * either becomes resourceNotFound or an empty Optional, depending on the method.
 */
public class StratusStorageImpl implements StratusStorage {

	private final Service stratus;
	private final Json json;
	private final ExecutionHandler executionHandler;
	private final Configuration configuration;
	
	@Override
	public void getObject(GetObjectRequest request, Sink sink) throws SdkException {
		// The bucket name is checked locally before any request is built, so a bad name fails
		// without a network call.
		NameValidator.validateBucketName(request.getBucketName(), true);
		try {
			Response response = executionHandler.
					execute(new ExecutionParams().
							withInput(request).
							withOperationName("get_object").
							withRequestTransformer(new GetObjectRequestTransformer(stratus.getVirtualHostName())));
			// An empty response body means the sink is never called and the method returns
			// normally.
			if (response.content().isPresent()) {
				sink.read(response, response.content().get());
			}
		} catch (StratusServiceException e) {
			// A 404 whose error code is bucket_not_found is reported as a missing bucket. Every
			// other 404, including one with no parsed error body, is reported as a missing object.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("get_object");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), errormsg + "object [" + request.getKey() + " does not exist in bucket [" + request.getBucketName() + "]",
						e.serviceRequestId(), e.statusCode());
			}
			else {
				throw e;
			}
		} catch (IOException e) {
			// Covers I/O failures from the call or from the sink while it reads the body stream.
			String errorMessage = formatApiName("get_object") + "unable to read response body";
			throw SdkLocalException.create(errorMessage, e);
		}
	}

	@Override
	public PreSignUrlResponse preSignGetObjectRequest(GetObjectRequest getObjectRequest, PreSignParam preSignParam) throws SdkException {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			Response response = executionHandler.execute(new ExecutionParams().withInput(getObjectRequest).withOperationName("pre_signed_url").withRequestTransformer(new GetObjectRequestTransformer(stratus.getVirtualHostName(), preSignParam)));
			// Only status 202 with a body counts as a presigned URL. Any other status that reached
			// here without a service exception goes to the local error path.
			if (response.content().isPresent() && response.statusCode() == 202) {
				jsonMap = readJsonResponse(response.content().get(), "pre_signed_url");
				return extractSignedUrl(jsonMap);
			} else {
				String errorMessage = "Failed to get pre signed url from stratus - changes in json schema or status codes " + jsonMap;
				throwSdkLocalException(errorMessage);
			}
		} catch (StratusServiceException e) {
			// A 400 becomes badRequest. The message uses the error code, falls back to the error
			// message when the code is null or empty, and uses "Unknown cause" when there is no
			// error body.
			if (e.statusCode() == 400) {
				String errorMessage=null;
				if (e.error().isPresent() ) {
					errorMessage = e.error().get().errorCode();
					if (!Strings.hasLength(errorMessage)) {
						errorMessage = e.error().get().errorMessage();
					}
				} else {
					errorMessage = "Unknown cause";
				}
				throw badRequest(e.response(), formatApiName("pre_signed_url") + errorMessage, e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
		return null;
	}

	@Override
	public PreSignUrlResponse preSignPutObjectRequest(PutObjectRequest putObjectRequest, PreSignParam preSignParam) throws SdkException {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			Response response = executionHandler.execute(new ExecutionParams().withInput(putObjectRequest).withOperationName("pre_signed_url").withRequestTransformer(new PutObjectRequestTransformer(stratus.getVirtualHostName(), preSignParam)));
			if (response.content().isPresent() && response.statusCode() == 202) {
				jsonMap = readJsonResponse(response.content().get(), "pre_signed_url");
				return extractSignedUrl(jsonMap);
			} else {
				String errorMessage = "Failed to get pre signed url from stratus - changes in json schema or status codes" + jsonMap;
				throwSdkLocalException(errorMessage);
			}
		} catch (StratusServiceException e) {
			// Same 400 mapping as the GET presign: error code first, then error message, then
			// "Unknown cause".
			if (e.statusCode() == 400) {
				String errorMessage=null;
				if (e.error().isPresent() ) {
					errorMessage = e.error().get().errorCode();
					if (!Strings.hasLength(errorMessage)) {
						errorMessage = e.error().get().errorMessage();
					}
				} else {
					errorMessage = "Unknown cause";
				}
				throw badRequest(e.response(), formatApiName("pre_signed_url") + errorMessage, e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
		return null;
	}

	@Override
	public PreSignPolicyResponse preSignPolicy(PreSignPolicyRequest preSignRequest) throws SdkException {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		// The policy is serialized before the request is sent, so a marshalling failure never
		// reaches the service.
		byte[] policy;
		try {
			String policyJson = json.writeString(preSignRequest.getPreSignPolicy());
			// The lambda below captures these bytes, so every call of the content stream provider
			// returns a new stream starting at the first byte.
			policy = policyJson.getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			String errorMessage = formatApiName("put_identity_policy") + " Policy json marshalling failed";
			throw SdkLocalException.create(errorMessage, e);
		}
		try {
			Response response = executionHandler.
					execute(new ExecutionParams().
							withInput(preSignRequest).
							withOperationName("pre_signed_url").
							withRequestTransformer(new RequestTransformer<PreSignPolicyRequest>() {

								@Override
								public Request transform(PreSignPolicyRequest request) {
									// This goes to the service endpoint, not the bucket's virtual
									// host, matching EndpointType.service below.
									Url.Builder urlBuilder = createServiceEndpoint().addEncodedPathSegments("v1/signed-url");
									if (request.organizationId().isPresent()) {
										urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
									}
									Request requestBuilder = Request.builder().
											method(HttpMethod.PUT).
											contentStreamProvider(() -> {
												return new ByteArrayInputStream(policy);
											}).
											putHeader("content-type", "application/json").
											url(urlBuilder.build());
									return requestBuilder;
								}
								@Override
								public EndpointType endpointType() {
									return EndpointType.service;
								}
							}
							));
			// Policy presigning succeeds on 200, unlike the URL presign methods, which expect 202.
			if (response.content().isPresent() && response.statusCode() == 200) {
				jsonMap = readJsonResponse(response.content().get(), "pre_signed_url");
				// RawPolicy is read as a JSON object. String.valueOf turns numbers into text, so
				// 1700 becomes "1700", and a missing key becomes the text "null".
				Map<String, Object> node = (Map<String, Object>) jsonMap.get("RawPolicy");
				return PreSignPolicyResponse.builder().setAccessQueryParam((String) jsonMap.get("AccessQueryParam")).setSigningTime(String.valueOf(node.get("signingtime"))).setExpiration(String.valueOf(node.get("expiration"))).build();
			} else {
				String errorMessage = "Failed to get pre signed url from stratus - changes in json schema or status codes" + jsonMap;
				throwSdkLocalException(errorMessage);
			}
		} catch (StratusServiceException e) {
			// Same 400 mapping as the presign URL methods.
			if (e.statusCode() == 400) {
				String errorMessage=null;
				if (e.error().isPresent() ) {
					errorMessage = e.error().get().errorCode();
					if (!Strings.hasLength(errorMessage)) {
						errorMessage = e.error().get().errorMessage();
					}
				} else {
					errorMessage = "Unknown cause";
				}
				throw badRequest(e.response(), formatApiName("pre_signed_url") + errorMessage, e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
		return null;
	}

	@Override
	public ZipExtractTask getZipExtract(ZipExtractRequest zipextractRequest) throws SdkException {
		// Validated locally before the request is built, as in getObject.
		NameValidator.validateBucketName(zipextractRequest.getBucketName(), true);
		Response response = null;
		try {
			response = executionHandler.
					execute(new ExecutionParams().
							withInput(zipextractRequest)
							.withOperationName("zip_extract")
							.withRequestTransformer(new RequestTransformer<ZipExtractRequest>() {

								@Override
								public Request transform(ZipExtractRequest request) {
									Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
											.addEncodedPathSegments(request.getKey())
											.addEncodedQueryParameter("zipExtract", null);
									if (request.organizationId().isPresent()) {
										urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
									}

									// destPath is sent only when it is non-null and non-empty;
									// otherwise the parameter is left out.
									if (request.getDestinationPath() != null && !request.getDestinationPath().isEmpty()) {
										urlBuilder.addEncodedQueryParameter("destPath", request.getDestinationPath());
									}
									String compressType = null;
									// The compress header is always sent, as "true" or "false".
									Request requestBuilder = Request.builder()
											.method(HttpMethod.POST)
											.putHeader("compress", String.valueOf(request.getCompress()))
											.url(urlBuilder.build());

									boolean compress = request.getCompress();
									// compress-type is added only when compression is on and a
									// type is set. A type set with compress false is ignored.
									if (compress) {
										Optional<CompressionType> compressionTypeOpt = request.getCompressType();
										if (compressionTypeOpt.isPresent()) {
											CompressionType compressionType = compressionTypeOpt.get();
											compressType = compressionType.getValue();
											requestBuilder.putHeader("compress-type", compressType);
										}
									}
									return requestBuilder;

								}

								@Override
								public EndpointType endpointType() {
									return EndpointType.vhs;
								}

							}));
			// The whole body is buffered in memory, then decoded as UTF-8 before JSON parsing.
			byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
			return json.readString( new String(responseContent, StandardCharsets.UTF_8), ZipExtractTask.class);

		} catch (StratusServiceException e) {
			// 404 handling mirrors getObject: bucket_not_found means a missing bucket, and
			// anything else means a missing key.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("get_object");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + "bucket [" + zipextractRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), errormsg + "object [" + zipextractRequest.getKey() + " does not exist in bucket [" +zipextractRequest. getBucketName() + "]",
						e.serviceRequestId(), e.statusCode());
			}
			else {
				throw e;
			}

		} catch (JsonException e) {
			String errorMessage = formatApiName("zip_extract") + " unable to unmarshall zip extract task json";
			throw SdkLocalException.create(errorMessage, e);

		} catch (IOException e) {
			String errorMessage = formatApiName("zip_extract") + " unable to read data from response body";
			throw SdkLocalException.create(errorMessage, e);
		}
	}

	@Override
	public Optional<ZipExtractStatus> getZipExtractStatus(ZipExtractStatusRequest zipExtractStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(zipExtractStatusRequest.getBucketName(), true);
		ZipExtractStatus zipExtractStatus;
		try {
			zipExtractStatus = executionHandler.execute(new ExecutionParams().withInput(zipExtractStatusRequest).
					withOperationName("zip_extract_status").
					withRequestTransformer(new RequestTransformer<ZipExtractStatusRequest>() {
						@Override
						public Request transform(ZipExtractStatusRequest request) {
							// The status lookup addresses the same key with taskId plus the
							// zipExtract flag.
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedPathSegments(request.getKey())
									.addEncodedQueryParameter("taskId", request.getTaskId())
									.addEncodedQueryParameter("zipExtract", null);
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<ZipExtractStatus>(configuration.option(SdkOption.JSON_PROCESSOR), ZipExtractStatus.class));
		} catch (StratusServiceException e) {
			// Only a missing bucket throws. Any other 404, such as an unknown task or key, returns
			// an empty Optional.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("zip_extract_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + zipExtractStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		// Present only when the call succeeded and the body was parsed.
		return Optional.of(zipExtractStatus);
	}

	@Override
	public Optional<DeleteObjectsStatus> getDeleteObjectsStatus(DeleteObjectsStatusRequest deleteObjectsStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(deleteObjectsStatusRequest.getBucketName(), true);
		DeleteObjectsStatus deleteObjectsStatus;
		try {
			deleteObjectsStatus = executionHandler.execute(new ExecutionParams().withInput(deleteObjectsStatusRequest).
					withOperationName("delete_objects_status").
					withRequestTransformer(new RequestTransformer<DeleteObjectsStatusRequest>() {
						@Override
						public Request transform(DeleteObjectsStatusRequest request) {
							// Delete-objects status is bucket-level: only taskId is sent, with no
							// key path.
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedQueryParameter("taskId", request.getTaskId());
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<DeleteObjectsStatus>(configuration.option(SdkOption.JSON_PROCESSOR), DeleteObjectsStatus.class));
		} catch (StratusServiceException e) {
			// Same 404 rule as the zip status: a missing bucket throws, and anything else returns
			// empty.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("delete_objects_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + deleteObjectsStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(deleteObjectsStatus);
	}

	@Override
	public Optional<DeleteObjectStatus> getDeleteObjectStatus(DeleteObjectStatusRequest deleteObjectStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(deleteObjectStatusRequest.getBucketName(), true);
		DeleteObjectStatus deleteObjectStatus;
		try {
			deleteObjectStatus = executionHandler.execute(new ExecutionParams().withInput(deleteObjectStatusRequest).
					withOperationName("delete_object_status").
					withRequestTransformer(new RequestTransformer<DeleteObjectStatusRequest>() {
						@Override
						public Request transform(DeleteObjectStatusRequest request) {
							// This lookup is also bucket-level with only taskId, like the
							// multi-object delete status.
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedQueryParameter("taskId", request.getTaskId());
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<DeleteObjectStatus>(configuration.option(SdkOption.JSON_PROCESSOR), DeleteObjectStatus.class));
		} catch (StratusServiceException e) {
			// Same 404 rule: a missing bucket throws, and anything else returns empty.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("delete_object_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + deleteObjectStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(deleteObjectStatus);                    
	}

	@Override
	public Optional<CopyObjectStatus> getCopyObjectStatus(CopyObjectStatusRequest copyObjectStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(copyObjectStatusRequest.getBucketName(), true);
		CopyObjectStatus copyObjectStatus;
		try {
			copyObjectStatus = executionHandler.execute(new ExecutionParams().withInput(copyObjectStatusRequest).
					withOperationName("copy_object_status").
					withRequestTransformer(new RequestTransformer<CopyObjectStatusRequest>() {
						@Override
						public Request transform(CopyObjectStatusRequest request) {
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedPathSegments(request.getKey())
									.addEncodedQueryParameter("taskId", request.getTask().getTaskId())
									.addEncodedQueryParameter("copy", null);
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<CopyObjectStatus>(configuration.option(SdkOption.JSON_PROCESSOR), CopyObjectStatus.class));
		} catch (StratusServiceException e) {
			// Same 404 rule: a missing bucket throws, and anything else returns empty.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("copy_object_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + copyObjectStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(copyObjectStatus);  
	}

	@Override
	public Optional<StratusObject> headObject(HeadObjectRequest headObjectRequest) throws SdkException {
		NameValidator.validateBucketName(headObjectRequest.getBucketName(), true);
		try {
			Response response = executionHandler.execute(new ExecutionParams().withInput(headObjectRequest).withOperationName("head_object").withRequestTransformer(new HeadObjectRequestTransformer(stratus.getVirtualHostName())));
			// The object is built from the HEAD response for this bucket and key.
			StratusObject.Builder objectBuilder = prepareFetchedObject(headObjectRequest.getBucketName(), headObjectRequest.getKey(), response);
			return Optional.of(objectBuilder.build());
		} catch (StratusServiceException e) {
			// A missing bucket throws; a missing object returns an empty Optional. Non-404 service
			// errors are rethrown unchanged.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("head_object");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + "bucket [" + headObjectRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				return Optional.empty();
			}
			throw e;
		}
	}
	
}
