/*
 * A key for one log stream that equals another exactly when all three names match, so it can index
 * maps and caches. Null names are allowed when comparing.
 */
package com.zoho.logs.logclient.v2.key;

import com.zoho.logs.common.wrapper.KeyBase;

import java.util.Objects;

/**
 * Identifies a log stream by project, service and log type.
 */
public class ProjectServiceLogTypeNames extends KeyBase {

    public final String projectName;
    public final String serviceName;
    public final String logTypeName;

    public ProjectServiceLogTypeNames(String projectName, String serviceName, String logTypeName) {
        this.projectName = projectName;
        this.serviceName = serviceName;
        this.logTypeName = logTypeName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProjectServiceLogTypeNames)) {
            return false;
        }
        ProjectServiceLogTypeNames other = (ProjectServiceLogTypeNames) obj;
        return Objects.equals(projectName, other.projectName) && Objects.equals(serviceName, other.serviceName) && Objects.equals(logTypeName, other.logTypeName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent for
        // hash-based maps.
        return Objects.hash(projectName, serviceName, logTypeName);
    }

    @Override
    public String toString() {
        // For example, ("proj", "svc", "access") prints "proj#svc#access", and a null name prints
        // as "null".
        return projectName + "#" + serviceName + "#" + logTypeName;
    }
}
