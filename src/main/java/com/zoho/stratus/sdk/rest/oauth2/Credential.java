package com.zoho.stratus.sdk.rest.oauth2;

import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Objects;

/**
 * OAuth2 compliant refresh token persistence object
 * <p>
 * Construction happens via the Builder pattern
 * in combination with the validation of required string inputs
 * {@link Validate#paramNotBlank(String, String)}.
 * <p>
 * Thread safety is ensured by making the state immutable.
 * <p>
 * Identity is defined via the implementation of the
 * {@code equals & hashCode} methods; the hashCode is computed
 * once at construction.
 * <p>
 * The equals function doesn't factor the immutable {@code grantType}
 * field as it is thought of as a constant.
 *
 * @see SdkLocalException
 * @see Strings#isEmpty(String)
 * @see Validate#paramNotBlank(String, String)
 */
public final class Credential {
   /** The refresh token */
   private final String refreshToken;

   /** The client id */
   private final String clientId;

   /** The client secret */
   private final String clientSecret;

   /** The grant type ("refresh_token") */
   private final String grantType;

   /** The hash code of the object */
   private final int hashCode;

   /**
    * Creates a new {@code Credential} using a builder instance
    *
    * @param builder
    *        The <code>Credential</code> builder.
    */
   private Credential(Builder builder) {
      refreshToken = builder.refreshToken;
      clientId = builder.clientId;
      clientSecret = builder.clientSecret;

      grantType = builder.grantType;

      // Computed once; this is valid because every field is final and Strings are immutable.
      hashCode = computeHash();
   }

   /**
    * Creates a new builder instance
    *
    * @return builder instance responsible for creating
    *         credential objects.
    */
   public static Builder builder() {
      return new Builder();
   }

   /**
    * Creates a builder instance using properties
    * from the specified {@code copy} Credential
    *
    * @param copy
    *        The credential used to copy state
    * @return Builder
    *        Returns a builder instance
    */
   public static Builder builder(Credential copy) {
      // grantType is not copied; the new builder carries its own constant. These values are
      // assigned directly, without going through Validate.
      Builder builder = new Builder();
      builder.refreshToken = copy.refreshToken();
      builder.clientId = copy.clientId();
      builder.clientSecret = copy.clientSecret();

      return builder;
   }

   /**
    * Returns the refresh token associated
    * with the OAuth2 credential
    *
    * @return String
    *        The refresh token
    */
   public String refreshToken() {
      return refreshToken;
   }

   /**
    * Returns the client identifier
    * associated with the app
    *
    * @return String
    *        The client identifier
    */
   public String clientId() {
      return clientId;
   }

   /**
    * Returns the client secret
    * associated with the app
    *
    * @return String
    *        The client secret
    */
   public String clientSecret() {
      return clientSecret;
   }

   /**
    * Returns the grant type associated with
    * the oauth2 credential.
    *
    * @return String
    *        The grant type
    */
   public String grantType() {
      return grantType;
   }

   /**
    * Computes the Credential object's hashcode
    * from all of its fields.
    *
    * @return hashcode for a credential object.
    */
   private int computeHash() {
      // All four fields share the multiplier 211, so the result equals 211 times the sum of the
      // field hashes, and swapping field values gives the same hash. int overflow wraps silently.
      // grantType is included even though equals ignores it; this stays consistent because every
      // Credential gets the same "refresh_token" constant from the builder.
      return 211 * refreshToken.hashCode()
           + 211 * clientId.hashCode()
           + 211 * clientSecret.hashCode()
           + 211 * grantType.hashCode();
   }

   /**
    * Determines whether two credential objects
    * are equal.
    * <p>
    * Note: the {@code grantType} field is not
    * factored in as it is treated as a constant.
    * <p>
    * All other fields are addressed.
    *
    * @param o
    *        The credential used for comparison
    * @return boolean
    *        Returns true if two credentials are deemed equal
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o == null || this.getClass() != o.getClass()) {
         return false;
      }

      // note: we don't factor grantType because the identity
      //       of credentials can be equal if and only if the
      //       refresh token, client id, client secret
      Credential that = (Credential) o;
      // Two credentials are equal exactly when all three secrets match; this equality is what
      // BearerTokenService uses as its cache key.
      return Objects.equals(this.refreshToken, that.refreshToken) &&
             Objects.equals(this.clientId, that.clientId) &&
             Objects.equals(this.clientSecret, that.clientSecret);
   }

   /**
    * Returns the Credential hashcode.
    *
    * @return the hashcode of the credential.
    */
   @Override
   public int hashCode() {
      return hashCode;
   }

   /**
    * The builder pattern is used to construct
    * complex objects and separate the construction
    * process from representation.
    * <p>
    * String inputs are validated at runtime to ensure they aren't empty.
    * <p>
    * Example usage:
    *
    * <pre>
    * Credential creds = Credential.builder()
    *                              .refreshToken("refreshToken")
    *                              .clientId("clientId")
    *                              .clientSecret("clientSecret")
    *                              .build();
    * </pre>
    */
   public static final class Builder {
      private String refreshToken;
      private String clientId;
      private String clientSecret;
      /**
       * A constant, so every Credential built here has grant type "refresh_token".
       */
      private final String grantType = "refresh_token";

      /**
       * Prevents outside initialization and creates a new builder.
       */
      private Builder() {}

      /**
       * Sets the refresh token associated with an existing Web app
       *
       * @param refreshToken
       *        The refresh token
       * @return Builder
       *        Returns a builder instance
       */
      public Builder refreshToken(String refreshToken) {
         // Validated as soon as it is set; build() checks all fields again before construction.
         this.refreshToken = Validate.paramNotBlank(refreshToken, "refreshToken");
         return this;
      }

      /**
       * Sets the client id associated with a Web app.
       *
       * @param clientId
       *        The client id
       * @return Builder
       *        Returns a builder instance
       */
      public Builder clientId(String clientId) {
         this.clientId = Validate.paramNotBlank(clientId, "clientId");
         return this;
      }

      /**
       * Sets the client secret associated with a Web app.
       *
       * @param clientSecret
       *        The client secret
       * @return Builder
       *        Returns a builder instance
       */
      public Builder clientSecret(String clientSecret) {
         this.clientSecret = Validate.paramNotBlank(clientSecret, "clientSecret");
         return this;
      }

      /**
       * This method is responsible for creating an instance
       * of the outer Credential class.
       *
       * @return credential
       *        Credential object
       */
      public Credential build() {
         // Runs after the per-setter checks, so the constructor and computeHash only see values
         // that passed here.
         if (Strings.isEmpty(refreshToken) || Strings.isEmpty(clientId) || Strings.isEmpty(clientSecret) || Strings.isEmpty(grantType)) {
            throw SdkLocalException.create("one or more of the oauth credentials are invalid");
         }
         return new Credential(this);
      }
   }

}
