/*
 * Static helpers for the community client. They store the resource bundle and parameters in the
 * HTTP session, check license and edition state, and read and write the two community cookies.
 * They also lazily load two properties files from the community folder under the server's webapps
 * directory. getCommunityLinksProperties fills both baseUrl and propertiesFile, so it must run
 * before getBaseUrl, getApiPath or getCommunityAPIUrl is used. Both cookie names are built once
 * from the product tag name and then reused.
 */
package com.zoho.za.communityclient.util;

import com.adventnet.tools.prevalent.Wield;
import com.manageengine.ads.fw.common.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.CommunityHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityUtil {
	private static Properties propertiesFile = null;
	/**
	 * Cached contents of community-action-mappings.properties, or null until the first load.
	 */
	private static Properties formUrlProperties = null;
	
	private static final Logger LOGGER = Logger.getLogger(CommunityUtil.class.getName()); 
	public static final String VERSION_NUMBER ="4.1.32";
	public static final String BUILD_NUMBER = "4132";
	
	/**
	 * The country-specific base URL, set as a side effect of loading the links file.
	 */
	private static String baseUrl = null;
	
	/**
	 * Both names are computed lazily by their getters and cached for the life of the class.
	 */
	private static String mecClientCookieName = null;
	private static String mecCookieName = null;
	
	public static void initCommunityResourceBundle(ResourceBundle rb,HttpSession session ) {
		LOGGER.log(Level.FINE,"initCommunityResourceBundle Inside setting commnuityResourceBundle in session: "+rb);
		session.setAttribute("communityResourceBundle", rb);
		LOGGER.log(Level.INFO,"initCommunityResourceBundle After setting commnuityResourceBundle in session: "+rb);
	}
	
	public static void initCommunityParams(JSONObject params,HttpSession session) {
		LOGGER.log(Level.FINE,"initCommunityParams Inside setting commnunityParams in session: "+params);
		session.setAttribute("communityParams", params);
		LOGGER.log(Level.INFO,"initCommunityParams After setting commnunityParams in session: "+params);
	}
	
	/**
	 * Returns false only when STATUS is "error" and STATUS_MESSAGE is "Invalid Session" or
	 * "Connection refused". For example, {"STATUS":"error","STATUS_MESSAGE":"Invalid Session"}
	 * gives false, while {"STATUS":"success"} or a missing STATUS gives true, because optString
	 * yields "", which is not "error".
	 */
	public static boolean checkSession(JSONObject respJson,HttpServletResponse response) {
        String status = respJson.optString("STATUS");
        String statusMessage = respJson.optString("STATUS_MESSAGE");
        if ( StringUtil.isAnyNullOrEmpty(status,statusMessage) || !status.equals("error")
                        || (!statusMessage.equals("Invalid Session")	&& !statusMessage.equals("Connection refused")) ) {
                return true;
        }
        // The response body is a bare form aimed at the servlet form-login action
        // j_security_check, which tells the caller to log in again.
        String html = "<form action=\"j_security_check\" method=\"POST\"><input type=\"text\" name=\"j_username\" /><input type=\"password\" name=\"j_password\" /></form>";
        CommonUtil.setResponseText(response, html);
        return false;
	}
	
	/**
	 * Adds one key per requested name. A parameter absent from the request yields null, and
	 * org.json's put with a null value leaves that key out.
	 */
	public static JSONObject getAsJSONParams(HttpServletRequest request, String... paramNames){
		JSONObject jsonParams = new JSONObject();
		for(String paramName:paramNames){
			jsonParams.put(paramName, request.getParameter(paramName));
		}
		return jsonParams;
	}
	
	public static JSONObject getI18nContent(ResourceBundle rb) {
        JSONObject i18nContent =  new JSONObject();
        // Copies every key of the bundle, including keys the bundle inherits from its parents.
        rb.keySet().forEach( key -> i18nContent.put(key, rb.getString(key)));
        return i18nContent ;
    }
	
	public static String getCountry() {
        // Returns "jp" when the locale's country is JP, compared case-insensitively; every other
        // country, including an empty one, maps to "in".
        return (I18NUtil.getLocale((Long) null).getCountry().equalsIgnoreCase("jp") ? "jp" : "in");
    }

	public static String getLicenseID() {
		return getLicenseID(getCountry());
	}

	/**
	 * Returns null for a null license code or for codes "F" and "T". Otherwise, Japan takes the
	 * Wield user name and other countries take the LicenseID property of the LicenseDetails
	 * module.
	 */
	public static String getLicenseID(String country) {
		String licenseID = null;
		String licenseCode = LicenseManager.getLicenseCode();
        if ( licenseCode != null && !licenseCode.equalsIgnoreCase("F") && !licenseCode.equalsIgnoreCase("T") ) {
            if ("jp".equalsIgnoreCase(country)) {
                licenseID = Wield.getInstance().getUserName();
            }else {
                licenseID = Wield.getInstance().getModuleProperties("LicenseDetails").getProperty("LicenseID");
            }
        }
        return licenseID;
	}

	public static String getLicenseType(){
		return Wield.getInstance().getLicenseTypeString();
	}

	/**
	 * Only the exact code "R" counts as registered.
	 */
	public static boolean isRegisteredEdition(){
		String licenseCode = LicenseManager.getLicenseCode();
		if(licenseCode != null && licenseCode.equals("R")){
			return true;
		}
		return false;
	}
	
	/**
	 * Requires licenseType to be exactly "Enterprise" and the license code to be "R".
	 */
	public static boolean isEnterpriseEdition(String licenseType) {
		return !StringUtil.isNullorEmpty(licenseType) && licenseType.equals("Enterprise") && isRegisteredEdition();
	}
	
	/**
	 * If no cookie matches, getCookie returns null and getValue throws; that exception is logged
	 * here and null is returned.
	 */
	public static String getCommunityID(Cookie[] cookies) {
		try {
        	return getCookie(cookies,getCommunityCookieName()).getValue();
        }catch(Exception e) {
        	LOGGER.log(Level.INFO, "Exception while getting communityID from cookie", e);
        }
		return null;
	}
	
	/**
	 * Returns the first cookie whose name matches exactly. It returns null when the array is null
	 * or nothing matches.
	 */
	public static Cookie getCookie(Cookie[] cookies,String cookieName) {
		Cookie respCookie = null;
		try {
			if(cookies != null) {
				respCookie = Arrays.stream(cookies).filter(cookie -> cookie.getName().equals(cookieName) 
										).findFirst().orElse(null);
			}
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting cookie", e);
		}
		return respCookie;
	}
	
	/**
	 * Compares only the first word of the lowercased display name with the key; its result is only
	 * logged.
	 */
	private static boolean isSameProduct(String key) {
		return CommonUtil.getProductDisplayName().toLowerCase().split(" ")[0].equals(key);
	}
	
	/**
	 * Takes the first lowercased word of each integrated product's display name, appends key if it
	 * is not already listed, and joins the list with commas. With products "ADManager Plus" and
	 * "ADAudit Plus", key "adselfservice" gives "admanager,adaudit,adselfservice", and key
	 * "adaudit" gives "admanager,adaudit". Because the list is lowercased, key must be lowercase
	 * to match. The method returns "" on any exception.
	 */
	public static String getIntegratedProductsKey(String key) {
		String integratedProductsKey = "";
		try {
			LOGGER.log(Level.FINE, "Getting integrated products");
			JSONArray productList = JumpToHandler.getProductAttribute(true, false, "DISPLAY_NAME");
			List<String> productKeys = new ArrayList<String>();
			for(int i=0;i<productList.length();i++) {
				productKeys.add(productList.getString(i).toLowerCase().trim().split(" ")[0]);
			}
			LOGGER.log(Level.INFO, "Is Same Product : " + isSameProduct(key));
			boolean isKeyExist = productKeys.contains(key);
			if(!isKeyExist) {
				productKeys.add(key);
			}
			integratedProductsKey = String.join(",", productKeys);
			LOGGER.log(Level.INFO, "Is Integrated Product : " + isKeyExist);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching integrated products key.", e);
		}
		return integratedProductsKey;
	}
	
	/**
	 * Uses the community_location property when it is non-empty. Otherwise it falls back to
	 * separator + "community" + separator, such as "/community/" on Unix.
	 */
	public static String getCommunityPath() {
		 String defaultPath = File.separator+"community"+File.separator;
		 String communityPath = CommunityHandler.getCommunityPropertyByKey("community_location");
		 return (!StringUtil.isNullorEmpty(communityPath)) ? communityPath : defaultPath;
	}
	
	public static String getRootPath() {
		return System.getProperty("server.home")+File.separator+"webapps";
	}
	
	/**
	 * The cache is assigned before loading, so a failed load leaves an empty Properties cached and
	 * later calls do not retry. synchronized keeps two first callers from loading the file twice.
	 */
	public static synchronized Properties getFormSubmitUrlProperties() {
		if(formUrlProperties == null){
			formUrlProperties = new Properties();
			// Every backslash in the root and community path is doubled before the file name is
			// appended.
			String  propertiesFileLocation = (getRootPath()+ getCommunityPath()).replace("\\", "\\\\")
												+ "community-action-mappings.properties";
		
			try{
				loadPropertiesFile(propertiesFileLocation, formUrlProperties);
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,"  Exception while getting form submit urls PropsFile : "+e.toString());
			}
		}
		return formUrlProperties;
	}
	
	/**
	 * Loads with the same lazy, one-attempt rule as the form URL file. It keeps only keys that
	 * start with "client" or "server" and picks the base URL by country suffix, such as
	 * "base.url.jp" or "base.url.in".
	 */
	public static synchronized Properties getCommunityLinksProperties() {
		if(propertiesFile == null){
			propertiesFile = new Properties();
			String  propertiesFileLocation = (getRootPath()+ getCommunityPath()).replace("\\", "\\\\")
												+ "CommunityLinks.properties";
		
			try{
				Properties allCommunityLinks = new Properties();
				loadPropertiesFile(propertiesFileLocation, allCommunityLinks);
				String countryKey = "."+getCountry().toLowerCase();
				baseUrl =  allCommunityLinks.getProperty("base.url"+countryKey);
				
				allCommunityLinks.forEach((key,value) -> {
					String linkKey = key.toString();
					if(linkKey.startsWith("client") || linkKey.startsWith("server")) {
						propertiesFile.put(linkKey, value);
					}
				});
				
				// If the country's base.url entry is missing, baseUrl is null and Hashtable.put
				// throws NullPointerException. The catch below logs it, and the client/server
				// entries already copied stay in place.
				propertiesFile.put("base.url", baseUrl);
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,"  Exception while getting community PropsFile : "+e.toString());
			}
		}
		return propertiesFile;
	}
	
	/**
	 * Loads the file into the given Properties, logs and rethrows any failure, and closes the
	 * stream on every path.
	 */
	private static void loadPropertiesFile(String propertiesFileLocation,Properties propertiesFile) throws Exception {
		InputStream propertiesFileInput = null;
		try{
			propertiesFileInput = new FileInputStream(propertiesFileLocation);
			propertiesFile.load(propertiesFileInput);
			LOGGER.log(Level.FINE,"***************** getCommunityLinksProperties ************* propertiesFile : "+propertiesFile);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"  Exception while loading PropsFile : "+e.toString());
			throw e;
		}finally{
			if(propertiesFileInput!=null){
				try{
					propertiesFileInput.close(); 
				}catch(Exception e){
					LOGGER.log(Level.SEVERE," Exception while closing inputStream used for link propFile : "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Turns three HTML entities back into characters. "&amp;" is left unchanged. None of the
	 * patterns contain regex metacharacters.
	 */
	public static String escapeStr(String str) {
		if(str != null){
			String[] keys = {"&gt;","&lt;","&quot;"};
			String[] vals = {">","<","\""};
			for(int i=0;i<keys.length;i++) {
        		str = str.replaceAll(keys[i], vals[i]);
        	}
		}
		return str;
	}
	
	/**
	 * Returns true only when SupportType/Type is "Premium" and, if an Expiry value exists, the
	 * date parsed as yyyy-MM-dd is not before now. With no Expiry value, Premium alone is enough.
	 */
	public static boolean hasPremiumSupport() {
		boolean hasPremiumSupport = false;
		try {
			String supportType = LicenseManager.getPropertyValue("SupportType","Type");
			hasPremiumSupport = (supportType!=null && supportType.equals("Premium")) ? true : false;
			String expiryDateStr = LicenseManager.getPropertyValue("SupportType","Expiry");
			if( hasPremiumSupport && expiryDateStr!=null ) {
				Date expiryDate = StringUtil.stringToDate(expiryDateStr,"yyyy-MM-dd");
				hasPremiumSupport = (expiryDate.compareTo(new Date()) >= 0) ? true : false;
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE," Exception while checking license contains premium support or not : "+e.toString());
		}
		return hasPremiumSupport;
	}
	
	/**
	 * Calendar.add with 60 minutes always moves the time by exactly 3600000 ms, so the result is
	 * always 3600 seconds.
	 */
	public static int getCookieExpTime() {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date); 
		calendar.add(Calendar.MINUTE, 60); // Session end time is 60mins.
		Date expirationDate = calendar.getTime();
		return (int)((expirationDate.getTime() - date.getTime()) / 1000);
	}
	
	/**
	 * Every cookie gets the given path, HttpOnly flag and max age, with no domain or Secure flag
	 * set.
	 */
	public static void addCookie(HttpServletResponse response, String name, String value,String path, boolean httpOnly, int maxAge) { 
	Cookie cookie = new Cookie(name, value);
	cookie.setPath(path);
	cookie.setHttpOnly(httpOnly);
	cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
}

	/**
	 * Uses the fixed 3600-second lifetime from getCookieExpTime.
	 */
	public static void setCommunityCookies(HttpServletResponse response, String adcommunityID, String communityID) {
		setCommunityCookies(response, adcommunityID, communityID,getCookieExpTime());
	}
	
	/**
	 * Writes the client cookie carrying adcommunityID and the community cookie carrying
	 * communityID, both with path "/" and HttpOnly.
	 */
	public static void setCommunityCookies(HttpServletResponse response, String adcommunityID, String communityID,int maxAge) {
		String path = "/";
		addCookie(response,getCommunityClientCookieName(), adcommunityID, path,true, maxAge);
		addCookie(response,getCommunityCookieName(), communityID, path,true, maxAge);
	}
	
	/**
	 * Overwrites both cookies with empty values and maxAge -1, which per the servlet API makes
	 * them non-persistent browser-session cookies.
	 */
	public static void removeCookies(HttpServletResponse response) {
		setCommunityCookies(response, "", "", -1);
	}

	/**
	 * When use_merged_i18n_props is "true", the keys come from the bundle stored in the session by
	 * initCommunityResourceBundle; otherwise they come from the I18N JS bundle. Any failure leaves
	 * an empty object.
	 */
	public static JSONObject getI18NProps(HttpServletRequest request) {
		JSONObject i18nProps = new JSONObject();
		try{
			ResourceBundle rb = (ResourceBundle)request.getSession().getAttribute("communityResourceBundle");
			String isMergedI18nPropsUsed = CommunityHandler.getCommunityPropertyByKey("use_merged_i18n_props");
			i18nProps = (isMergedI18nPropsUsed!=null && isMergedI18nPropsUsed.equalsIgnoreCase("true")) 
						? getI18nContent(rb) : new JSONObject(I18N.getInstance().getJSBundle(request));
			
		}catch(Exception e){
			LOGGER.log(Level.SEVERE," Exception while fetching client I18N keys : ",e);
		}
		return i18nProps;
	}

	/**
	 * Line breaks are dropped while the lines are joined. A body that is not a JSON object makes
	 * the constructor throw to the caller.
	 */
	public static JSONObject getRequestBodyAsJson(HttpServletRequest request) throws Exception {
        StringBuilder jsonBuffer = new StringBuilder();
        BufferedReader reader = request.getReader();
        String line;
        while ((line = reader.readLine()) != null) {
            jsonBuffer.append(line);
        }
        return new JSONObject(jsonBuffer.toString());
	}
	
	/**
	 * request.getSession() creates a session when none exists. A new session's id will not equal
	 * any earlier cookie value, so this returns false in that case.
	 */
	public static boolean isUserSessionExist(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		String currentSessionID = request.getSession().getId();
		Cookie adCommunityIDCookie = getCookie(cookies,getCommunityClientCookieName());
		return (adCommunityIDCookie != null && adCommunityIDCookie.getValue().equals(currentSessionID));
	}

	public static String getBaseUrl(){
		return baseUrl;
	}
	
	/**
	 * Reads from the filtered link properties, so getCommunityLinksProperties must have been
	 * called first.
	 */
	public static String getApiPath(String key){
		return propertiesFile.getProperty(key);
	}

	public static String getCommunityAPIUrl(){
		return getCommunityAPIUrl("server.invoke");
	}
	
	/**
	 * Joins the base URL and the path stored under key; the no-argument form uses "server.invoke".
	 */
	public static String getCommunityAPIUrl(String key){
		return getBaseUrl()+getApiPath(key);
	}
	
	/**
	 * The name becomes "mecommunity_client_" plus the product tag name and is computed only once.
	 */
	public static String getCommunityClientCookieName() {
		 if(mecClientCookieName == null) {
			 String cookieSuffix = CommonUtil.getProductTagName();
			 mecClientCookieName = "mecommunity_client_"+ cookieSuffix;
		 }
		 return mecClientCookieName;
	}
	
	public static String getCommunityCookieName() {
		 if(mecCookieName == null) {
			 String cookieSuffix = CommonUtil.getProductTagName();
			 mecCookieName = "mecommunity_"+ cookieSuffix;
		 }
		 return mecCookieName;
	}
	
}
