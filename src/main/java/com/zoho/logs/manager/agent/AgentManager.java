/*
 * Initializes the agent once, choosing external or internal mode from AgentConf; in internal mode
 * it loads service configurations from a state file and, unless local, schedules a periodic
 * updater. It also keeps the ordered list of registered service names, whose first entry serves as
 * the default service name. The conf directory is located from the server.home property, a
 * relative ../conf directory, or the library path derived from where class loaders find this
 * package. Log directories are created first, before AgentConf's settings are read.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.timer.AgentTimer;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AgentManager {

	private static final Logger LOGGER = Logger.getLogger(AgentManager.class.getName());
	/**
	 * Set only after a successful run, so an initialization that throws returns false and the next
	 * call tries again.
	 */
	private static boolean inited = false;
	private static List<String> services = new ArrayList<>();

	/**
	 * Tried in this order by getLibPath; the first loader that finds the package resource decides
	 * the path.
	 */
	private static final List<ClassLoader> CLASS_LOADERS = ImmutableList.of(AgentManager.class.getClassLoader(), Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader());

	public static final int NEW_VERSION = 4;
	public static final String VERSION_V1 = "v1";

	public static synchronized boolean initAgent() throws LogException {
		if (inited) {
			return true;
		}
		try {
			createLogDirIfNotExists();

			// External when an SSL host is set without auto-discovery, or when the external
			// property is true.
			if ((!AgentConf.globalConf.isAutoDiscoveryEnabled() && StringUtil.isNotEmptyOrNull(AgentConf.getSslHost())) || AgentConf.globalConf.isExternal()) {
				AgentConf.setExternal(true);
				ServiceConfigurations.setMyOrgID(AgentConf.globalConf.getOrgID());
			}
			// External agents skip the state file and the periodic updater.
			if (!AgentConf.isExternal()) {
				ServiceConfigurations.loadFromStateFile();
				initializeServiceConfigurationsDataUpdater();
			}
			inited = true;
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initialization", e);
			return false;
		}
	}

	private static void initializeServiceConfigurationsDataUpdater() {
		// Rechecks external mode, and skips scheduling in local mode even for internal agents.
		if (!AgentConf.globalConf.isLocal() && !AgentConf.isExternal()) {
			ServiceConfigurations.setMyOrgID(AgentConf.globalConf.getOrgID());
			AgentTimer.scheduleTask(ServiceConfigurationsDataUpdater.getInstance(), 60000L, 300000L);
		} 
	}

	public static void registerService(String serviceName) {
		if (services == null) {
			services = new ArrayList<>();
		}
		// Linear contains check keeps names unique while preserving registration order.
		if (!services.contains(serviceName)) {
			services.add(serviceName);
			LOGGER.log(Level.INFO, "service registered {0}", serviceName);
		}
	}
	public static List<String> getServiceNames() {
		return services;
	}

	/**
	 * The first registered service wins; with none registered, service.name from the agent config
	 * is used.
	 */
	public static String getServiceName() {
		if (services.size() > 0) {
			return services.get(0);
		}
		return AgentConf.globalConf.getServiceName();
	}

	/**
	 * E.g. server.home=/opt/app gives /opt/app/conf/. Without it, an existing ../conf whose
	 * canonical path lacks "tomcat" yields its parent, and any other case uses the parent of the
	 * library path.
	 */
	public static String getConfDirPath() {
		String serverHomePath = System.getProperty("server.home");
		if (StringUtil.isEmptyOrNull(serverHomePath)) {
			String path = ".." + File.separator + "conf" + File.separator;
			File confDir = new File(path);
			if (confDir.isDirectory()) {
				try {
					if (confDir.getCanonicalPath().contains("tomcat")) {
						serverHomePath = updateConfDirPathFromClassLoaderPath();
					} else {
						serverHomePath = confDir.getCanonicalFile().getParent();
					}
				} catch (Exception e) {
					serverHomePath = updateConfDirPathFromClassLoaderPath();
				}
			} else {
				serverHomePath = updateConfDirPathFromClassLoaderPath();
			}
		}

		return serverHomePath + IOUtil.FILE_SEP + "conf" + IOUtil.FILE_SEP;
	}

	private static String updateConfDirPathFromClassLoaderPath() {
		return new File(getLibPath()).getParent();
	}

	/**
	 * Trace for a jar URL: path "file:/a/lib/x.jar!/com/zoho/logs/" loses four levels to
	 * "file:/a/lib", then "file:" is stripped, giving /a/lib; returns null if no loader finds the
	 * resource.
	 */
	public static String getLibPath() {
		for (ClassLoader classLoader : CLASS_LOADERS) {
			URL resource = classLoader.getResource("com/zoho/logs/");
			if (resource == null) continue;
			String path = resource.getPath();
			try {
				// A literal plus is escaped first so decoding keeps it instead of turning it into
				// a space.
				path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "lib path left undecoded", e);
			}
			String libPath = new File(path).getParentFile().getParentFile().getParentFile().getParentFile().getPath();
			String finalLibPath = StringUtils.remove(libPath, "file:");
			LOGGER.log(Level.FINE, "final lib path : {0}", finalLibPath);
			return finalLibPath;
		}
		return null;
	}

	/**
	 * E.g. a pattern "../logs/app%g.log" creates ../logs; an unset pattern uses "../logs/" and one
	 * without a slash uses the current directory.
	 */
	public static void createLogDirIfNotExists() {
		String[] neededLoggers = {"com.zoho.logs.pattern", "application.pattern", "access.pattern"};
		for (String patternName : neededLoggers) {
			String filePattern = LogManager.getLogManager().getProperty(patternName);
			filePattern = (filePattern == null) ? "../logs/" : filePattern;
			int slash = filePattern.lastIndexOf("/");
			File logDir = new File(slash < 0 ? "." : filePattern.substring(0, slash));
			// Existing directories are fine; the result of mkdirs is not checked.
			logDir.mkdirs();
		}
	}
}
