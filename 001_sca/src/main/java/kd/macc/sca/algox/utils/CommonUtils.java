/*
 * Builds database routes for the cal and scm stores and turns exceptions into log text.
 */
package kd.macc.sca.algox.utils;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class CommonUtils {

	public static DBRoute getCalDBRouteKey() {
		return new DBRoute("cal");
	}

	public static DBRoute getScmDBRouteKey() {
		return new DBRoute("scm");
	}

	/**
	 * Business exceptions with a message yield that message. All other cases yield a stack trace,
	 * and non-business errors are wrapped so that the trace covers the original as its cause.
	 */
	public static String getLogMessage(Throwable e) {
		String message = "";
		if (e instanceof KDBizException) {
			if (!StringUtils.isEmpty(e.getMessage())) {
				message = e.getMessage();
			} else {
				message = ExceptionUtils.getExceptionStackTraceMessage((Exception) e);
			}
		}

		if (StringUtils.isEmpty(message)) {
			message = ExceptionUtils.getExceptionStackTraceMessage(new Exception(e));
		}
		return message;
	}
}
