/*
 * Turns JSON log entries into CSV bytes. Its columns follow a header list fixed at construction,
 * taken either from the configured header or from the log type's default list. Headers pass
 * through unchanged, and a formatting failure yields an empty array.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.format.TimeFormatManipulator;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>CSVLogDataFormatter</code> is used to format the log data into csv.
 * 
 * 
 */
public class CSVLogDataFormatter implements LogDataFormatter
{
    private static final Logger LOGGER = Logger.getLogger(CSVLogDataFormatter.class.getName());
    private String logTypeName;
    private FormatAPI.FORMAT format;
    private List<String> headerList;

    /**
     * One manipulator is shared by all instances and threads that format data.
     */
    private static final TimeFormatManipulator MANIPULATOR  = new TimeFormatManipulator();

    public CSVLogDataFormatter(LogWriter logWriter){
        LOGGER.log(Level.INFO,"CSVLogDataFormatter constructor called with LogWriter {0}",logWriter);
        final LogHeaderConf headerConf = logWriter.getLogManager().getLogHeaderConf();
        this.logTypeName = headerConf.getLogType();
        this.format = (headerConf.getLogFormat());
        // A configured header is used only outside multi-master mode; split(" ") turns "time level
        // msg" into three columns, while a double space adds an empty column name.
        if(!ServerIdentifier.isMultiMaster() && !StringUtil.isEmptyOrNull(headerConf.getHeader())) {
            this.headerList = Arrays.asList(headerConf.getHeader().split(" "));
        } else {
            this.headerList = LogTypes.getHeaderList(logTypeName);   
        }
    }

    @Override
    public byte[] formatHeader(byte[] logData)
    {
        return logData;
    }
    /**
     * <code>formatData</code> - Formats the data into CSV. 
     * @param  logData - JSON Data 
     * @return CSV from JSON Object. 
     */
    @Override
    public byte[] formatData(byte[] logData)
    {
        LOGGER.log(Level.FINER,"ProtoLogData (Object)to be converted into CSV is {0}", logData);
        try
        {

            // An empty entry comes back as the same array, without conversion.
            if(logData.length == 0) return logData;
            String formattedData = (String) FormatAPI.getDataFromJSON(logData,FormatAPI.FORMAT.CSV,this.headerList,MANIPULATOR,this.logTypeName);
            // getBytes() encodes with the platform default charset.
            return formattedData.getBytes();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Unable to format data from proto to csv." + new LoggerUtil.StringByteArrayWrapper(logData), e);
        }
        // On a formatting failure an empty array is returned, so no JSON is written into the CSV output.
        return new byte[0];
    }
}
