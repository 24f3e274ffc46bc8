/*
 * Sends licensing and product requests to the community server and turns the replies into JSON for
 * callers. Each method writes a requestURL, and for the shared product-details path also a
 * "method" name, into the JSONObject it is given, passes it with
 * CommunityUtil.getCommunityAPIUrl() to a CSURLConnection.getConnectionResult overload, and parses
 * the returned text. Most methods catch exceptions and return a fallback whose keys differ per
 * method, so callers must check the keys that method uses. getLicenseFileFromServer instead lets
 * exceptions propagate and classifies the raw reply, and getLocalProductDetails builds its answer
 * from local license data, contacting the server only when asked.
 */
package com.zoho.za.communityclient;

import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * util Class to format Products related data to get the data from Community Server
*/
public class ProductsClientHandler {

    private static final Logger LOGGER = Logger.getLogger(ProductsClientHandler.class.getName());

    /**
     * responseJson is replaced only after a successful parse, so on any failure, including a
     * non-JSON reply, the result holds just an "error" message key and never part of a server
     * reply.
     */
    public static JSONObject fetchLicenseDetails(JSONObject params) {
        JSONObject responseJson = new JSONObject();
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.license_details"));
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in getting fetchLicenseDetails:"+e.toString());
            responseJson.put("error","community.products.license.error.no_license_available");
        }
        return responseJson;
    }
    
    /**
     * Returns {"status", "content"} with content as the untrimmed reply; connection errors, or a
     * null reply failing at trim(), reach the caller. The Boolean.TRUE argument selects another
     * getConnectionResult overload than the plain fetches.
     */
    public static JSONObject getLicenseFileFromServer(JSONObject params) throws Exception {
        params.put("requestURL", CommunityUtil.getApiPath("server.download_license_from_product"));
        String content = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params,Boolean.TRUE);
        JSONObject response = new JSONObject();
        String trimmedContent = content.trim();
        String status;
        // Checks run in order on the trimmed text: the exact not-found element gives "not_found";
        // other text wholly wrapped in an error element, or containing a JSON "STATUS":"error"
        // pair, gives "failed"; anything else is "success". For example "<error>Expired</error>"
        // fails the first test but matches the pattern, so it is "failed", because matches() must
        // cover the whole string.
        if(trimmedContent.equals("<error>License Not Found</error>")) {
            status = "not_found";
        }
        else if(trimmedContent.matches("<error>.*</error>") || trimmedContent.contains("\"STATUS\":\"error\"")) {
            status = "failed";
        }
        else {
            status = "success";
        }
        response.put("status", status);
        response.put("content", content);
        return response;
    }
    
    /**
     * Requests a renewal mail through the product-details path with method renewLicense; the whole
     * reply is logged at INFO before parsing, and any failure returns {"error":"failed"}.
     */
    public static JSONObject sendRenewLicenseMail(JSONObject params) {
        JSONObject responseJson = null;
        try{
            params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            params.put("method", "renewLicense");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", params);
            LOGGER.log(Level.INFO, "Result from Community Cloud : " + result);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while renewing license : " , e);
            responseJson = new JSONObject().put("error", "failed");
        }
        return responseJson;
    }
    
    /**
     * Same request shape and {"error":"failed"} fallback as sendRenewLicenseMail, with method
     * addAlternateMailID and no logging of the reply.
     */
    public static JSONObject addAlternateMailID(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            params.put("method", "addAlternateMailID");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while adding alternate email ids : " , e);
            responseJson = new JSONObject().put("error", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject getProductDetails(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            params.put("method", "getProductDetails");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while getting individual product details : " , e);
            responseJson = new JSONObject().put("error", "failed");
        }
        return responseJson;
    }
    
    /**
     * Builds Expiry_date, Product_name, Purchase_build and License_details from local data, and
     * adds Latest_build only when clientcheck is "no" in any case and the server lists a matching
     * product. An exception reaching the outer catch leaves whatever keys were already set, so the
     * result may be partial or empty.
     */
    public static JSONObject getLocalProductDetails(String clientcheck) {
        JSONObject responseJson = new JSONObject();
        JSONObject product_details = new JSONObject();
        try{
            LOGGER.log(Level.INFO, " LocalDetails  inside try");
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String product_name = ProductClientUtil.getProductName();
		    // When the name contains the prefix, that many characters plus one for the space are
		    // cut from the front, and the shortened name is what is matched against server names
		    // below.
		    if (product_name.contains("ManageEngine")){
		    	product_name = product_name.substring(("ManageEngine ").length());
		    }
            
		    // EXPIRY_DATE arrives as abbreviated month, day, comma and year and is stored as
		    // year-month-day; month names are parsed in the JVM default locale.
		    SimpleDateFormat simpleDateFormatpresent = new SimpleDateFormat("MMM dd,yyyy");
		    SimpleDateFormat simpleDateFormatTo_Store = new SimpleDateFormat("yyyy-MM-dd");
		    String Expiry_dt;
		    try{
                // "never" in any case becomes an i18n key instead of a date; a missing key or an
                // unparsable date lands in the catch and stores an empty string, so the rest of
                // the summary is still built.
                if(licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase("never")) {
                    Expiry_dt = "community.common.never.txt"; /*No I18N*/
                }
                else {
                    Date dateChk = simpleDateFormatpresent.parse(licenseDetails.getString("EXPIRY_DATE"));/*No I18N*/
                    Expiry_dt = simpleDateFormatTo_Store.format(dateChk);
                }
		    }catch(Exception e){
                Expiry_dt = "";/*No I18N*/
                LOGGER.log(Level.WARNING, "LocalDetails Exception while getting expiry date from licenseDetails : "+e);
            }
			responseJson.put("Expiry_date", Expiry_dt);
			responseJson.put("Product_name", product_name);
			responseJson.put("Purchase_build", CommonUtil.getBuildNumber());
			String agreement = "no" ;
			// License_details is "yes" only when CommunityUtil.getCountry() equals "jp", ignoring
			// case.
			if("jp".equalsIgnoreCase(CommunityUtil.getCountry())){/*No I18N*/
				agreement = "yes";
			}
			responseJson.put("License_details", agreement);
			if(clientcheck != null && clientcheck.equalsIgnoreCase("no")) {
                try{
                    JSONObject params = new JSONObject();
                    params.put("requestURL", CommunityUtil.getApiPath("server.local_product_details"));
                    String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
                    product_details = new JSONObject(result);
                }
                catch(Exception ee) {
                    // After a failed call, product_details is still the empty object created at
                    // the start, so getJSONArray("latest") below throws and the outer catch
                    // returns the summary without Latest_build.
                    LOGGER.log(Level.SEVERE, " LocalDetails Exception in try of httppost :"+ee.toString());
                }
                JSONArray latestProductDeatailsArray =  product_details.getJSONArray("latest");/*No I18N*/
                // The first entry whose lowercased Product_name contains the lowercased local name
                // wins; for a local name "abc", an entry "ABC Plus" matches and the loop stops. An
                // entry lacking Product_name or Latest_build throws into the outer catch.
                for (int i = 0; i < latestProductDeatailsArray.length(); i++) {
					String productName = product_name.toLowerCase();
					String JSONproductName = latestProductDeatailsArray.getJSONObject(i).getString("Product_name").toLowerCase();
					if (JSONproductName.contains(productName)) {
						responseJson.put("Latest_build",latestProductDeatailsArray.getJSONObject(i).getString("Latest_build"));
						break;
					}
				}
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " LocalDetails Exception:"+e.toString());
        }
        return responseJson;
    }
    
    /**
     * On failure the result is an empty object with no error marker.
     */
    public static JSONObject getKnowledgeBaseData(String communityID) {
        JSONObject responseJson = new JSONObject();
        try{
            JSONObject params=new JSONObject();
            params.put("requestURL", CommunityUtil.getApiPath("server.knowledgebase_data"));/*No I18N*/
            params.put("communityID", communityID); /*No I18N*/
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson=new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE , "Exception while getting knowledge base details from community server :" , e);
        }
        return responseJson;
    }

    /**
     * to get the PPM related details from server
     */
    public static JSONObject getPPMDetails(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL","/api/v1/products/ppm");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            // On failure ppmData is still present as an empty array and integratedProducts as an
            // empty object, so code reading those keys finds empty values rather than missing
            // ones.
            LOGGER.log(Level.SEVERE, " Exception while fetching PPM details from server :: ", ex);
            responseJson = new JSONObject();
            responseJson.put("ppmData" , new JSONArray());
            responseJson.put("integratedProducts" , new JSONObject());
        }
        return responseJson;
    }

    /**
     * to get the User's Licenses and its status from server
     */
    public static JSONObject fetchUserLicensesData(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL","/api/v1/user/licenses-data");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception while fetching the user licenses status from server :: ", ex);
            responseJson = new JSONObject();
            JSONArray arr = new JSONArray();
            responseJson.put("user" , arr);
        }
        return responseJson;
    }

    /**
     * to get the User's Licenses from server
     */
    public static JSONObject fetchUserLicenses(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL","/api/user/licenses");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception while fetching the user licenses based on filter :: ", ex);
            // Failure yields STATUS false with a generic error message key; this method and the
            // two above use fixed paths instead of getApiPath.
            responseJson = new JSONObject().put("STATUS", Boolean.FALSE).put("STATUS_MESSAGE", "community.common.error_occurred.txt");
        }
        return responseJson;
    }

    /**
     *
     * Used to update the Build number for an specific Product License
     *
     */
    public static JSONObject updateBuildNumber(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            params.put("method", "updateBuildNumber");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", params);
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            // The log call reads LICENSE_IDENTIFIER from params; if that key is absent, getString
            // throws a JSONException out of the catch, so the method ends with that exception
            // instead of returning the STATUS false fallback.
            LOGGER.log(Level.INFO, "Exception while updating the build number for {0} :: {1}",new Object[]{params.getString("LICENSE_IDENTIFIER"),ex});
            responseJson = new JSONObject().put("STATUS", Boolean.FALSE).put("STATUS_MESSAGE", "community.products.build_number.update.failure");
        }
        return responseJson;
    }

    /**
     *
     * Used to get the License Status tags for an specific Product License
     *
     */
    public static JSONObject getLicenseStatusTags(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL",  CommunityUtil.getApiPath("server.product_details"));
            params.put("method", "getLicenseStatusTags");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            // Same LICENSE_IDENTIFIER need as in updateBuildNumber; this fallback has STATUS false
            // and no message.
            LOGGER.log(Level.INFO, "Exception while fetching the license status tags for {0} :: {1}",new Object[]{params.getString("LICENSE_IDENTIFIER"),ex});
            responseJson = new JSONObject().put("STATUS", Boolean.FALSE);
        }
        return responseJson;
    }
}
