/*
 * Collects build, OS, CPU, RAM and drive details into one JSON object, adding each value only when
 * it is present. An exception stops the collection, and the fields gathered so far are returned.
 */
package com.zoho.za.communityclient.util;

import com.manageengine.ads.fw.diskspace.DiskSpaceHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.startup.util.MemoryManagement;

import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SystemUtil {
	
	private static final Logger LOGGER = Logger.getLogger(SystemUtil.class.getName());

	public static JSONObject getSystemDetails(){
		
		JSONObject systemDetails = new JSONObject();
		try{
			String curBuildNo = CommonUtil.getBuildNumber();
			if(curBuildNo != null){
				systemDetails.put("CURRENT_BUILD_NUMBER", curBuildNo);
			}
			
			String productProcessorArch = CommonUtil.getBuildArchitecture();
			if(productProcessorArch != null){
				systemDetails.put("PRODUCT_PROCESSOR_ARCHITECTURE", productProcessorArch);
			}

			String osName = System.getProperty("os.name");
			if(osName != null){
				systemDetails.put("OS_NAME", osName);
			}
			
			String osversion = System.getProperty("os.version");
			if(osversion != null){
				systemDetails.put("OS_VERSION", osversion);
			}
			
			String processorArch = System.getProperty("os.arch");
			if(processorArch != null){
				systemDetails.put("PROCESS_ARCHITECTURE", processorArch);
			}
			
			String ramSize = getSystemRAMSizeinGB();
			if(ramSize != null){
				systemDetails.put("RAM_SIZE", ramSize);
			}
			
			String processorName = System.getenv("PROCESSOR_IDENTIFIER");
			if(processorName != null){
				systemDetails.put("PROCESSOR_NAME", processorName);
			}
			
			JSONObject driveDetails = DiskSpaceHandler.getDriveSpaceDetails();
			// Missing drive keys default to 0. convertBytestoGB turns 0 into null, and org.json's
			// put with null omits the key.
			long totalSpace = driveDetails.optLong("TOTAL_SPACE", 0l);
			systemDetails.put("DRIVE_TOTAL_SPACE", convertBytestoGB(totalSpace));
			
			long freeSpace = driveDetails.optLong("FREE_SPACE", 0l);
			systemDetails.put("DRIVE_FREE_SPACE", convertBytestoGB(freeSpace));
			
			long usedSpace = driveDetails.optLong("USED_SPACE", 0l);
			systemDetails.put("DRIVE_USED_SPACE", convertBytestoGB(usedSpace));
			
			// optString returns "" rather than null for a missing key, so DRIVE_NAME is always
			// added.
			String drive = driveDetails.optString("DRIVE");
			if(drive != null){
				systemDetails.put("DRIVE_NAME", drive);
			}	
			
		}catch(Exception e){
			LOGGER.log(Level.SEVERE," Exception while getting system details : "+e.toString());
		}
		return systemDetails;
	}
	
	/**
	 * Divides megabytes by 1024 and formats the result with pattern "0" and DecimalFormat's
	 * default HALF_EVEN rounding. For example, 16384 MB gives "16GB" and 3584 MB (3.5) gives
	 * "4GB". A size of 0 gives null.
	 */
	private static String getSystemRAMSizeinGB(){
		DecimalFormat dec = new DecimalFormat("0");
		String ramSize = null;
		long ramSizeinMB = MemoryManagement.getSystemRamSizeinMB();
		if( ramSizeinMB!= 0 ){
			ramSize = dec.format(ramSizeinMB/1024D).concat("GB");
		}
		return ramSize;
	}
	
	private static String getDriveSpaceDetails(String key){
		JSONObject driveDetails = DiskSpaceHandler.getDriveSpaceDetails();
		return driveDetails.optString(key);
	}
	
	/**
	 * Divides by 1073741824 (2^30) and rounds to a whole number; for example, 536870912000 bytes
	 * gives "500GB". Zero bytes gives null, so the caller leaves that key out.
	 */
	private static String convertBytestoGB(long bytes){

		DecimalFormat dec = new DecimalFormat("0");
		String sizeinGB = null;
		if(bytes != 0){
			sizeinGB = dec.format(bytes/1073741824D).concat("GB");
		}
		return sizeinGB;
	}
	
}
