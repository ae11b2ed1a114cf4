package org.obsaro.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * An implementation conform to the OSGI Log Service specification. This
 * implementation can log to a file or stream, i.e., the assumption is here
 * that the log is a sequence of text lines. This implementation will also
 * ensure that the logging is done in an asynchronous mode in order to
 * prevent a deadlock when logging to the server endpoint.
 * 
 */
public class Log implements LogService {
	/**
	 * the key for the log file
	 */
	public static final String KEY_LOG_FILE = "log.file";

	/**
	 * the key for the enabled log types
	 */
	public static final String KEY_LOG_ENABLE = "log.enable";

	/**
	 * the log type names, indexed by the OSGi log level
	 */
	/* package */static final String[] OSGI_LOG_TYPE = { "all", "error", "warning", "info",
			"debug" };

	/**
	 * the line separator
	 */
	static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * the file separator, taken from the line separator property
	 */
	static final String FILE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * the default for the log.enable: error,warning,info,debug
	 */
	static final String DEFAULT_ENABLED_TYPES = OSGI_LOG_TYPE[LOG_ERROR] + "," + OSGI_LOG_TYPE[LOG_WARNING] + ","
			+ OSGI_LOG_TYPE[LOG_INFO] + "," + OSGI_LOG_TYPE[LOG_DEBUG];

	/**
	 * a set of enabled types
	 */
	private HashSet m_enabled = new HashSet();

	/**
	 * the writer
	 */
	/* package */ILogWriter m_writer;

	/**
	 * a constructor
	 */
	public Log(String fileName, String enabledTypes) {
		// File output is wrapped in AsyncLogWriter, so callers never wait on disk IO.
		m_writer = new AsyncLogWriter(new FileLogWriter(fileName));
		init(enabledTypes);
	}

	/**
	 * a constructor
	 */
	public Log(ILogWriter writer, String enabledTypes) {
		m_writer = writer;
		init(enabledTypes);
	}

	/**
	 * a constructor
	 * 
	 * @param writer
	 */
	public Log(ILogWriter writer) {
		this(writer, DEFAULT_ENABLED_TYPES);
	}

	/**
	 * a constructor
	 */
	public Log(Map initProperties) {
		String logFileName = null;
		if (initProperties != null) {
			Object value = initProperties.get(KEY_LOG_FILE);
			if (value != null) {
				logFileName = value.toString();
			}
		}
		// A missing file name gives a FileLogWriter that ignores every message.
		m_writer = new AsyncLogWriter(new FileLogWriter(logFileName));
		// With no properties or no "log.enable" key, no type is enabled, so only the untyped
		// log(String) calls produce output.
		init(initProperties != null ? (String) initProperties.get(KEY_LOG_ENABLE) : null);
	}

	/**
	 * enables the log types listed in the given string
	 * 
	 * @param logTypes
	 */
	private void init(String logTypes) {
		if (logTypes != null) {
			// Accepts ';', ':', ',' and the platform path separator between type names, e.g.
			// "error;info" enables two types.
			StringTokenizer tokenizer = new StringTokenizer(logTypes, ";:," + System.getProperty("path.separator"));
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				enabledType(token);
			}
		}
	}

	/**
	 * cf. {@see isEnabledType}
	 * 
	 * @param logType
	 */
	public void disabledType(String logType) {
		m_enabled.remove(logType);
	}

	/**
	 * cf. {@see isEnabledType}
	 * 
	 * @param logType
	 */
	public void disabledType(String[] logType) {
		int i = logType.length;
		while (i-- > 0)
			m_enabled.remove(logType[i]);
	}

	/**
	 * cf. {@see isEnabledType}
	 * 
	 * @param logType
	 */
	public void enabledType(String logType) {
		m_enabled.add(logType);
	}

	/**
	 * cf. {@see isEnabledType}
	 * 
	 * @param logType
	 */
	public void enabledType(String[] logType) {
		int i = logType.length;
		while (i-- > 0)
			m_enabled.add(logType[i]);
	}

	/**
	 * checks whether a given log type is enabled or not.
	 * 
	 * @param logType
	 * @return true if it is enabled.
	 */
	public boolean isEnabledType(String logType) {
		return m_enabled.contains(logType);
	}

	/**
	 * cf. {@see isEnabledType}
	 * 
	 * @param logType
	 */
	public boolean isEnabledType(String[] logType) {
		// True only when every type is enabled; an empty array yields true.
		int i = logType.length;
		while (i-- > 0) {
			if (!m_enabled.contains(logType[i]))
				return false;
		}
		return true;
	}

	/**
	 * logs the message if any of the given types is enabled.
	 * 
	 * @param logType
	 * @param msg
	 */
	public void log(String[] logType, String msg) {
		// Writes at most once, even if several of the given types are enabled.
		int i = logType.length;
		while (i-- > 0) {
			if (isEnabledType(logType[i])) {
				m_writer.write(msg);
				break;
			}
		}
	}

	/**
	 * logs the given message
	 * 
	 * @param logType
	 * @param msg
	 */
	public void log(String logType, String msg) {
		if (isEnabledType(logType)) {
			m_writer.write(msg);
		}
	}

	/**
	 * logs the message.
	 * 
	 * @param msg
	 */
	public void log(String msg) {
		m_writer.write(msg);
	}

	/**
	 * logs the message and stack
	 * 
	 * @param e
	 * @param msg
	 */
	public void log(Throwable e, String msg) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		log(msg + LINE_SEPARATOR + writer.toString());
	}

	/**
	 * logs the message and stack
	 * 
	 * @param e
	 * @param msg
	 */
	public void log(String logType, Throwable exception, String msg) {
		if (isEnabledType(logType)) {
			log(exception, msg);
		}
	}

	/**
	 * logs the message and stack
	 * 
	 * @param e
	 * @param msg
	 */
	public void log(String[] logType, Throwable exception, String msg) {
		int i = logType.length;
		while (i-- > 0) {
			if (isEnabledType(logType[i])) {
				log(exception, msg);
				break;
			}
		}
	}

	/**
	 * logs the message for the given service
	 * 
	 * @param service
	 * @param level
	 * @param message
	 */
	public final void log(ServiceReference service, int level, String message) {
		// level indexes OSGI_LOG_TYPE directly; values outside 0..4 throw
		// ArrayIndexOutOfBoundsException, and level 0 maps to "all".
		if (isEnabledType(OSGI_LOG_TYPE[level])) {
			log(service, message);
		}
	}

	/**
	 * logs the message and stack for the given service
	 * 
	 * @param service
	 * @param level
	 * @param message
	 * @param exception
	 */
	public final void log(ServiceReference service, int level, String message, Throwable exception) {
		if (isEnabledType(OSGI_LOG_TYPE[level])) {
			log(service, message, exception);
		}
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int, java.lang.String, java.lang.Throwable)
	 */
	public final void log(int level, String msg, Throwable exception) {
	    log(OSGI_LOG_TYPE[level], exception, msg);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int, java.lang.String)
	 */
	public final void log(int level, String msg) {
	    log(OSGI_LOG_TYPE[level], msg);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference, java.lang.String, java.lang.Throwable)
	 */
	public void log(ServiceReference service, String message, Throwable exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		log(service, message + LINE_SEPARATOR + writer.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference, java.lang.String)
	 */
	public void log(ServiceReference service, String message) {
		// Adds the service reference's text on its own line ahead of the message; ungated, since
		// callers check the level first.
		log("[" + service.toString() + "]" + LINE_SEPARATOR + message);
	}

	/**
	 * clears log. Warning! This will delete all previous log messages.
	 */
	public void clear() {
		m_writer.clear();
	}

	/**
	 * flushes the log 
	 */
	public void flush() {
	    m_writer.flush();
	}
}
