/*
 * Appends each non-empty entry to the current file as an int length prefix followed by the entry
 * bytes, so entries can be split apart again; headers are not written. An entry is dropped with a
 * return of 1 when its file is meant for upload and the shared disk flag is set, or when it is
 * over the size limit. Failures surface as LogException or LogManagerException.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogManager;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>BinaryFileWriter</code> is a file writer that writes the binary log data,
 * each entry prefixed with its length.
 * 
 */
public class BinaryFileWriter extends FileWriter
{
	private static final Logger LOGGER = Logger.getLogger(BinaryFileWriter.class.getName());
    public BinaryFileWriter(LogManager logManager,WriterConf writerConf) throws Exception 
    {
        super(logManager,writerConf);
    }
    @Override
    public void writeHeader(byte[] entry) { }
	/**
	 * <code>write</code> - writes data to the current file.
	 * @param  data
	 * @return write status
	 */
    @Override
	public int write(byte[] data) throws Exception 
	{
		try
		{
			// isDiskThresholdReached is static, so one flag covers every FileWriter instance.
			if( this.getFileWriterConf().isFileToBeUploaded() && FileWriter.isDiskThresholdReached )
			{
				LoggerUtil.logPerMinute(LOGGER,Level.SEVERE,"Disk Usage Crossed 90%. Not Logging LM:"+logManager.getLogHeaderConf().getUniqueKey()+", LW:"+this.getName(),this.getUniqueKey());
				return 1;
			}
			// entries larger than 25 MB are skipped
			if(data.length > ByteUtil.TWENTY_FIVE_MB)
			{
			    return 1;
			}
			// An empty entry writes nothing but still returns the success status.
			if( data.length > 0 )
			{
				this.checkFileExists();
				// For a 10-byte entry the file gets the int 10 and then the 10 bytes.
				getWriter().writeInt(data.length);
				getWriter().write(data);
			}
		}
		catch(Exception e)
		{
    		// A missing file maps to FILE_NOT_FOUND, a LogException passes through unchanged, and
    		// anything else is wrapped as UNABLE_TO_WRITE_DATA.
    		if(e instanceof FileNotFoundException)
    		{
    		    LOGGER.log(Level.SEVERE,"Exception while writing data to file , File may be get deleted in runtime",e);
    			throw new LogException(LogException.LogErrorCodes.FILE_NOT_FOUND,e);
    		}		
			LOGGER.log(Level.SEVERE,"Exception while writing data to File",e);
			if(e instanceof LogException)
    		{
    			throw e;
    		}
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.UNABLE_TO_WRITE_DATA, e);
		}
		return this.getWriteSuccessStatus();
	}
}
