/*
 * Holds what an upload returns: an entity tag, a version id and, optionally, a ZipExtractTask.
 * Values go in through the Builder and come out through plain accessors. toBuilder copies the
 * three values into a fresh builder, and the base builder handles any inherited state.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.nebula.requests.Response;

import java.util.Optional;

public final class PutObjectResponse extends StratusResponse
{
	private final String eTag;
	private final String versionId;
	private final ZipExtractTask zipExtractTaskInfo;

	protected PutObjectResponse(BuilderImpl builder)
	{
		super(builder);
		this.eTag = builder.eTag;
		this.versionId = builder.versionId;
		this.zipExtractTaskInfo = builder.zipExtractTaskInfo;
	}
	
	public String eTag()
	{
		return this.eTag;
	}

	public String versionId()
	{
		return this.versionId;
	}

	public Optional<ZipExtractTask> zipExtractTaskInfo()
	{
		// Empty whenever the builder never received a task or received null.
		return Optional.ofNullable(this.zipExtractTaskInfo);
	}

	@Override
	public Builder toBuilder()
	{
		return new BuilderImpl(this);
	}
	
	public static Builder builder()
	{
		return new BuilderImpl();
	}
	
	public interface Builder extends StratusResponse.Builder
	{
		Builder eTag(String eTag);
		Builder versionId(String versionId);
		Builder zipExtractTaskInfo(ZipExtractTask zipExtractTaskInfo);
		@Override
		Builder response(Response response);
		@Override
		PutObjectResponse build();
	}
	
	private static final class BuilderImpl extends StratusResponse.BuilderImpl implements Builder
	{
		private String eTag;
		private String versionId;
		/**
		 * Set by response(Response) and read back by response() within this builder.
		 */
		private Response response;
		private ZipExtractTask zipExtractTaskInfo;

		private BuilderImpl()
		{
			
		}

		private BuilderImpl(PutObjectResponse model)
		{
			// The base constructor copies the inherited state; only the three upload-specific
			// values are copied here.
			super(model);
			this.eTag = model.eTag;
			this.versionId = model.versionId;
			this.zipExtractTaskInfo = model.zipExtractTaskInfo;
		}
		
		public Builder response(Response response)
		{
			// Returns this builder typed as PutObjectResponse.Builder, so eTag and versionId can
			// follow in the same chain.
			this.response=response;
			return this;
		}
		
		public Response response()
		{
			return this.response;
		}

		@Override
		public Builder eTag(String tag)
		{
			this.eTag=tag;
			return this;
		}

		@Override
		public Builder versionId(String id)
		{
			this.versionId=id;
			return this;
		}

		@Override
		public Builder zipExtractTaskInfo(ZipExtractTask zipExtractTaskInfo)
		{
			this.zipExtractTaskInfo=zipExtractTaskInfo;
			return this;
		}

		@Override
		public PutObjectResponse build()
		{
			return new PutObjectResponse(this);
		}
	}
}
