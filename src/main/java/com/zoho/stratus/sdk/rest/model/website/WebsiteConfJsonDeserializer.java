/*
 * Deserializes a website-configuration JSON tree into a WebsiteConfiguration, rejecting any
 * invalid document with an IOException carrying a message. deserialize reads the whole tree,
 * checks the top-level rules, then passes each present section to a handler. Handlers write into
 * the configuration or the RoutingRule passed to them. For each routing rule, the condition is
 * handled first. The redirect part then gets the raw condition node as well, so it can reject
 * pairings that depend on the condition kind.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.stratus.sdk.core.logging.SdkLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebsiteConfJsonDeserializer extends JsonDeserializer<WebsiteConfiguration> {
   private static final SdkLogger LOGGER = SdkLogger.loggerFor(WebsiteConfJsonDeserializer.class);

   private static final String INDEX_PAGE = "index_page";
   private static final String KEY = "key";
   private static final String ERROR_PAGE = "error_page";
   private static final String REDIRECT_ALL_REQUESTS_TO = "redirect_all_requests_to";
   private static final String ROUTING_RULES = "routing_rules";
   private static final String REDIRECT_RULES = "redirect_rule";
   private static final String CONDITION = "condition";
   private static final String HOST_NAME = "host_name";
   private static final String REPLACE_KEY_WITH = "replace_key_with";
   private static final String REPLACE_KEY_PREFIX_WITH = "replace_key_prefix_with";
   private static final String PROTOCOL = "protocol";
   private static final String REDIRECT_TYPE = "redirect_type";
   private static final String KEY_PREFIX_EQUALS = "key_prefix_equals";
   private static final String KEY_PATTERN = "key_pattern";
   private static final String HTTP_ERROR_CODE_RETURNED_EQUALS = "http_error_code_returned_equals";

   /**
    * A condition object must hold exactly one field; handleCondition compares this limit with the
    * object's field count.
    */
   private final static int MAX_NUMBER_OF_CONDITIONS = 1;
   /**
    * A routing_rules array with 6 elements is rejected; 5 or fewer pass, and an empty array yields
    * an empty rule list.
    */
   private final static int MAX_RULES = 5;


   @Override
   public WebsiteConfiguration deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
           throws IOException {
      WebsiteConfiguration websiteConfiguration = new WebsiteConfiguration();
      JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);

      // An object with no fields, such as {}, is rejected before any section is read.
      if(rootNode.isEmpty()){
         throwError("website configuration shouldn't be empty");
      }

      // Only the presence of keys is checked: redirect_all_requests_to together with any one of
      // routing_rules, index_page or error_page fails, even if that other value is null.
      if(rootNode.has(REDIRECT_ALL_REQUESTS_TO) && (rootNode.has(ROUTING_RULES) || rootNode.has(INDEX_PAGE) || rootNode.has(ERROR_PAGE))){
         throwError("either " + REDIRECT_ALL_REQUESTS_TO + " or combined(" + ROUTING_RULES + "," + INDEX_PAGE + "," + ERROR_PAGE + ") sholud be present");
      }

      if(rootNode.has(REDIRECT_ALL_REQUESTS_TO)){
         JsonNode rdReqToNode = rootNode.get(REDIRECT_ALL_REQUESTS_TO);
         handleRedirectAllRequests(rdReqToNode, websiteConfiguration);
      }

      if(rootNode.has(ROUTING_RULES)){
         JsonNode routingRuleNode = rootNode.get(ROUTING_RULES);
         List<RoutingRule> rulesList = new ArrayList<>();
         // The array check runs before the size check, so a non-array value fails with the array
         // message.
         if(!routingRuleNode.isArray()){
            throwError("rule(s) should be in an array");
         }
         if(routingRuleNode.size() > MAX_RULES){
            throwError("max rules violated("+MAX_RULES+")");
         }

         // A rule missing either condition or redirect_rule fails before anything in it is parsed,
         // and the whole document fails with it.
         for(JsonNode ruleNode: routingRuleNode) {
            RoutingRule rule = new RoutingRule();
            if (!ruleNode.has(CONDITION)){
               throwError("Condition is required");
            }
            if(!ruleNode.has(REDIRECT_RULES)){
               throwError("Redirect Rule is required");
            }
            JsonNode conditionNode = ruleNode.get(CONDITION);
            handleCondition(conditionNode, rule);
            JsonNode redirectRuleNode = ruleNode.get(REDIRECT_RULES);
            handleRedirectRule(redirectRuleNode, conditionNode, rule );
            rulesList.add(rule);
         }
         websiteConfiguration.setRoutingRules(rulesList);
      }

      if(rootNode.has(INDEX_PAGE)){
         JsonNode indexPageNode = rootNode.get(INDEX_PAGE);
         handleIndexPage(indexPageNode, websiteConfiguration);
      }

      if(rootNode.has(ERROR_PAGE)){
         JsonNode errorPageNode = rootNode.get(ERROR_PAGE);
         handleErrorPage(errorPageNode, websiteConfiguration);
      }

      return websiteConfiguration;
   }

   private void handleIndexPage(JsonNode indexPageNode, WebsiteConfiguration websiteConfiguration) throws IOException {
       // get returns null only when the key is absent; a present non-text value is accepted
       // through asText, so {"key": 5} gives the key "5".
       if(indexPageNode.get(KEY) == null) {
          throwError(KEY + " is required");
       }
       websiteConfiguration.setIndexPage(new IndexPage().setKey(indexPageNode.get(KEY).asText()));
   }

   private void handleErrorPage(JsonNode errorPageNode, WebsiteConfiguration websiteConfiguration) throws IOException {
       if(errorPageNode.get(KEY) == null) {
          throwError(KEY + " is required");
       }
       websiteConfiguration.setErrorPage(new ErrorPage().setKey(errorPageNode.get(KEY).asText()));
   }

   /**
    * host_name and protocol are both required; the presence checks run before the protocol is
    * parsed.
    */
   public void handleRedirectAllRequests(JsonNode rdReqToNode, WebsiteConfiguration websiteConfiguration) throws IOException {
      if(!rdReqToNode.has(HOST_NAME)){
         throwError(HOST_NAME +" can not be empty");
      }
      if(!rdReqToNode.has(PROTOCOL)){
         throwError(PROTOCOL +" can not be empty");
      }
      // The protocol text must match a Protocol constant name exactly, case included; otherwise
      // the document fails with IOException.
      Protocol protocol = null;
      try {
         // textValue is null for a non-string node such as 1; valueOf then throws
         // NullPointerException, which is reported as an invalid protocol.
         protocol = Protocol.valueOf(rdReqToNode.get(PROTOCOL).textValue());
      } catch (IllegalArgumentException | NullPointerException e) {
         throwError("Invalid " + PROTOCOL);
      }
      // host_name also goes through textValue, so a non-string host name is stored as null rather
      // than rejected.
      RedirectAllRequestsTo redirectAllRequestsTo = new RedirectAllRequestsTo()
              .setHostName(rdReqToNode.get(HOST_NAME).textValue())
              .setProtocol(protocol);
      websiteConfiguration.setRedirectAllRequestTo(redirectAllRequestsTo);
   }


   public void handleCondition(JsonNode node, RoutingRule rule) throws IOException {
      Condition condition = new Condition();
      if(node.isEmpty()){
         throwError("one of "+KEY_PREFIX_EQUALS+" or "+KEY_PATTERN + " or "+HTTP_ERROR_CODE_RETURNED_EQUALS+" is required");
      }
      if(node.size() > MAX_NUMBER_OF_CONDITIONS){
         throwError("Only one of "+KEY_PREFIX_EQUALS+" or "+KEY_PATTERN + " or "+HTTP_ERROR_CODE_RETURNED_EQUALS+" is required");
      }

      // After the two size checks, the node holds exactly one field, and that field's name picks
      // which Condition setter runs.
      String conditionField = node.fieldNames().next();
      switch(conditionField){
         case KEY_PREFIX_EQUALS:
            condition.setKeyPrefixEquals(node.get(conditionField).asText());
            break;
         case KEY_PATTERN:
            condition.setKeyPattern(node.get(conditionField).asText());
            break;
         case HTTP_ERROR_CODE_RETURNED_EQUALS:
            handleHttpErrorCodeReturns(node.get(conditionField), condition);
            break;
         // Any other field name, for example key_suffix, fails the document with the name in the
         // message.
         default:
            throwError("Condition: "+conditionField+" is unrecognized");
      }
      rule.setCondition(condition);
   }

   private void handleHttpErrorCodeReturns(JsonNode node, Condition condition) throws IOException {
      if(!node.isArray()){
         throwError("HttpErrorCodeReturnEquals should be array of elements");
      }
      List<Integer> httpErrorCodes = new ArrayList<>();
      // Each element goes through asInt and is classified by its hundreds digit: 404 is kept, 302
      // fails the whole document, and an empty array gives an empty code list.
      for(JsonNode codeNode: node){
         int code = codeNode.asInt();
         if(is4xxClientError(code) || is5xxServerError(code)){
            httpErrorCodes.add(code);
         }else{
            throwError("Invalid http error code");
         }
      }
      condition.setHttpErrorCodeReturns(httpErrorCodes);
   }

   public void handleRedirectRule(JsonNode node, JsonNode condition, RoutingRule rule) throws IOException {
      // Because && binds tighter than ||, this fails when both replacement fields are present or
      // when neither is present.
      if(node.has(REPLACE_KEY_WITH) && node.has(REPLACE_KEY_PREFIX_WITH) || !node.has(REPLACE_KEY_WITH) && !node.has(REPLACE_KEY_PREFIX_WITH) ){
         throwError("Either "+REPLACE_KEY_PREFIX_WITH+" or "+REPLACE_KEY_WITH + " should be present");
      }
      // Prefix replacement is allowed only with a key_prefix_equals condition; a key_pattern
      // condition must use replace_key_with.
      if(condition.has(KEY_PATTERN) && node.has(REPLACE_KEY_PREFIX_WITH)){
         throwError("if "+KEY_PATTERN+" presents "+ REPLACE_KEY_WITH + " only allowed");
      }
      if(condition.has(HTTP_ERROR_CODE_RETURNED_EQUALS) && node.has(REPLACE_KEY_PREFIX_WITH)){
         throwError("if "+HTTP_ERROR_CODE_RETURNED_EQUALS+" presents "+ REPLACE_KEY_WITH + " only allowed");
      }
      RedirectRule redirectRule = new RedirectRule();

      // Every field is checked, so an unknown field such as status fails the rule even when the
      // required fields are valid.
      Iterator<String> fields = node.fieldNames();
      while (fields.hasNext()) {
         String field = fields.next();
         switch (field){
            case REPLACE_KEY_WITH:
               redirectRule.setReplaceKeyWith(node.get(REPLACE_KEY_WITH).asText());
               break;
            case REPLACE_KEY_PREFIX_WITH:
               redirectRule.setReplaceKeyPrefixWith(node.get(REPLACE_KEY_PREFIX_WITH).asText());
               break;
            case HOST_NAME:
               redirectRule.setHostName(node.get(HOST_NAME).asText());
               break;
            case PROTOCOL:
               try {
                  // valueOf needs the exact constant name, case included; a missing constant
                  // becomes an invalid-protocol error.
                  redirectRule.setProtocol(Protocol.valueOf(node.get(PROTOCOL).asText()));
               } catch (IllegalArgumentException e) {
                  throwError("Invalid " + PROTOCOL);
               }
               break;
            case REDIRECT_TYPE:
               try {
                  redirectRule.setRedirectType(RedirectType.valueOf(node.get(REDIRECT_TYPE).asText()));
               } catch (IllegalArgumentException e) {
                  throwError("Invalid " + REDIRECT_TYPE);
               }
               break;
            default:
               throwError("Invalid redirect rule");
         }
      }
      rule.setRedirectRule(redirectRule);
   }

   /**
    * Every validation failure ends here, so callers of deserialize see one exception type. The
    * compiler does not know this never returns, which is why handleRedirectAllRequests initializes
    * protocol to null.
    */
   private void throwError(String message) throws IOException {
      throw new IOException(message);
   }


   /**
    * boolean that determines if the HTTP {@code responseCode} is a
    * {@code 5xx Server Error}
    *
    * @param responseCode
    *       the HTTP response code
    * @return true if {@code 5xx Server Error}, false otherwise
    */
   private boolean is5xxServerError(int responseCode) {
      // Integer division keeps the hundreds digit: 503 / 100 = 5 is true, while 600 gives 6 and
      // -500 gives -5, both false.
      return responseCode / 100 == 5;
   }

   /**
    * boolean that determines if the HTTP {@code responseCode} is a
    * {@code 4xx Client Error}
    *
    * @param responseCode
    *       the HTTP response code
    * @return true if {@code 4xx Client Error}, false otherwise
    */
   private boolean is4xxClientError(int responseCode) {
      // True for 400 through 499, since 499 / 100 = 4 and 500 / 100 = 5.
      return responseCode / 100 == 4;
   }
}
