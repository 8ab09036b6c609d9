/* Stand-in of the server's DCQueueData: one queued item, used through public fields. */
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;

public class DCQueueData {
    public String contentType;
    public Long customerID;
    public String fileName;
    public boolean isAgentQueue;
    public String operationValue;
    public Long postTime;
    public String queueData;
    public int queueDataType;
    public Map<String, Object> queueExtnTableData;
    public long remoteOfficeID;
    public String requestURI;
    public long resourceId;
    public String servletContextPath;

    public DCQueueData() {
    }
}
