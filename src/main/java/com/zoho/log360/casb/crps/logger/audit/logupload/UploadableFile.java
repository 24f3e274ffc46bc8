/*
 * A compressed log batch that can live in memory or on local disk until it is uploaded. The first
 * constructor zips a batch into a single-entry archive held as a byte array, recording the log
 * count as a JSON comment on the entry. flush writes those bytes to this File's local path and
 * frees the array. The second constructor wraps a zip already on disk, so its count is read back
 * from the entry comment. getUploadFilePath builds the remote location from logsPath and the uid,
 * independent of the local path.
 */
package com.zoho.log360.casb.crps.logger.audit.logupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UploadableFile extends File
{
    private static final Logger log = LoggerFactory.getLogger(UploadableFile.class);

    /**
     * Zip archive bytes while the file is in memory; null after flush or delete, or when the
     * object wraps an existing file.
     */
    private byte[] zipStream;

    private boolean isInMemory;

    private long noOfLogs;

    private final Long uid;

    private final String logsPath;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    public UploadableFile(ByteArrayOutputStream logStream, Long uid,
                           String logsPath, String localLogsPath, long noOfLogs)
            throws IOException
    {
        // This path is where flush writes; construction creates nothing on disk.
        super(localLogsPath + "/" + uid + ".zip");
        
        ByteArrayOutputStream tempBos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(tempBos);

        // The entry is named after the uid, for example 42.json inside 42.zip, and getNoOfLogs
        // relies on that to find it again.
        ZipEntry zipEntry = new ZipEntry(uid.toString()+".json");
        JSONObject zipComment = new JSONObject();
        zipComment.put("noOfLogs", noOfLogs);
        zipEntry.setComment(zipComment.toString());
        zos.putNextEntry(zipEntry);

        zos.write(logStream.toByteArray());
        // Closing the zip stream writes the central directory, where the entry comment is stored,
        // so the bytes are taken only after this.
        zos.close();

        this.zipStream = tempBos.toByteArray();
        this.noOfLogs = noOfLogs;
        this.uid = uid;
        this.logsPath = logsPath;
        this.isInMemory = true;

        SERVER.info("Compressed log source from {} to {}", bytesToString(logStream.size()), bytesToString(zipStream.length));
    }

    // This constructor is used to create instance for existing file
    public UploadableFile(Long uid, String logsPath,
                           String localFilePath)
    {
        // isInMemory stays false and zipStream null, so getNoOfLogs reads from disk and flush does
        // nothing.
        super(localFilePath);
        this.uid = uid;
        this.logsPath = logsPath;
    }

    public byte[] getZipStreamBytes()
    {
        return zipStream;
    }

    /**
     * Returns the path of the file in stratus.
     * @return logsPath from stratus + uid of the file
     */
    public String getUploadFilePath()
    {
        return logsPath + "/" + uid + ".zip";
    }

    public boolean isInMemory()
    {
        return isInMemory;
    }

    public long getNoOfLogs()
    {
        if (isInMemory) {
            return noOfLogs;
        }

        try ( ZipFile zipFile = new ZipFile(this) )
        {     
            // For a file named 42.zip, the text before the first dot is 42, giving the entry name
            // 42.json.
            ZipEntry zipEntry = zipFile.getEntry(getName().split("[.]")[0] + ".json");
            String comment = zipEntry.getComment();
            if (comment != null) 
            {
                JSONObject zipComment = new JSONObject(comment);
                return zipComment.getLong("noOfLogs");
            }
        } 
        catch (Exception e) 
        {
            SERVER.error("Exception while getting log comment from zip file ", e);
        }

        // Reached when the entry has no comment or reading the archive fails.
        return 0;
    }

    public void flush() throws IOException
    {
        if (isInMemory) 
        {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(this);
                fos.write(zipStream);
                fos.flush();
                // The in-memory copy is dropped only after the write succeeds; if writing throws,
                // the file stays in memory.
                isInMemory = false;
                zipStream = null;
            } finally {
                if (fos != null)
                {
                    fos.close();
                }
            }
        }
    }

    /**
     * <p>Deletes the current file. If the file is held in memory, its bytes are released as well.</p>
     */
    @Override
    public boolean delete()
    {
        if (isInMemory) 
        {
            zipStream = null;
        }

        return super.delete();
    }

    /**
     * Converts bytes into human readable size
     * @param bytes size in byte
     * @return human readable bytes. ex: 24.00 kB
     */
    private static String bytesToString(long bytes)
    {
        final int unit = 1024;
        if (bytes < unit) return bytes + " B";

        // For 1536 bytes, log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is k, and the
        // result is 1.50 kB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = ("kMGTPE").charAt(exp-1);

        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
