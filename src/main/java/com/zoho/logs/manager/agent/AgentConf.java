/*
 * Resolves the agent's connection settings (host, port, auth token, org id, SSL host) from
 * per-instance overrides, lazily cached statics, or the nested LoggingConf. Every LoggingConf
 * lookup goes through getConf, which loads logging.properties into a shared static map on the
 * first call and afterwards reads that map or returns the caller's default. Loading this class
 * runs the static block, so the first properties load and, outside local mode, the host account
 * lookup happen at class initialization. When auto-discovery is on, it wins over explicit host and
 * port, and per-service values come from ServiceConfigurations JSON or fixed defaults.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentConf implements Cloneable {
	
	private static final Logger LOGGER = Logger.getLogger(AgentConf.class.getName());
	
    /**
     * Static caches shared by every instance; account and ipAddress are filled on the first getter
     * call and refetched only while still null.
     */
    private static String account = null;
    private static String ipAddress = null;
    private static String orgId = null;
    private String logType = null;
    private String serviceName = null;
    private static boolean isExternal = false;
    private static boolean isISSignatureNeeded = true;
    private static String sslHost = null;

    /**
     * Explicit overrides, consulted only when auto-discovery is off; port is an Integer so null
     * can mean unset.
     */
    private String host = null;
    private Integer port = null;

    private static String keystorePath = "/conf/zohologs.jks";

    private String token = null;

    /**
     * LoggingConf keeps all its state in statics, so this shared instance and any other instance
     * read the same map and local flag.
     */
    public static LoggingConf globalConf = new LoggingConf();
    
    // Fall back to local mode when the host account does not match the allowed pattern
    static {
    	// isLocal caches the .local property, so with .local=true the account is never fetched or
    	// matched.
    	if(!globalConf.isLocal()) {
	        Pattern accountPattern = Pattern.compile(globalConf.getAccountAllowRegex());
	        // matches() needs the whole account to match, so with the default regex an account
	        // containing a dot or dash switches the agent to local mode.
	        Matcher matcher = accountPattern.matcher(AgentConf.getAccount());
	        if (!matcher.matches()) {
	        	globalConf.setLocal(true);
	        }
    	}
    }

	/**
	 * With auto-discovery on, a host given to setHost is ignored; with it off, a null or empty
	 * host falls back to the .host property through getMMHost.
	 */
	public String getHost() {
        if (globalConf.isAutoDiscoveryEnabled() || StringUtil.isEmptyOrNull(this.host)) {
            return globalConf.getMMHost(this.serviceName);
        }
        return this.host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Same precedence as getHost; with auto-discovery off and no .port property the result is 0.
     */
    public int getPort() {
        if (globalConf.isAutoDiscoveryEnabled() || this.port == null) {
            return globalConf.getMMPort(this.serviceName);
        }
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * A lookup happens only while the cache is null, so once filled here or by setSslHost the
     * value stays until setSslHost replaces it.
     */
    public static String getSslHost() {
        if (sslHost == null) {
            sslHost = globalConf.getSSLHost();
        }
        return sslHost;
    }

    public static void setSslHost(String sslHost) {
        AgentConf.sslHost = sslHost;
    }

    /**
     * Reads service.name from the agent config; the field stored by setServiceName is used only
     * for the host and port lookups.
     */
    public String getServiceName() {
        return AgentConfigManager.AGENT_CONFIG.getString("service.name");
    }

    public void setServiceName(String serviceName) {
        // Registration happens before the field is set; AgentManager keeps one entry per distinct
        // name.
        AgentManager.registerService(serviceName);
        this.serviceName = serviceName;
    }

    public static boolean isExternal() {
        return isExternal;
    }

    public static String getAccount() {
        if (account == null) {
            account = CommonUtil.getHostAccount();
        } 
        return account;
    }

    public static String getIpAddress() {
        if (ipAddress == null) {
            ipAddress = CommonUtil.getHostIpAddress();
        }
        return ipAddress;
    }

    /**
     * Shallow copy: the instance fields are strings or an Integer, and all static settings stay
     * shared with the original.
     */
    @Override
    public AgentConf clone() throws CloneNotSupportedException {
        return (AgentConf) super.clone();
    }

    /**
     * Unlike getAccount, an empty cached value also triggers a refetch, so an empty org id is
     * looked up again on every call.
     */
    public static String getOrgId() {
        if (StringUtil.isEmptyOrNull(orgId)) {
            orgId = globalConf.getOrgID();
        } 
        return orgId;
    }

    public String getLogType() {
        return logType;
    }

    /**
     * Both the ISCSignature.enable property (default true) and the static flag must be true.
     */
    public static boolean isISCSignatureneeded() {
        return globalConf.isISCSignatureneeded() && isISSignatureNeeded;
    }

	public static void setExternal(boolean isExternal) {
		AgentConf.isExternal = isExternal;
	}

	/**
	 * Cached per instance; a token read once is not refreshed if the properties change.
	 */
	public String getToken() {
        if(token == null) {
            token = globalConf.getAuthToken();
        }
        return token;
    }

    
    public static class LoggingConf {
    	
    	/**
    	 * Prefix for most property keys, e.g. CNAME + ".port" for the port.
    	 */
    	private static final String CNAME = "com.zoho.logs.logclient.logger.ApplicationLogHandler";
    	private static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";
    	/**
    	 * Null means the .local property has not been read yet.
    	 */
    	private static Boolean local = null;
    	private static volatile boolean loggingPropLoaded = false;
    	private static Map<String, String> loggingPropAsMap = null;
    	
    	
        /**
         * The flag is set in finally, so a failed load is not retried: the map stays null and
         * every lookup returns its default.
         */
        public static String getConf(String name, String def) {
        	if(!loggingPropLoaded) {
	    		try {
	    			loggingPropAsMap = getLoggingDotProperties();
				} catch (FileNotFoundException e) {
					LOGGER.log(Level.WARNING, "logging.properties not found");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in reading logging.properties", e);
				} finally {
					loggingPropLoaded = true;
				}
        	}
            if (loggingPropAsMap != null) {
                return StringUtil.getDefaultIfNullInMap(loggingPropAsMap,name,def);
            }
            return def;
        }

        public String getServiceName() {
            return AgentConfigManager.AGENT_CONFIG.getString("service.name");
        }
        

		/**
		 * Builds the key from the log type, e.g. "access" reads "access.PIIFields"; empty string
		 * when absent.
		 */
		public static String getPIIFieldsForLogType(String logtype) {
        	return getConf(logtype+".PIIFields","");
		}


		/**
		 * A classpath logging.properties wins; otherwise the java.util.logging.config.file system
		 * property names the file, and if that is empty the file is taken from AgentManager's conf
		 * directory.
		 */
		private static Map<String, String> getLoggingDotProperties()throws Exception {
			Map<String, String> propsAsMap = loadJuliLoggingProperties();
            if(propsAsMap == null) {
                String loggingConfFilePath = System.getProperty(JVM_LOGGING_CONF_PATH);
                if(StringUtil.isEmptyOrNull(loggingConfFilePath)) {
                	loggingConfFilePath = AgentManager.getConfDirPath() + File.separator + "logging.properties";
                	LOGGER.log(Level.INFO, "logging.properties loaded from {0}", new File(loggingConfFilePath).getAbsolutePath());
                }
                propsAsMap = IOUtil.getLoadedPropertiesMap(loggingConfFilePath);
            }
			return propsAsMap;
		}

		// Properties whose names start with a digit are re-keyed under the handler class name
		private static Map<String, String> loadJuliLoggingProperties()throws Exception {
			// The context class loader is used, so the resource found depends on the calling
			// thread.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			try (InputStream propStream = classLoader.getResourceAsStream("logging.properties")) {
                if(propStream == null) {
                    return null;
                }
                Map<String, String> propsMap = IOUtil.getLoadedPropertiesMap(propStream);
                Map<String, String> modifiedProps = new HashMap<>();
                List<String> invalidProps = new ArrayList<>();
                for (Map.Entry<String, String> entry : propsMap.entrySet()) {
                	String propName = entry.getKey();
					// Only the first character is tested, so "1catalina.level" counts while
					// "a1.level" does not.
					if (NumberUtil.isNumber(String.valueOf(propName.charAt(0)))) {
						LOGGER.log(Level.INFO, "Property - {0} starts with number prefix", entry);
						invalidProps.add(propName);
						// The new key is CNAME followed by whatever StringUtil.getSuffix returns
						// for the old key.
						String subPropName = StringUtil.getSuffix(propName, CNAME);
						modifiedProps.put(CNAME + subPropName, entry.getValue());
					}
				}
				// Changes are collected and applied after the loop because altering propsMap while
				// iterating its entrySet would throw ConcurrentModificationException.
				propsMap.putAll(modifiedProps);
				for (String invalidProp : invalidProps) {
					propsMap.remove(invalidProp);
				}
				return propsMap;
			}
		}
        
        /**
         * A non-empty org id already held by ServiceConfigurations wins over the .orgId property.
         */
        public String getOrgID() {
            if (StringUtil.isNotEmptyOrNull(ServiceConfigurations.getMyOrgID())) {
                return ServiceConfigurations.getMyOrgID();
            }
            
            return getConf(CNAME + ".orgId", "");
        }

        /**
         * Three tiers: the service's MultiMaster_HOST entry when auto-discovery is on and the
         * service is known, else a fixed prefix plus host.suffix under auto-discovery, else the
         * .host property.
         */
        public String getMMHost(String serviceName) {
            if (serviceName != null && isAutoDiscoveryEnabled() && ServiceConfigurations.serviceConfigurationsJson.has(serviceName)
                    && ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).has("MultiMaster_HOST")) {
                return ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).getString("MultiMaster_HOST");
            }
            if (isAutoDiscoveryEnabled()) {
                // E.g. with host.suffix ".local" the result is the fixed prefix followed by
                // ".local".
                return "zlogserver1" + getMMSuffix();
            }
            return getConf(CNAME+".host", "");
        }
        
        public String getMMSuffix() {
            return getConf("host.suffix", "");
        }

        /**
         * Mirrors getMMHost: service JSON, then 10000 under auto-discovery, then the .port
         * property, with 0 when unset.
         */
        public int getMMPort(String serviceName) {
            if (serviceName != null && isAutoDiscoveryEnabled() && ServiceConfigurations.serviceConfigurationsJson.has(serviceName)
                    && ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).has("MultiMaster_PORT")) {
                return ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).getInt("MultiMaster_PORT");
            }
            if (isAutoDiscoveryEnabled()) {
                return 10000;
            }
            String conf = getConf(CNAME+".port", "");
            if (StringUtil.isEmptyOrNull(conf)) {
            	return 0;
            }
            // A non-numeric .port value throws NumberFormatException here.
            return Integer.parseInt(conf);
        }

        /**
         * A non-empty ssl_host always disables auto-discovery; otherwise it defaults to true, so
         * with no properties at all discovery is on.
         */
        public boolean isAutoDiscoveryEnabled() {
            if(!StringUtil.isEmptyOrNull(getSSLHost())) {
                return false;
            }
            return Boolean.parseBoolean(getConf("host.autoDiscovery", "true"));
        }

        public boolean isExternal() {
            return Boolean.parseBoolean(getConf("com.zoho.logs.external", "false"));
        }

        private boolean isISCSignatureneeded() {
            return Boolean.parseBoolean(getConf("ISCSignature.enable", "true"));
        }

        public String getSSLHost() {
            return getConf(CNAME+".ssl_host", "");
        }

        public String getAuthToken() {
            return getConf(CNAME+".authtoken", "");
        }

        public String getKeyStoreFilePath() {
            return keystorePath;
        }

        /**
         * Read once and cached; setLocal overwrites the cache for every instance.
         */
        public boolean isLocal() {
        	if(local == null) {
        		local = Boolean.parseBoolean(getConf(CNAME+".local","false"));
        	}
            return local;
        }

        public String getAccountAllowRegex() {
            // The default allows only letters and digits, and also an empty account.
            return getConf(CNAME+".account_allowregex", "^[a-zA-Z0-9]*$");
        }
        
        public void setLocal(boolean localVal) {
        	local = localVal;
        }
    }
}
