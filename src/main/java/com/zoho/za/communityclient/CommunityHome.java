/*
 * Builds the JSON behind the community home page: support-link tiles and update links, layout
 * groupings per module, forum data from the community server, product build info and regional
 * support contacts. getSupportLinks walks the SupportLinks rows and resolves each LINK and
 * CUSTOM_TEXT key through the resource bundle. It then prunes contact tiles by edition and adds
 * contacts from getSupportContactDetails. The customization methods group MECModuleCustomization
 * rows, already sorted by row and column order, by their PARENT_COMPONENT. Errors are logged and
 * whatever was built so far is returned.
 */
package com.zoho.za.communityclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.roboupdate.RoboUpdateHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityHome {

	private static final Logger LOGGER =Logger.getLogger(CommunityHome.class.getName()); 	

	public static JSONObject getSupportLinks(ResourceBundle communityResourceBundle, JSONObject params) {
		if(communityResourceBundle == null ) {
			communityResourceBundle = new ResourceBundle(){
				@Override
				protected Object handleGetObject(String key) {return key;}
				@Override
				public Enumeration<String> getKeys() {return Collections.emptyEnumeration();}
			};
		}
		JSONObject responseJson = new JSONObject();
		JSONArray productUpdateLinks = new JSONArray();
		try {

			JSONArray supportLinks = CommunityHandler.getSupportLinksData();
			String licenseType = CommunityUtil.getLicenseType();
			boolean isEnterprise = CommunityUtil.isEnterpriseEdition(licenseType);
			for(int index=0;index<supportLinks.length();index++) {
				JSONObject linkRow = supportLinks.getJSONObject(index);
				String tabName = linkRow.getString("TAB_NAME".toLowerCase());
				String tabLinkKey = linkRow.getString("LINK".toLowerCase());
				if(isEnterprise) {
					// For example, LINK "help.link" with license type "Enterprise" tries
					// "help.link.enterprise". That key is used only if the bundle contains it.
					String enterpriseLinkKey = tabLinkKey+"."+licenseType.toLowerCase();
					tabLinkKey = communityResourceBundle.containsKey(enterpriseLinkKey) ? enterpriseLinkKey : tabLinkKey;
				}
				// With a real bundle, an unknown key throws MissingResourceException. That aborts
				// the whole loop into the catch, so the remaining rows and the edition pruning are
				// skipped.
				String tabLink = communityResourceBundle.getString(tabLinkKey);
				// A case-sensitive substring test: tab names containing "update" become update
				// links, not tiles.
				if(tabName.contains("update")) {
					JSONObject updateJSONObject = new JSONObject();
					// A value equal to its key means the bundle had no real link (as with the
					// fallback bundle), so the link is left blank.
					tabLink = tabLinkKey.equals(tabLink) ? "" : tabLink;
					updateJSONObject.put("Product_name", tabName);
					// {0} gets the build number and {1} the product version. For example,
					// ".../{0}/{1}" with build "6100" and version "6.1" gives ".../6100/6.1".
					updateJSONObject.put("Link", MessageFormat.format(tabLink,CommonUtil.getBuildNumber(),CommonUtil.getProductVerion()));
					productUpdateLinks.put(updateJSONObject);

					JSONObject rowLinks = new JSONObject();
					String productKey= CommunityHandler.getCommunityPropertyByKey("product_key");
					String imageChange =linkRow.optString("IMAGE_CHANGE".toLowerCase(),null);
					rowLinks.put("imageChange",linkRow.optString("IMAGE_CHANGE".toLowerCase(),null));
					// imageClass and customName are added only when IMAGE_CHANGE is "yes" and the
					// tab name contains product_key, ignoring case. For example, key "abc" matches
					// tab "ABCupdate".
					if((imageChange !=null) && imageChange.equalsIgnoreCase("yes") && (productKey != null ) &&
							(tabName.toLowerCase().contains(productKey.toLowerCase())) ) {
						rowLinks.put("imageClass", linkRow.optString("IMAGE_CLASS".toLowerCase(),null));
						rowLinks.put("customName", communityResourceBundle.getString(linkRow.getString("CUSTOM_TEXT".toLowerCase())));
					}
					// Each update row overwrites this key, so only the last update row's image
					// data remains.
					responseJson.put("ProductUpdateBuildText",rowLinks);
				}
				else {
					JSONObject rowLinks = new JSONObject();
					LOGGER.log(Level.FINE, "SupportLinks Inside commnuityResourceBundle is not null");
					String customName= communityResourceBundle.getString(linkRow.getString("CUSTOM_TEXT".toLowerCase()));
					LOGGER.log(Level.FINE, "SupportLinks customName from resourceBundle : "+customName);
					LOGGER.log(Level.FINE, "SupportLinks customName from resourceBundle : "+tabLink);

					// params supplies positional arguments under the keys "0", "1" and so on. The
					// array is params.length() long, so a missing index becomes "". For example,
					// {"0":"x","1":"y"} fills {0} and {1} in both the link and the name.
					if(params != null) {
						String[] orderedParams = new String[params.length()];
						for(int i =0;i< params.length();i++) {
							orderedParams[i] = params.optString(String.valueOf(i));
						}
						tabLink =MessageFormat.format(tabLink,(Object[]) orderedParams);
						customName =MessageFormat.format(customName,(Object[]) orderedParams);
					}
					
					rowLinks.put("link", tabLink);
					rowLinks.put("customName", customName);
					rowLinks.put("imageChange", linkRow.optString("IMAGE_CHANGE".toLowerCase(),null));
					rowLinks.put("tileLink", linkRow.optString("TILE_LINK".toLowerCase(),null));
					
					// optString without a default returns "" for an absent column, so this
					// comparison never meets null.
					if(linkRow.optString("IMAGE_CHANGE".toLowerCase()).equalsIgnoreCase("yes")) {
						rowLinks.put("imageClass", linkRow.optString("IMAGE_CLASS".toLowerCase(),null));
						rowLinks.put("imageLink", linkRow.optString("IMAGE_LINK".toLowerCase(),null));
						rowLinks.put("imagePosition", linkRow.optString("IMAGE_POSITION".toLowerCase(),null));
						rowLinks.put("borderColor", linkRow.optString("BORDER_COLOR".toLowerCase(),null));
					}
					if(linkRow.optString("TILE_LINK".toLowerCase()).equalsIgnoreCase("yes")) {
						rowLinks.put("tileLinkRedirect", linkRow.optString("TILE_LINK_REDIRECT".toLowerCase(),null));
					}
					// Tiles are keyed by TAB_NAME, so a later row with the same name replaces an
					// earlier one.
					responseJson.put(tabName,rowLinks);
				}
			}

			// Registered editions lose the ScheduleDemo tile.
			if(CommunityUtil.isRegisteredEdition()) {
				responseJson.remove("ScheduleDemo");
			}

			// contactType picks which contact tiles survive and which MECSupportContacts rows are
			// loaded. Enterprise outranks Premium. Premium keeps its own contact and TalkToUs.
			// Classic also loses TalkToUs.
			String contactType = CommunityUtil.hasPremiumSupport() ? "Premium" : "Classic";
			boolean isEnterpriseEdition = CommunityUtil.isEnterpriseEdition(licenseType);
			if(isEnterpriseEdition) {
				responseJson.remove("OnboardingAssistance");
				responseJson.remove("PremiumSupportContact");
				responseJson.remove("ClassicSupportContact");
				contactType = "Enterprise";
			}
			else if("Premium".equals(contactType)) {
				responseJson.remove("EnterpriseSupportContact");
				responseJson.remove("ClassicSupportContact");
			}
			else {
				responseJson.remove("EnterpriseSupportContact");
				responseJson.remove("PremiumSupportContact");
				responseJson.remove("TalkToUs");
			}
			responseJson.put("ContactDetails", getSupportContactDetails(communityResourceBundle,contactType));
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting support link from support table",e);

		}
		// Put outside the try, so UpdateArray is present even after a failure, holding the update
		// links gathered before it.
		responseJson.put("UpdateArray",productUpdateLinks);
		return responseJson;
	}
	
	public static JSONObject getHomeCustomizationData() {
		JSONObject responseJson = new JSONObject();
		// Maps a ROW_ORDER value to a component name. accumulate turns the value into an array
		// when several rows share a row order.
		JSONObject sixSupportTilesChild = new JSONObject();
		String parentString = "";
		String postWrapperChildString = "";
		String tileWrapperChildString = "";
		try {
			JSONArray component = CommunityHandler.getCustomizationData("Home");
			for(int index=0;index<component.length();index++) {
				JSONObject row = component.getJSONObject(index);
				// These are substring tests checked in order. A parent containing "no" anywhere
				// counts as top level before the other tests, and rows matching none are dropped.
				if(row.getString("PARENT_COMPONENT".toLowerCase()).contains("no")) {
					parentString = parentString + row.getString("COMPONENT_NAME".toLowerCase())+",";
				}
				else if(row.getString("PARENT_COMPONENT".toLowerCase()).contains("SupportTilesWrapper")) {
					tileWrapperChildString = tileWrapperChildString + row.getString("COMPONENT_NAME".toLowerCase())+",";
				}
				else if(row.getString("PARENT_COMPONENT".toLowerCase()).contains("SixSupportTiles")) {
					String rowOrder = String.valueOf(row.getInt("ROW_ORDER".toLowerCase()));
					sixSupportTilesChild.accumulate(rowOrder, row.getString("COMPONENT_NAME".toLowerCase()));
				}
				else if(row.getString("PARENT_COMPONENT".toLowerCase()).contains("PostsWrapper")) {
					postWrapperChildString = postWrapperChildString + row.getString("COMPONENT_NAME".toLowerCase())+",";
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting Home Customization from support table {0}",e);
		}
		// Drops the trailing comma, so "A,B," becomes "A,B". An empty list stays "".
		if(parentString.endsWith(",")) {
			parentString = parentString.substring(0, parentString.length() - 1);
		}
		if(tileWrapperChildString.endsWith(",")) {
			tileWrapperChildString = tileWrapperChildString.substring(0, tileWrapperChildString.length() - 1);
		}
		if(postWrapperChildString.endsWith(",")) {
			postWrapperChildString = postWrapperChildString.substring(0, postWrapperChildString.length() - 1);
		}
		responseJson.put("parent", parentString);
		responseJson.put("tileWrapperChild", tileWrapperChildString);
		// Sent as a string, for example {"1":["X","Y"],"2":"Z"}.
		responseJson.put("sixSupportTilesChild", sixSupportTilesChild.toString());
		responseJson.put("postWrapperChild", postWrapperChildString);
		return responseJson;
	}
	
	public static JSONObject getComplianceCustomizationData() {
		JSONObject responseJson = new JSONObject();
		try {

			JSONArray component = CommunityHandler.getCustomizationData("Compliance");
			for(int index=0;index<component.length();index++) {
				JSONObject row = component.getJSONObject(index);
				String compName = row.getString("COMPONENT_NAME".toLowerCase());
				String parentCompName = row.getString("PARENT_COMPONENT".toLowerCase());
				// Only an exact "no" is renamed "parent". Unlike the home layout, no substring
				// matching is used here.
				parentCompName="no".equals(parentCompName)? "parent" : parentCompName;
				if(parentCompName.equals("parent") || parentCompName.equals("ActWrapper") || parentCompName.equals("PrivacyWrapper")) {
					// append always stores an array, so these keys hold ordered lists of component
					// names.
					responseJson.append(parentCompName,compName);
				}
				else {
					// Other parents get an object keyed by row order, each holding an array. For
					// example, rows "A" and "B" of parent "Grid" at row order 1 give
					// {"Grid":{"1":["A","B"]}}.
					if(!responseJson.has(parentCompName)) {
						responseJson.put(parentCompName, new JSONObject());
					}
					String rowOrder = String.valueOf(row.getInt("ROW_ORDER".toLowerCase()));
					responseJson.getJSONObject(parentCompName).append(rowOrder,compName);
				}
				
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting Compliance Customization from support table {0}",e);
		}
	
		return responseJson;
	}

	public static JSONObject getForumData(JSONObject params) {
		JSONObject responseJson = new JSONObject();
		try {
			String forumName = CommunityHandler.getCommunityPropertyByKey("forum_name");
			// Falls back to product_key. If both are missing, putting null removes "product", so
			// the request carries no product.
			forumName = StringUtil.isNullorEmpty(forumName) ? CommunityHandler.getCommunityPropertyByKey("product_key") : forumName;
			// params is changed in place and must not be null. A null params throws inside the try
			// and yields "error": 1.
			params.put("requestURL", CommunityUtil.getApiPath("server.forum_data"));
			params.put("product", forumName);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),params);
			// The server reply replaces the response. "error" is added only on failure.
			responseJson = new JSONObject(result);
		}
		catch(Exception e) {
			
			LOGGER.log(Level.WARNING,"Exception while getting forum data : "+e.toString());
			responseJson.put("error", 1);
		}
		return responseJson;
		
	}
	
	public static JSONObject getProductInfo() {
		JSONObject responseJson = new JSONObject();
		try {
			String productName = ProductClientUtil.getProductName();
			String currentBuild = CommonUtil.getBuildNumber();
			String productVersion = CommonUtil.getProductVerion();
			JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
			
			responseJson.put("name",productName);
			responseJson.put("build",currentBuild);
			responseJson.put("version",productVersion);
			// Every value is fetched before any put, so a failure leaves only "no": 1.
			responseJson.put("no",0);
			// True only when the scheduler settings exist and are not empty.
			responseJson.put("isRoboUpdateAvailable", (schedulerSettings != null && !schedulerSettings.isEmpty()));
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while fetching product info"+e.toString());			
			responseJson.put("no",1);
		}
		return responseJson;
	}
	
	/**
	 * Gets support contact details(Regional support num) like countryName, contactname, imageClass, imageChange
	 *
	 * @param communityResourceBundle
	 * @param supportType
	 * @return JSONObject
	 */
	public static JSONObject getSupportContactDetails(ResourceBundle communityResourceBundle,String supportType){
		
		JSONObject responseJson = new JSONObject();
		try{
			// supportType is one of "Enterprise", "Premium" or "Classic", as chosen in
			// getSupportLinks.
			Criteria criteria = new Criteria(new Column("MECSupportContacts","SUPPORT_TYPE"),supportType,0);
			DataObject dataObject = CommonUtil.getPersistence().get("MECSupportContacts", criteria);
			Iterator iterator	=	dataObject.getRows("MECSupportContacts");
			while(iterator.hasNext()){
				Row row				=	(Row)iterator.next();
				JSONObject curDetails	=	new JSONObject();
				String contactType	=	(String)row.get("CONTACT_TYPE");
				String contactNumber=	(String)row.get("CONTACT_NUMBER");
				String country		=	(String)row.get("COUNTRY_NAME");
				curDetails.put("countryName",country);
				curDetails.put("countryCode",row.get("COUNTRY_DISPLAY_CODE"));
				// CONTACT_NUMBER holds a bundle key, not the number itself. A missing key throws,
				// and the details built so far are returned.
				curDetails.put("contactNumber",communityResourceBundle.getString(contactNumber));
				curDetails.put("imageClass",row.get("IMAGE_CLASS"));
				curDetails.put("imageChange",row.get("IMAGE_CHANGE"));
				// Groups rows by CONTACT_TYPE. Two rows of type "X" give {"X":[{...},{...}]}.
				JSONArray contactDetailsArr = responseJson.has(contactType) ? responseJson.getJSONArray(contactType) : new JSONArray();
				contactDetailsArr.put(curDetails);
				responseJson.put(contactType,contactDetailsArr);
			}
			JSONArray defaultContactPreference = new JSONArray();

			// The license country, when set, comes first and "United States" always follows. A
			// license country of "United States" therefore appears twice.
			String licenseCountry = LicenseManager.getPropertyValue("LicenseDetails","country");
			if(!StringUtil.isNullorEmpty(licenseCountry)) {
				defaultContactPreference.put(licenseCountry);
			}
			defaultContactPreference.put("United States");
			responseJson.put("defaultContactPreference",defaultContactPreference);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting support contact details from DB : ",e);
		}
		return responseJson;
	}


}
