/*
 * Threat feed file metadata. @JsonAlias lets Jackson also accept the capitalised source names,
 * such as STATUS_CODE, FileNames or PartsCount.
 */
package com.zoho.log360.casb.crps.controller.responses;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.List;

public record TAFeedsMeta(@JsonAlias("STATUS_CODE") String statusCode,
                          @JsonAlias("FileType") String fileType,
                          @JsonAlias("Version") Long version,
                          @JsonAlias("FileName") String fileName,
                          @JsonAlias("FileNames") List<String> fileNames,
                          @JsonAlias("PartsCount") int partsCount) {

}
