/*
 * Downloads the current TIP indicator files and then tells TIPAgent to reload them. doWork fetches
 * the feed details from CasbController and asks TAController for the TIP metadata. Each listed
 * .bin file is streamed into the agent's default directory through a temporary file, which is then
 * renamed over the old copy. Errors are handled per file, so the reload at the end runs however
 * many downloads succeeded, including none.
 */
package com.zoho.log360.casb.crps.ata.tip;

import com.zoho.log360.casb.crps.ata.TAProcessor;
import com.zoho.log360.casb.crps.controller.ata.TAController;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsInfo;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsMeta;
import com.zoho.log360.casb.crps.entities.ThreatFeedType;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.tip.TIPAgentConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class TIPProcessor implements TAProcessor {

	private final CasbController casbController;
	private final TAController taController;
	private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

	@Override
	public void doWork() {
		TAFeedsInfo taFeedsInfo = casbController.getThreatFeedDetails();
		// The TIP metadata is requested with version -1L, unlike the polled feeds, which pass
		// their stored version.
		TAFeedsMeta taFeedsMeta = taController.getMeta(-1L, taFeedsInfo, ThreatFeedType.TIP.name());
		// Only names ending in .bin are fetched; other names in the metadata are ignored.
		List<String> filesToDownload = taFeedsMeta.fileNames().stream().filter(fileName -> fileName.endsWith(".bin")).toList();
		filesToDownload.forEach(fileName -> {
			SERVER.info("TIP file download task started for fileName: {} at: {}", fileName, LocalDateTime.now());
			// A failure on one file is logged and the loop moves on to the next file; a partly
			// written temporary file is discarded and the previous file is kept.
			File tmpFile = new File(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH, fileName + ".tmp");
			try (InputStream in = taController.downloadTIPFile(taFeedsInfo, ThreatFeedType.TIP.name(), fileName)) {
				try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
					IOUtils.copy(in, bufferedOutputStream);
					SERVER.debug("TIP Agent Directory Path : "+TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH);
				}
				// The move runs only after the output stream has been closed, so the final name is
				// replaced only by a fully copied file; REPLACE_EXISTING overwrites the previous
				// download.
				Files.move(tmpFile.toPath(), new File(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
				File file = new File(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH +File.separator+fileName);
				if (file.exists()) {
					SERVER.debug("Successfully downloaded TIP file: {} at: {}", fileName, LocalDateTime.now());
				} else {
					SERVER.error("Failed to download TIP file: {} at: {}", fileName, LocalDateTime.now());
				}
			} catch (Exception e1) {
				tmpFile.delete();
				SERVER.error("Error occurred while downloading TIP file: {}, ex: {}", fileName, e1.getMessage());
			}
			SERVER.info("TIP file download task completed for fileName: {} at: {}", fileName, LocalDateTime.now());
		});
		try {
			// Runs after the loop even when every download failed; a reload error is logged and
			// not rethrown.
			TIPAgent.reloadIndicators();
		} catch (Exception e) {
			SERVER.error("Error occurred while reloading TIP Indicators, ex: {}", e.getMessage());
		}
	}
}
