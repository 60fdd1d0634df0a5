/*
 * Maps netbase's log calls onto the levels of one logger: info for session info, warning for warn
 * and session exceptions, severe for business and general errors.
 */
package org.misc.log;

import java.util.logging.Logger;

/** netbase's log calls, through java.util.logging's logger "netbase" */
public class LogUtil {

	private static final Logger logger = Logger.getLogger("netbase");

	public static void SessionInfo(String message) {
		logger.info(message);
	}

	public static void sessionException(Exception e) {
		// Only the message is logged; the exception's type and stack trace are dropped.
		logger.warning(e.getMessage());
	}

	public static void BusinessError(String message) {
		logger.severe(message);
	}

	public static void error(String message) {
		logger.severe(message);
	}

	public static void warn(String message) {
		logger.warning(message);
	}
}
