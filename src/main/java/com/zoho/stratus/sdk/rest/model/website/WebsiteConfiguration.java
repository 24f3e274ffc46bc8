/*
 * Holds a website's index page, error page, whole-site redirect and routing rules. Reading JSON
 * goes through WebsiteConfJsonDeserializer, which applies the validation rules. Writing JSON uses
 * the property names below and leaves out null sections.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Define the website configuration information
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using =  WebsiteConfJsonDeserializer.class)
public class WebsiteConfiguration {

   @JsonProperty("index_page")
   private IndexPage indexPage;

   @JsonProperty("error_page")
   private ErrorPage errorPage;

   @JsonProperty("redirect_all_requests_to")
   private RedirectAllRequestsTo redirectAllRequestsTo;

   @JsonProperty("routing_rules")
   private List<RoutingRule> routingRules;

   public IndexPage getIndexPage() {
      return indexPage;
   }

   public WebsiteConfiguration setIndexPage(IndexPage indexPage) {
      this.indexPage = indexPage;
      return this;
   }

   public ErrorPage getErrorPage() {
      return errorPage;
   }

   public WebsiteConfiguration setErrorPage(ErrorPage errorPage) {
      this.errorPage = errorPage;
      return this;
   }

   public RedirectAllRequestsTo getRedirectAllRequestsTo() {
      return redirectAllRequestsTo;
   }

   /**
    * The setters do no cross-field checks, so code can set both a whole-site redirect and routing
    * rules, a pairing the deserializer rejects.
    */
   public WebsiteConfiguration setRedirectAllRequestTo(RedirectAllRequestsTo redirectAllRequestTo) {
      this.redirectAllRequestsTo = redirectAllRequestTo;
      return this;
   }

   public List<RoutingRule> getRoutingRules() {
      return routingRules;
   }

   /**
    * The given list reference is stored as is, so later changes made by the caller are visible
    * through getRoutingRules.
    */
   public WebsiteConfiguration setRoutingRules(List<RoutingRule> routingRules) {
      this.routingRules = routingRules;
      return this;
   }
}
