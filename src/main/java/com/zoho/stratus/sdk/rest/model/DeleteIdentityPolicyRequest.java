/*
 * Carries the name of an identity policy to delete, together with the organization and override
 * settings handled by StratusRequest. Callers get a builder from builder() or toBuilder(), set the
 * policy name through policyName, and finish with build(), which refuses to create the request
 * when the name is empty. The constructor copies the name out of the builder, so reusing the
 * builder afterwards does not change a request that was already built.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteIdentityPolicyRequest
      extends StratusRequest
{
   private final String policyName;
   
   public DeleteIdentityPolicyRequest(DeleteIdentityPolicyRequest.BuilderImpl builder)
   {
      super(builder);
      // Copied once from the builder and never reassigned; a request with a different name has to
      // come from toBuilder() followed by a new build().
      this.policyName = builder.policyName;
   }

   public String getPolicyName()
   {
      return policyName;
   }
   
   @Override
   public DeleteIdentityPolicyRequest.Builder toBuilder()
   {
      return new DeleteIdentityPolicyRequest.BuilderImpl(this);
   }
   
   public static DeleteIdentityPolicyRequest.Builder builder()
   {
      return new DeleteIdentityPolicyRequest.BuilderImpl();
   }
   
   public static interface Builder extends StratusRequest.Builder {
      public DeleteIdentityPolicyRequest.Builder policyName(String policyName);
      
      @Override
      public DeleteIdentityPolicyRequest.Builder organizationId(String id);
      
      @Override
      public DeleteIdentityPolicyRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
      
      @Override
      public DeleteIdentityPolicyRequest build();
   }
   
   public static final class BuilderImpl
         extends StratusRequest.BuilderImpl 
         implements DeleteIdentityPolicyRequest.Builder
   {
      private String policyName;
      
      private BuilderImpl()
      {
      }
      
      private BuilderImpl(DeleteIdentityPolicyRequest model)
      {
         super(model);
         // Seeds the builder from an existing request, so toBuilder() then build() yields a
         // request with the same name, organization and override settings unless one is changed in
         // between.
         this.policyName = model.policyName;
      }
      
      @Override
      public DeleteIdentityPolicyRequest.Builder policyName(String policyName)
      {
         // The argument goes through Validate.paramNotNull before it is stored; emptiness is not
         // examined here and is left to build().
         this.policyName = Validate.paramNotNull(policyName, "'policy name'");
         return this;
      }
      
      @Override
      public DeleteIdentityPolicyRequest.Builder organizationId(String id)
      {
         super.organizationId(id);
         return this;
      }
      
      @Override
      public DeleteIdentityPolicyRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration)
      {
         super.overrideConfiguration(overrideConfiguration);
         return this;
      }
      
      @Override
      public DeleteIdentityPolicyRequest build()
      {
         // Also catches a builder whose policyName was never called, since the field then stays
         // null; a request is created only when this check passes.
         if(Strings.isEmpty(this.policyName))
         {
            throw SdkLocalException.builder()
                  .message("'policy name' is missing, but it is required")
                  .build();
         }
         else
            return new DeleteIdentityPolicyRequest(this);
      }
   }
}
