/*
 * Renders a throwable as text in the style of printStackTrace. It prints the top exception with
 * its frames, then each suppressed exception on API 19 and later, then each cause down the chain.
 * Every block comes from formatThrowable and ends with an extra newline.
 */
package com.evsafen.network;

import android.os.Build;

/**
 * 异常工具
 */
public class ExceptionUtils {

	/**
	 * 获取异常堆流信息
	 */
	public static String getStackTraceString(Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		sb.append(formatThrowable(throwable, "", ""));
		sb.append('\n');

		// getSuppressed only exists from API 19, KITKAT, so older devices skip that section.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Throwable[] suppressed = throwable.getSuppressed();
			if (suppressed != null) {
				for (Throwable s : suppressed) {
					sb.append(formatThrowable(s, "Suppressed: ", "\t"));
					sb.append('\n');
				}
			}
		}

		// Follows getCause until it returns null; only the top exception's suppressed list is
		// printed, not those of its causes.
		while (true) {
			throwable = throwable.getCause();
			if (throwable == null) {
				break;
			}
			sb.append(formatThrowable(throwable, "Caused by: ", "\t"));
			sb.append('\n');
		}

		return sb.toString();
	}

	private static String formatThrowable(Throwable throwable, String prefix, String atPrefix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append(throwable.getClass().getName());
		sb.append(' ');
		// A null message is appended as the text null, for example "java.io.IOException null".
		sb.append(throwable.getMessage());
		sb.append('\n');

		StackTraceElement[] stackTrace = throwable.getStackTrace();
		if (stackTrace != null) {
			for (StackTraceElement e : stackTrace) {
				sb.append(atPrefix);
				sb.append("\tat ");
				sb.append(e.toString());
				sb.append('\n');
			}
		}

		return sb.toString();
	}

}
