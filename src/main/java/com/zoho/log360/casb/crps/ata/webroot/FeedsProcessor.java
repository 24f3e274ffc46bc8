/*
 * Polls the DOMAIN and IP threat feeds and applies each available update in turn. doWork keeps the
 * feed details and the latest metadata in instance fields. downloadUpdate reads those fields to
 * fetch the update's parts, and joinParts concatenates the parts into one file. That file goes to
 * the feed type's FeedsProcessorImpl, which processes it, records the new version and, for a full
 * file, updates the map database.
 */
package com.zoho.log360.casb.crps.ata.webroot;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.ata.TAProcessor;
import com.zoho.log360.casb.crps.controller.ata.TAController;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsInfo;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsMeta;
import com.zoho.log360.casb.crps.entities.ThreatFeedType;
import com.zoho.log360.casb.crps.entities.ThreatFileType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedsProcessor implements TAProcessor {

	private static final Logger log = LoggerFactory.getLogger(FeedsProcessor.class);
	private final CasbController casbController;
	private final TAController taController;
	private TAFeedsInfo taFeedsInfo;
	private TAFeedsMeta taFeedsMeta;
	private static final String TEMP_DIR = TAConfigProps.props().tfTempDir();
	private static final List<ThreatFeedType> FEEDS_TO_POLL = Arrays.asList(ThreatFeedType.DOMAIN, ThreatFeedType.IP);
	private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

	static {
		// Runs once when the class loads, so part files and merged files have a directory to be
		// written into; mkdirs has no effect if the directory already exists.
		new File(TEMP_DIR).mkdirs();		
	}

	/**
	 * Fetch current feeds info, 
	 * check for updates and download updates if available
	 */
	@Override
	public void doWork() {
		taFeedsInfo = casbController.getThreatFeedDetails();

		FEEDS_TO_POLL.forEach(feedType -> {
			String feedTypeStr = feedType.name();
			FeedsProcessorImpl feedProcessor = feedType.getFeedProcessor();
			Long oldTFVersion = feedType.getVersion();
			SERVER.info("ThreatFeed polling task started for feedType: {} at: {}", feedTypeStr, LocalDateTime.now());

			// An exception at any step ends the loop for this feed type only, and the later feed
			// types in FEEDS_TO_POLL are still polled.
			try {
				taFeedsMeta = taController.getMeta(oldTFVersion, taFeedsInfo, feedTypeStr);
				do {
					// "TA103" means no newer data and "0" means an update is ready. Any other code
					// is only logged, and the do-while ends on every code except "0".
					switch (taFeedsMeta.statusCode()) {
					case "TA103":
						SERVER.info("ThreatFeeds are upto date.");
						break;
					case "0":
						File updateFile = downloadUpdate(feedTypeStr);
						SERVER.info("ThreatFeeds update downloaded successfully:{} ", taFeedsMeta.version());

						boolean isFullFile = ThreatFileType.FULL.name().equals(taFeedsMeta.fileType());
						// A delta file is processed against the stored version, re-read here after
						// the download, and a full file against its own new version. Example:
						// stored version 5 with delta 6 gives processFile(file, 5), while a full
						// file 6 gives processFile(file, 6).
						oldTFVersion = feedType.getVersion();
						feedProcessor.processFile(updateFile, isFullFile ? taFeedsMeta.version(): oldTFVersion);
						SERVER.info("ThreatFeeds update processed successfully:{} ", taFeedsMeta.version());

						// Read before updateProperties runs, so updateMapDB receives the full
						// version as it stood before this update was recorded.
						Long oldFullVersion = feedType.getFullVersion();
						feedProcessor.updateProperties(taFeedsMeta.version(), isFullFile);
						if (isFullFile) {
							feedProcessor.updateMapDB(oldFullVersion);
						}
						// Asking again with the version just applied lets several queued updates
						// be applied in one run, one per loop pass.
						taFeedsMeta = taController.getMeta(taFeedsMeta.version(), taFeedsInfo, feedTypeStr);
						break;
					default:
						SERVER.info("Unhandled status code for threatfeeds");
						break;
					}
				} while ("0".equals(taFeedsMeta.statusCode()));
			} catch (Exception e) {
				SERVER.error("Error occurred while running polling task for feedType: {}, ex: {}", feedType.name(), e.getMessage());
			}

			SERVER.info("ThreatFeed polling task completed for feedType: {} at: {}", feedTypeStr, LocalDateTime.now());
		});
	}

	private File downloadUpdate(String feedType) throws Exception {
		String fileName = taFeedsMeta.fileName();
		// Parts are numbered from 0 and saved as fileName_0, fileName_1 and so on, though the log
		// counts from 1. With a partsCount of 0 nothing is downloaded and joinParts writes an
		// empty file.
		int partsCount = taFeedsMeta.partsCount();
		for (int partNumber = 0; partNumber < partsCount; partNumber++) {
			SERVER.info("ThreatFeedPoll : Downloading Part Files - {}", partNumber+1);
			try (InputStream in = taController.downloadParts(taFeedsInfo, taFeedsMeta, feedType, partNumber)) {
				try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(TEMP_DIR, fileName + "_" + partNumber)))) {
					IOUtils.copy(in, bufferedOutputStream);
				}
			}
		}
		SERVER.info("ThreatFeedPoll : Merging Part Files");
		return joinParts(fileName, partsCount);
	}

	/**
	 * Combine downloaded feed files
	 */
	private File joinParts(String fileName, int partsCount) throws IOException {
		File updateFile = new File(TEMP_DIR, fileName);
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(updateFile))) {
			// Parts are appended in number order and each is deleted once copied; a missing part
			// throws, which ends polling for this feed type.
			for (int partNumber = 0; partNumber < partsCount; partNumber++) {
				File partFile = new File(TEMP_DIR, fileName + "_" + partNumber);
				try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(partFile))) {
					IOUtils.copy(bufferedInputStream, bufferedOutputStream);
				}
				Files.delete(partFile.toPath());
			}
		}
		return updateFile;
	}

	public FeedsProcessor(CasbController casbController, TAController taController) {
		this.casbController = casbController;
		this.taController = taController;
	}
}
