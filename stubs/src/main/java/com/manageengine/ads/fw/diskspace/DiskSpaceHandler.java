// Stand-in for the host product's disk-space check: the sizes of the disk that holds the working directory.
package com.manageengine.ads.fw.diskspace;

import java.io.File;

import org.json.JSONObject;

public class DiskSpaceHandler {

    public static JSONObject getDriveSpaceDetails() {
        File drive = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (drive.getParentFile() != null) {
            drive = drive.getParentFile();
        }
        JSONObject details = new JSONObject();
        details.put("DRIVE", drive.getPath());
        details.put("TOTAL_SPACE", drive.getTotalSpace());
        details.put("FREE_SPACE", drive.getUsableSpace());
        details.put("USED_SPACE", drive.getTotalSpace() - drive.getFreeSpace());
        return details;
    }
}
