package cc.diffusion.progression.android.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Tells an IP address (with or without a port, such as 127.0.0.1:8080 or [::1]:8080) from a server name.
 */
public class IPAddressValidator {

	private static final Pattern WITH_PORT = Pattern.compile("^\\[?(.+?)\\]?:\\d{1,5}$");

	public static boolean isIPAddress(String address) {
		if (address == null) {
			return false;
		}
		String host = address.trim();
		Matcher matcher = WITH_PORT.matcher(host);
		InetAddressValidator validator = InetAddressValidator.getInstance();
		return validator.isValid(host) || (matcher.matches() && validator.isValid(matcher.group(1)));
	}
}
