/*
 * Records one distributed-file-system operation as a Call. It holds the path, the operation code,
 * byte counts, cluster and data-node addresses, and name-node and data-node times. The factories
 * set the call type from the class code, or from a display-name code when one is mapped. The
 * setters feed the inherited call state and charge the path length against the current request's
 * data budget. asMap and loadValues mirror each other over the DFSMarshallerUtil keys, while
 * payLoadAsMap adds only the operation and the cluster address to the base payload.
 */
package com.zoho.instrument.dfs;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class DFSCall extends Call {

    private long readBytes;
    private long writeBytes;
    private String path;
    private int operation;
    private String clusterIp;
    private String dnips;
    private long nnTime;
    private long dnTime;

    /**
     * asMap writes these keys and loadValues reads them back, so a key changed here changes on
     * both sides at once.
     */
    static class DFSMarshallerUtil {
        static final Integer READBYTES = 1;
        static final Integer WRITEBYTES = 2;
        static final Integer PATH = 3;
        static final Integer OPERATION = 4;
        static final Integer CLUSTERIP = 5;
        static final Integer DNIPS = 6;
        static final Integer NNTIME = 7;
        static final Integer DNTIME = 8;
    }

    public static final Integer READ = 1;
    public static final Integer WRITE = 2;
    public static final Integer UPDATE = 3;
    public static final Integer DELETE = 4;
    public static final Integer APPEND = 5;
    public static final Integer LIST = 6;

    public static DFSCall newInstance(String path, Integer operation) {
        DFSCall call = new DFSCall();
        call.setPath(path);
        call.setOperation(operation);
        call.setCallType(ObjectMapper.getCodeForClass(DFSCall.class));
        return call;
    }

    /**
     * Starts from the class-based call type and replaces it only when the name is non-null and
     * ObjectMapper has a code for it; an unmapped name keeps the class code.
     */
    public static DFSCall newInstance(String path, Integer operation, String callDisplayName) {
        DFSCall call = newInstance(path, operation);
        if (callDisplayName != null) {
            String callCode = ObjectMapper.getCodeForName(callDisplayName);
            if (callCode != null) {
                call.setCallType(callCode);
            }
        }
        return call;
    }

    public void start() {
        super.start();
    }

    public long getReadBytes() {
        return this.readBytes;
    }

    /**
     * Also sets the inherited received-bytes value, and setWriteBytes does the same for
     * transmitted bytes, so both stay in step when set through these setters.
     */
    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
        this.setRx(readBytes);
    }

    public long getWriteBytes() {
        return this.writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
        this.setTx(writeBytes);
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Charges the path length to the current request's running data size, capped by
     * METRIC_DATA_SIZE. Example: size 900, limit 1000 and a 150-char path give 1050, over the
     * limit, so the path becomes "-" and the size grows by one for that character. A 50-char path
     * would raise the size to 950 instead. Without a current request the path is stored as given
     * and nothing is counted.
     */
    public void setPath(String path) {
        this.path = path;
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null) {
            return;
        }
        int totalDataSize = req.currentDataSize + path.length();
        if(totalDataSize > Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue())
        {
            this.path = "-";
            req.currentDataSize++;
        }
        else{
        req.currentDataSize = totalDataSize;
        }
    }

    public String getClusterIP() {
        return this.clusterIp;
    }

    public void setClusterIP(String clusterIP) {
        this.clusterIp = clusterIP;
    }

    public String getDataNodeIPs() {
        return this.dnips;
    }

    public void setDataNodeIPs(String datanodeIPs) {
        this.dnips = datanodeIPs;
    }

    public Integer getOperation() {
        return this.operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public long getNNTime() {
        return this.nnTime;
    }

    public void setNNTime(long nnTime) {
        this.nnTime = nnTime;
    }

    public long getDNTime() {
        return this.dnTime;
    }

    protected String getDestination() {
        String param = getClusterIP();
        if (param == null) {
            return null;
        }
        String dataNode = getDataNodeIPs();
        if (dataNode != null) {
            param += '$' + dataNode;
        }
        return param;
    }

    public void setDNTime(long dnTime) {
        this.dnTime = dnTime;
    }

    public String toString() {
        return "Path : " + this.getPath() + " Operation : " + this.getOperation() + " Read Bytes : " + this.getReadBytes() + " Write Bytes : " + this.getWriteBytes() + " Cluster IP : " + this.getClusterIP() + " NN Time : " + this.getNNTime() + " DN Time : " + this.getDNTime();
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(DFSMarshallerUtil.READBYTES, getReadBytes());
        map.put(DFSMarshallerUtil.WRITEBYTES, getWriteBytes());
        map.put(DFSMarshallerUtil.PATH, getPath());
        map.put(DFSMarshallerUtil.OPERATION, getOperation());
        map.put(DFSMarshallerUtil.CLUSTERIP, getClusterIP());
        map.put(DFSMarshallerUtil.DNIPS, getDataNodeIPs());
        map.put(DFSMarshallerUtil.NNTIME, getNNTime());
        map.put(DFSMarshallerUtil.DNTIME, getDNTime());
        return map;
    }

    @Override
    public Map<Object, Object> payLoadAsMap() {
        // Path, byte counts and times stay out of the payload; only these two fields join it.
        Map<Object, Object> map = super.payLoadAsMap();
        map.put(DFSMarshallerUtil.OPERATION, getOperation());
        map.put(DFSMarshallerUtil.CLUSTERIP, getClusterIP());
        return map;
    }

    /**
     * Missing numeric keys default to zero. The values pass through the setters, so Rx and Tx are
     * refreshed, and the path length is charged again when a request is current.
     */
    public void loadValues(Map map) {
        super.loadValues(map);
        setReadBytes(getAsLong(map, DFSMarshallerUtil.READBYTES, 0L));
        setWriteBytes(getAsLong(map, DFSMarshallerUtil.WRITEBYTES, 0L));
        setPath((String) map.get(DFSMarshallerUtil.PATH));
        setOperation(getAsInt(map, DFSMarshallerUtil.OPERATION, 0));
        setClusterIP((String) map.get(DFSMarshallerUtil.CLUSTERIP));
        setDataNodeIPs((String) map.get(DFSMarshallerUtil.DNIPS));
        setNNTime(getAsLong(map, DFSMarshallerUtil.NNTIME, 0L));
        setDNTime(getAsLong(map, DFSMarshallerUtil.DNTIME, 0L));
    }
}
