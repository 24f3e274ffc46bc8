/*
 * Receives bytes from listener connections and routes them by the processor's data type: UDP
 * datagrams go into a thread-local queue, and TCP or syslog TCP streams are split into messages
 * and passed to a per-connection LogManager. State for each connection lives in a Map attached to
 * the ConnectionInfo when it connects. Later reads and close look up the LogManager,
 * BufferRegistry or multimaster processor in that map. On plain TCP the first framed message is a
 * header that configures the LogManager. Some LogException codes are answered with an ack on the
 * channel instead of being thrown.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogTypeException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.communication.buffer.registry.BufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.DelimiterFramedTCPLogProcessor;
import com.zoho.logs.manager.communication.buffer.registry.LengthFramedTCPLogProcessor;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MultimasterTCPLogProcessor;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.util.MMThreadlocal;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogConnectionHandler implements ConnectionHandler {
    private static final Logger LOGGER = Logger.getLogger(LogConnectionHandler.class.getName());

    /**
     * Data type codes compared with connectionProcessor.getDataType() in read and close; any value
     * other than UDP or TCP takes the syslog TCP path.
     */
    public static final int DATA_TYPE_TCP = 1;

    public static final int DATA_TYPE_UDP = 2;

    public static final int DATA_TYPE_SYSLOGTCP = 3;

    public static final int DATA_TYPE_WEBSOCKET = 4;

    /**
     * Source names are stored on the LogHeaderConf so the LogManager knows which listener kind
     * produced it; SOURCE_UDP also makes createLogManager skip attaching the channel.
     */
    public static final String SOURCE_TCP = "TCP";

    public static final String SOURCE_UDP = "UDP";

    public static final String SOURCE_SYSLOGTCP = "SYSLOGTCP";

    public static final String SOURCE_WEBSOCKET = "WEBSOCKET";

    private LogConnectionProcessor connectionProcessor;
    /**
     * Key of the multimaster message processor in the per-connection map.
     */
    public static final String LOG_PROCESSOR = "logProcessor";

    public static final String SYSLOG_UID_NEW = "1";

    public static final byte[] SYSLOG_UID_NEW_BYTES_WITH_LENGTH = ByteUtil.stringToBytesWithLength(SYSLOG_UID_NEW);

    public static final int SIZE_OF_PORT_INFO = 4;

    public static final int SIZE_OF_IPADDRESS = 4;

    public static final int SIZE_OF_MESSAGE_LENGTH = 4;

    /**
     * The length-prefixed bytes of SYSLOG_UID_NEW plus 4 + 4 + 4 = 12 bytes for port, IP address
     * and message length.
     */
    public static final int TCP_META_LENGTH = SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length + SIZE_OF_PORT_INFO + SIZE_OF_IPADDRESS + SIZE_OF_MESSAGE_LENGTH;

    /**
     * Handed to BufferRegistry.setMultiplexConfig as the split sizes for multiplexed streams; its
     * single entry of 1 is what lets processLogMessages read the key as element 0 of the first
     * split array.
     */
    private static final List SPLIT_BYTES_LEN = new ArrayList() {{
        add(1);
    }};

    public LogConnectionHandler(LogConnectionProcessor connectionProcessor) {
        this.connectionProcessor = connectionProcessor;
    }

    @Override
    public void newConnection(ConnectionInfo connectionInfo) throws Exception {
        LOGGER.log(Level.INFO, "New Connection Received {0}", connectionInfo.getDisplayStr());
        Map objMapForTheChannel = new HashMap();
        /*
         * If the ServerIdentifier is in MULTI_MASTER mode, then only LogProcessor is created for the particular Channel.
         * */
        if (ServerIdentifier.isMultiMaster()) {

            MultimasterTCPLogProcessor messageProcessor = null;

            /*Creating the MessageProcessor based on the used Message-Framing Scheme(Delimiter-based/Length based) in the ingestion-listeners*/
            int port = connectionInfo.getPortOperationObj().getPortOptions().getPort();
            // The framing scheme is set per port, so each connection on a port gets the matching
            // processor type.
            if (CommonMMOrServerConf.confObj.isDelimiterBasedFraming(port)) {
                messageProcessor = new DelimiterFramedTCPLogProcessor(connectionInfo);
            } else {
                messageProcessor = new LengthFramedTCPLogProcessor(connectionInfo);
            }

            /*Storing the MessageProcessor for the channel as an Attachment in the Channel's Extended Map*/
            objMapForTheChannel.put(LOG_PROCESSOR, messageProcessor);
            // A stats failure is only logged, so the connection is still accepted.
            try {
                MMThreadlocal.getTCPQueue().getStats().incrementNumberOfTCPConnections();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception when updating connection stats ", e);
            }
        }
        connectionInfo.setObj(objMapForTheChannel);
    }

    @Override
    public void read(ConnectionInfo currentConnection, ByteBuffer data) throws Exception {
        try {
            if (connectionProcessor.getDataType() == DATA_TYPE_UDP) {
                processUDPMessage(currentConnection, data);
            } else if (connectionProcessor.getDataType() == DATA_TYPE_TCP) {
                processTCPMessage(currentConnection, data);
            } else {
                processSyslogTCPMessage(currentConnection, data);
            }
        } catch (NegativeArraySizeException ex) {
            throw ex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in connection handler type is " + connectionProcessor.getDataType() + " due to ", e);
            throw e;
        }
    }

    private void processTCPMessage(ConnectionInfo currentConnection, ByteBuffer data) throws Exception {
        LOGGER.log(Level.FINE, "Processing TCP messages...");
        Map objMapFromChannel = (Map) currentConnection.getObj();
        // Multimaster connections hand every buffer to the processor stored at connect time; a
        // missing processor means the connection skipped newConnection's multimaster branch and is
        // reported as a configuration error.
        if (ServerIdentifier.isMultiMaster()) {
            MultimasterTCPLogProcessor messageProcessor = objMapFromChannel != null ? (MultimasterTCPLogProcessor) objMapFromChannel.get(LOG_PROCESSOR) : null;
            if (messageProcessor != null) {
                messageProcessor.setBufferData(data);
                messageProcessor.processMessages();
            } else {
                throw new LogException(LogException.LogErrorCodes.INVALID_CONFIGURATION, "Log processor not found, unable to process log messages.");
            }
        } else {
            LogManager logManager = (LogManager) objMapFromChannel.get("logmanager");
            BufferRegistry bufferRegistry = (BufferRegistry) objMapFromChannel.get("registry");
            // The registry is created lazily on the first read and kept in the map so later reads
            // continue from the bytes it has buffered.
            if (bufferRegistry == null) {
                bufferRegistry = new MessageLenBufferRegistry();
                objMapFromChannel.put("registry", bufferRegistry);
            }
            // With no LogManager yet, the first complete message must be the header; if
            // getFirstMessage returns null nothing is created and the next read tries again.
            if (logManager == null) {
                MessageBytesWrapper headerPacket = bufferRegistry.getFirstMessage(data);
                try {
                    if (headerPacket != null) {
                        logManager = createLogManager(currentConnection, headerPacket, connectionProcessor, SOURCE_TCP);
                        LOGGER.log(Level.INFO, " The LogManager inited is {0}, {1}, {2}.", new Object[]{logManager.getLogManagerProperties(), logManager.getLogManagerConf(), logManager.getLogHeaderConf()});
                        if (logManager.getLogHeaderConf().isMultiplexed()) {
                            LOGGER.log(Level.INFO, "LogManager {0} IsMultiplexed {1},So splitting bytes in BufferRegistry itself", new Object[]{logManager.getLogHeaderConf().getUniqueKey(), logManager.getLogHeaderConf().isMultiplexed()});
                            // Multiplex and compression settings come from the header, so they are
                            // applied to the registry before any payload message is split from
                            // this buffer.
                            bufferRegistry.setMultiplexConfig(SPLIT_BYTES_LEN, logManager.getLogHeaderConf().getMultiplexVersion());
                        }
                        bufferRegistry.setCompressedData(logManager.getLogHeaderConf().isCompressed());
                        // The post-creation hook runs before the manager is stored, so a failure
                        // in it leaves the map without a manager and the next read again treats
                        // incoming data as a header.
                        connectionProcessor.postLogManagerCreationOperation(logManager);
                        objMapFromChannel.put("logmanager", logManager);
                        // The same buffer goes on to processLogMessages within this read, after
                        // the header has been taken from it.
                        processLogMessages(currentConnection, bufferRegistry, data, logManager, false);
                    }
                } catch (LogException le) {
                    // A header that yields an invalid log type, header or auth token is answered
                    // with an ack carrying the header text; other codes propagate.
                    handleLogException(currentConnection, headerPacket.getMessage(), le);
                }
            } else {
                processLogMessages(currentConnection, bufferRegistry, data, logManager, false);
            }
        }
    }

    private void processUDPMessage(ConnectionInfo currentConnection, ByteBuffer data) throws Exception {
        int dataLength = data.remaining();
        // Payloads of 0 or 1 byte are dropped before queueing.
        if (dataLength <= 1) {
            return;
        }
        //Adding the incoming data to the UDP queue
        try {
            // A failed offer is logged at INFO and not rethrown, so the timer below is still
            // restarted.
            MMThreadlocal.getUDPQueue().offer(data);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while oferring to queue");
        }

        /*
        * Restarting the UDP process timer for every UDP-message
        * */
        MMThreadlocal.udpProcessTimerStop();
        // Stopping and then starting restarts the UDP processing timer after every datagram.
        MMThreadlocal.udpProcessTimerStart();
    }

    private void processSyslogTCPMessage(ConnectionInfo currentConnection, ByteBuffer data) throws Exception {
        LOGGER.log(Level.FINER, "Processing SysLogTCP messages...");
        Map objMapFromChannel = (Map) currentConnection.getObj();
        LogManager logManager = (LogManager) objMapFromChannel.get("logmanager");
        // Syslog streams carry no header, so the LogManager is built from a null header and the
        // registry type is chosen by inspecting the first buffer received.
        if (logManager == null) {
            logManager = createLogManager(currentConnection, null, connectionProcessor, SOURCE_SYSLOGTCP);
            objMapFromChannel.put("logmanager", logManager);
            objMapFromChannel.put("registry", CommunicationUtil.getBufferRegistry(data));
        }
        BufferRegistry bufferRegistry = (BufferRegistry) objMapFromChannel.get("registry");
        try {
            processLogMessages(currentConnection, bufferRegistry, data, logManager, true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in handler due to ", e);
            throw e;
        }
    }

    private void processLogMessages(ConnectionInfo connectionInfo, BufferRegistry bufferRegistry, ByteBuffer data, LogManager logManager, boolean isSyslog) throws Exception {
        // Checked before reading the buffer, so once the manager's connection is marked closed
        // every further read on this channel fails.
        if (logManager.isConnectionClosed()) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOGMANANGER_CONNECTIONCLOSED,
                    "Can't log as logmanager connection closed property set to true for " + logManager.getLogHeaderConf().getUniqueKey());
        }
        List<MessageBytesWrapper> messageList = bufferRegistry.getLogMessages(data);
        if (messageList.isEmpty()) {
            return;
        }
        for (MessageBytesWrapper messageBytes : messageList) {
            try {
                // Metrics are recorded per message length before logging, so failed messages are
                // counted too.
                connectionProcessor.markMessageMetrics(logManager.getLogHeaderConf(), messageBytes.getMessage().length);
                if (logManager.getLogHeaderConf().isMultiplexed()) {
                    // Version 1 passes the whole wrapper with a null key; other versions pass the
                    // first byte of the first split array as the key and no wrapper.
                    if (logManager.getLogHeaderConf().getMultiplexVersion() == 1) {
                        logManager.log(null, messageBytes.getMessage(), messageBytes);
                    } else {
                        logManager.log(((byte[]) messageBytes.getByteArrList().get(0))[0], messageBytes.getMessage(), null);
                    }
                } else {
                    logManager.log(messageBytes.getMessage());
                }
            } catch (LogException le) {
                // Handled per message, so a rejected message does not stop the remaining ones
                // unless handleLogException rethrows.
                handleLogException(connectionInfo, messageBytes.getMessage(), le);
            }
        }
    }

    /**
     * Three groups of error codes become acks on the channel with a response code, a short reason
     * and the message bytes decoded with the platform default charset; any other code is rethrown.
     */
    private static void handleLogException(ConnectionInfo connectionInfo, byte[] message, LogException le) throws Exception {
        LOGGER.log(Level.SEVERE, "LogException in connection handler ", le);
        if (le.getErrorCode().equals(LogTypeException.LogTypeErrorCodes.INVALID_LOG_TYPE) ||
                le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.LOGTYPE_NOT_CONFIGURED)) {
            CommunicationUtil.sendAck(connectionInfo.getLogChannel(), LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_LOGTYPE.getErrorCode(), "Invalid logType", new String(message), connectionInfo.getSSLEngine());
        } else if (le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED)) {
            CommunicationUtil.sendAck(connectionInfo.getLogChannel(), LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_HEADER.getErrorCode(), "Invalid header", new String(message), connectionInfo.getSSLEngine());
        } else if (le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_AUTHTOKEN_IN_HEADER)) {
            CommunicationUtil.sendAck(connectionInfo.getLogChannel(), LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_AUTHTOKEN.getErrorCode(), "Invalid Authtoken", new String(message), connectionInfo.getSSLEngine());
        } else {
            throw le;
        }
    }

    /**
     * With a header, the remote IP and the header bytes produce the LogHeaderConf and a
     * memory-mapped queue keyed by it; with a null header both stay unset and the processor
     * decides what manager to return.
     */
    private static LogManager createLogManager(ConnectionInfo connectionInfo, MessageBytesWrapper messageBytes, LogConnectionProcessor handler, String source) throws Exception {
        LogHeaderConf logHeaderConf = null;
		LogManagerProperties logManagerProperties = new LogManagerProperties();
        
		if(messageBytes != null) {
			InetSocketAddress remoteAddress = connectionInfo.getLogChannel().getRemoteAddress();
			String remoteIP = remoteAddress.getAddress().getHostAddress();
			logHeaderConf = LogManagerUtil.getLogHeaderConf(messageBytes.getMessage(), remoteIP);
			logHeaderConf.setSource(source);
			logManagerProperties.setQueue(QueueFactory.getMMapQueue(logHeaderConf));
		}

        // Every non-UDP source gets the channel and SSL engine so the manager can write acks back
        // on that connection.
        if (!(source.equals(SOURCE_UDP))) {
            logManagerProperties.setLogChannel(connectionInfo.getLogChannel());
            logManagerProperties.setSslEngine(connectionInfo.getSSLEngine());
        }
        LOGGER.log(Level.INFO, "The LogManagerProperties inited from channel is {0} LogHeaderConf {1}", new Object[]{logManagerProperties, logHeaderConf});
        LogManager logManager = handler.getLogManager(logHeaderConf, logManagerProperties);
        return logManager;
    }

    @Override
    public void close(ConnectionInfo connectionInfo) {
        LOGGER.log(Level.INFO, "Connection Closed {0}", connectionInfo.getDisplayStr());
        try {
            // Only TCP connections own per-connection resources here; UDP and syslog connections
            // only log the close.
            if (this.connectionProcessor.getDataType() == DATA_TYPE_TCP) {
            	Map objFromChannel = (Map) connectionInfo.getObj();
                LogManager logManager = objFromChannel != null? (LogManager) objFromChannel.get("logmanager"):null;
                MultimasterTCPLogProcessor messageProcessor = objFromChannel != null? (MultimasterTCPLogProcessor) objFromChannel.get(LOG_PROCESSOR):null;
                if (messageProcessor != null) {
                    LOGGER.log(Level.FINE, "Connection closed so dropping the split messages");
                    // Drops any partial message bytes held for this connection so they are not
                    // joined to data from another connection.
                    messageProcessor.resetSplitBytes();
                }
                if (logManager != null) {
                    LOGGER.log(Level.INFO, "stopLogManagerAsync() called from {0}", logManager.getLogHeaderConf().getUniqueKey());
                    logManager.stopLogManagerAsync();
                } else {
                    LOGGER.log(Level.INFO, "No Log Manager created but channel to LogServer is closed for {0}", connectionInfo.getDisplayStr());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while closing LogManager Resources", ex);
        }
    }

    @Override
    public void exceptionCaught(ConnectionInfo connectionInfo, Throwable cause) {
        Map objMapFromChannel = (Map) connectionInfo.getObj();
        LogManager logManager = (LogManager) objMapFromChannel.get("logmanager");
        if (logManager == null) {
            String errMsg = "No Log Manager created but exception received for " + connectionInfo.getDisplayStr();
            LOGGER.log(Level.SEVERE, errMsg, cause);
        } else {
            String errMsg = "Exception received for logmanager " + logManager.getLogHeaderConf().getUniqueKey();
            LOGGER.log(Level.SEVERE, errMsg, cause);
        }
    }

    @Override
    public LogConnectionProcessor getProcessor() {
        return connectionProcessor;
    }



}
