/*
 * Static helpers for two text formats: reading required entries from a Properties object, and
 * writing or reading space-separated command tokens. The append overloads build a command line,
 * and the StringTokenizer getters read the same tokens back in order. Booleans travel as the
 * single letters t and f. Every getter reports a missing or malformed value as
 * IllegalStateException.
 */
package valnorix.games.lahing2011.core;

import java.util.Properties;
import java.util.StringTokenizer;

public class Util {

	/**
	 * The missing-tag exception is thrown inside the try, so the catch wraps it again and the
	 * message reads "Error reading tag 'x' (tag does not exist)". A value that is not a String
	 * fails the cast and is reported the same way.
	 */
	public static String getString(Properties props, String item) {
		try {
			String x = (String) props.get(item);
			if (x == null)
				throw new IllegalStateException("tag does not exist");
			return x;
		} catch (Exception e) {
			throw new IllegalStateException("Error reading tag '" + item
					+ "' (" + e.getMessage() + ")");
		}
	}

	public static int getInt(Properties props, String item) {
		try {
			String x = (String) props.get(item);
			if (x == null)
				throw new IllegalStateException("tag does not exist");
			// The value is parsed as decimal, so "08" gives 8, while "1.5" or " 8" fails and is
			// wrapped with the tag name.
			return Integer.parseInt(x, 10);
		} catch (Exception e) {
			throw new IllegalStateException("Error reading tag '" + item
					+ "' (" + e.getMessage() + ")");
		}
	}

	public static boolean getBoolean(Properties props, String item) {
		try {
			String x = (String) props.get(item);
			if (x == null)
				throw new IllegalStateException("tag does not exist");
			// Any value other than "true", in any letter case, gives false rather than an error;
			// for example "yes" and "1" both read as false.
			return x.equalsIgnoreCase("true");
		} catch (Exception e) {
			throw new IllegalStateException("Error reading tag '" + item
					+ "' (" + e.getMessage() + ")");
		}
	}

	/**
	 * A separator goes in only when the builder already holds text, so the first value has no
	 * leading space and later values are split by exactly one space.
	 */
	public static void append(StringBuilder sb, String s) {
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(s);
	}

	public static void append(StringBuilder sb, int i) {
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(Integer.toString(i));
	}

	public static void append(StringBuilder sb, long l) {
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(Long.toString(l));
	}

	/**
	 * The t/f letters written here are the only forms getBoolean(StringTokenizer) accepts.
	 */
	public static void append(StringBuilder sb, boolean b) {
		if (sb.length() > 0)
			sb.append(' ');
		if (b)
			sb.append('t');
		else
			sb.append('f');
	}

	/**
	 * This consumes one token even when it does not match, so the tokenizer has moved on by the
	 * time the exception is thrown.
	 */
	public static void get(StringTokenizer st, String s) {
		if (!st.hasMoreTokens())
			throw new IllegalStateException("Command ended, expecting '" + s
					+ "'");
		String token = st.nextToken();
		if (!token.equals(s))
			throw new IllegalStateException("Illegal token got '" + token
					+ "', expected '" + s + "'");
	}

	public static String getString(StringTokenizer st) {
		if (!st.hasMoreTokens())
			throw new IllegalStateException("Command ended, expecting String");
		return st.nextToken();
	}

	public static int getInt(StringTokenizer st) {
		if (!st.hasMoreTokens())
			throw new IllegalStateException("Command ended, expecting integer");
		String token = st.nextToken();
		try {
			return Integer.parseInt(token, 10);
		} catch (Exception e) {
			throw new IllegalStateException("Illegal token got '" + token
					+ "', expected integer");
		}
	}

	public static long getLong(StringTokenizer st) {
		if (!st.hasMoreTokens())
			throw new IllegalStateException("Command ended, expecting long");
		String token = st.nextToken();
		try {
			return Long.parseLong(token, 10);
		} catch (Exception e) {
			throw new IllegalStateException("Illegal token got '" + token
					+ "', expected long");
		}
	}

	public static boolean getBoolean(StringTokenizer st) {
		if (!st.hasMoreTokens())
			throw new IllegalStateException("Command ended, expecting boolean");
		String token = st.nextToken();
		// The match is exact and case-sensitive, so "true" or "T" is rejected.
		if ("t".equals(token))
			return true;
		if ("f".equals(token))
			return false;
		throw new IllegalStateException("Illegal token got '" + token
				+ "', expected boolean");
	}
}
