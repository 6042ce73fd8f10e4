/*
 * Sets up a servlet by finding the server's conf and logs folders, choosing a readable properties
 * file, and handing that file's contents to log4j once %LOGDIR% and %LOGFILE% are substituted.
 * init runs the steps in a fixed order: setupServletName must come first because setupFiles and
 * configureLogging both read servletName. Subclasses supply only getConfigFileName, which is the
 * last file name tried.
 */
package com.garteren.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.PropertyConfigurator;

public abstract class ServletBase extends HttpServlet {
	private static final long serialVersionUID = -9031286423284361945L;

	/**
	 * Stays null when no readable properties file is found, and readConfig then yields empty
	 * properties.
	 */
	protected File configFile = null;

	protected File configFolder = null;

	protected File loggingFolder = null;

	/**
	 * The context path without its leading slash, so "/maps" becomes "maps"; it names both the
	 * per-servlet properties file and the log file.
	 */
	protected String servletName = null;

	private final File getCatalinaHome(ServletConfig servletConfig) {
		String catalinaHome = System.getProperty("catalina.home", null);
		if (catalinaHome != null) {
			return new File(catalinaHome);
		}
		// fall back to two levels above the web application's real path
		File f = new File(servletConfig.getServletContext().getRealPath("."));
		// Used only when the catalina.home system property is unset: two parent steps up from the
		// context's real path.
		return f.getParentFile().getParentFile();
	}

	private final boolean setupConfigFolder(ServletConfig config) {
		this.configFolder = new File(getCatalinaHome(config), "conf");
		return this.configFolder.exists();
	}

	private final boolean setupLoggingFolder(ServletConfig config) {
		this.loggingFolder = new File(getCatalinaHome(config), "logs");
		return this.loggingFolder.exists();
	}

	private final void setupServletName(ServletConfig config) {
		this.servletName = config.getServletContext().getContextPath();
		if (this.servletName.startsWith("/")) {
			this.servletName = this.servletName.substring(1);
		}
	}

	/**
	 * Returns null for a null name or a file that does not exist; with a null folder, the name is
	 * used as given.
	 */
	private static final File getFile(File folder, String fileName) {
		File f = fileName == null ? null
				: (folder == null ? new File(fileName) : new File(folder,
						fileName));
		if (f != null && !f.exists()) {
			f = null;
		}
		return f;
	}

	private final void setupFiles(ServletConfig config) throws ServletException {
		if (!setupConfigFolder(config)) {
			throw new ServletException("unable to find configuration directory");
		}
		if (!setupLoggingFolder(config)) {
			throw new ServletException("unable to find logging directory");
		}

		// Lookup order: the configFile init parameter, then conf/<servletName>.properties, then
		// conf/<getConfigFileName()>.
		if ((this.configFile = getFile(null, config
				.getInitParameter("configFile"))) == null) {
			if ((this.configFile = getFile(this.configFolder, this.servletName
					+ ".properties")) == null) {
				this.configFile = getFile(this.configFolder,
						getConfigFileName());
			}
		}
		// getFile already checked existence, so this also drops a file that exists but cannot be
		// read.
		if (this.configFile != null
				&& !(this.configFile.exists() && this.configFile.canRead())) {
			this.configFile = null;
		}
	}

	private final String replaceAll(String s, String what, String with) {
		// Each pass searches again from the start of the string, so "%LOGDIR%/a" with "/t/logs"
		// becomes "/t/logs/a".
		for (int i = s.indexOf(what); i != -1; i = s.indexOf(what)) {
			s = s.substring(0, i) + with + s.substring(i + what.length());
		}
		return s;
	}

	private final Properties replaceInConfig(Properties props,
			String placeholder, String replacement) {
		// Changes the given Properties in place, writing new values only for keys it already has.
		for (Object key : props.keySet()) {
			String current = props.get(key).toString();
			props.put(key, replaceAll(current, placeholder, replacement));
		}
		return props;
	}

	private final Properties readConfig() {
		Properties props = new Properties();
		if (configFile != null) {
			FileInputStream propFile = null;
			// Any load failure is ignored, leaving the properties empty or partly filled; the
			// finally block still closes the stream.
			try {
				props.load(propFile = new FileInputStream(this.configFile));
			} catch (Exception e) {
			} finally {
				if (propFile != null) {
					try {
						propFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return props;
	}

	private final void configureLogging() {
		// The inner call replaces %LOGDIR% with the absolute logs path; the outer call replaces
		// %LOGFILE% with, for example, "maps.log".
		PropertyConfigurator.configure(replaceInConfig(replaceInConfig(
				readConfig(), "%LOGDIR%", loggingFolder.getAbsolutePath()),
				"%LOGFILE%", servletName + ".log"));
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		setupServletName(config);
		setupFiles(config);

		configureLogging();
	}

	protected abstract String getConfigFileName();
}
