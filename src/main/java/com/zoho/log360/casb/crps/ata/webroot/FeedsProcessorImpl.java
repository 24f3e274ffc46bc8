/*
 * The contract each feed type's processor fulfils for FeedsProcessor: process a downloaded file,
 * record the new version and, after a full file, update MapDB.
 */
package com.zoho.log360.casb.crps.ata.webroot;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.mapdb.DBException;

public interface FeedsProcessorImpl {
	public void updateProperties(Long tfVersion, boolean isFullFile)
			throws ConfigurationException, IOException;
	
	public void processFile(File inputFile, Long oldVersion) throws Exception;
	
	public void updateMapDB(Long fullVersion) throws DBException;
}
