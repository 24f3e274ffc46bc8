/*
 * Fetches one modified file from the mod bucket, with its stored metadata such as the
 * Content-Encoding the uploader sets. The key is the configured mod-files path followed by
 * filePath, the same scheme ModFileUploader writes under.
 */
package com.zoho.log360.casb.crps.modifiers.utils;

import com.zoho.log360.casb.crps.stratus.StratusGetObjectBuilder;
import com.zoho.log360.casb.crps.stratus.StratusProps;
import com.zoho.stratus.sdk.rest.model.StratusObject;

public class ModFileDownloader {

  private static final String MOD_BUCKET_NAME = StratusProps.props().modBucket();
  private static final String MOD_FILES_PATH = StratusProps.props().modFilesPath();

  private final String filePath;

  public StratusObject download() {
    StratusGetObjectBuilder stratusBuilder = new StratusGetObjectBuilder();
    stratusBuilder.bucketName(MOD_BUCKET_NAME);
    stratusBuilder.key(MOD_FILES_PATH + filePath);
    stratusBuilder.includeMeta(true);
    return stratusBuilder.execute();
  }

  public ModFileDownloader(String filePath) {
    this.filePath = filePath;
  }

}
