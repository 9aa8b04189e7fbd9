/*
 * Talks to a realm service over HTTP GET. Each query builds a URL from the configured base URL, a
 * method name and URL-encoded arguments, then returns only the first line of the response body.
 * setRealmURL must be called before any query, and setRealmPwdAlg chooses how passwords are sent.
 * validateUser turns a name into the integer id that the password check and the attribute getters
 * take.
 */
package com.galletro.realm.rbclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class OERealmRollBaseUser
{
	private String realmURL;
	private int realmPwdAlg;

	public void setRealmURL(String realmURL) { this.realmURL = realmURL; }
	public void setRealmPwdAlg(int realmPwdAlg) { this.realmPwdAlg = realmPwdAlg; }

	public String getRoleAttrName() { return "ATTR_ROLES"; }
	public String getEnabledAttrName() { return "ATTR_ENABLED"; }
	public String getLockedAttrName() { return "ATTR_LOCKED"; }
	public String getExpiredAttrName() { return "ATTR_EXPIRED"; }

	public int validateUser(String user) throws IOException {
		// An empty or non-numeric answer makes parseInt throw NumberFormatException.
		return Integer.parseInt(callRealm("ValidateUser", user));
	}

	public void doAuthenticatePassword(int userID, String password) throws Exception {
		// realmPwdAlg 1 sends Base64 of the UTF-8 bytes, 0 clear text.
		if (realmPwdAlg == 1) {
			password = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		}
		// Only the exact first line "true" passes; any other answer, an empty one included, fails
		// with a plain Exception.
		if (!"true".equals(callRealm("ValidatePassword", String.valueOf(userID), password))) {
			throw new Exception("Invalid password for user id " + userID);
		}
	}

	public String getStringAttr(String attrName, int userID, String defaultValue) throws IOException {
		String value = callRealm("GetAttribute", String.valueOf(userID), attrName);
		// An empty answer counts as an unset attribute, so the default is returned even when it is
		// null.
		return value.isEmpty() ? defaultValue : value;
	}

	public boolean getBoolAttr(String attrName, int userID, boolean defaultValue) throws IOException {
		// Null is passed as the default so that an absent attribute can be told apart from one set
		// to "false". parseBoolean gives true only for "true" in any case, so "yes" yields false.
		String value = getStringAttr(attrName, userID, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	// GET <realmURL>?<method>&<arg1>&<arg2>; the answer is the body's first line.
	private String callRealm(String method, String... args) throws IOException {
		// A null realmURL makes the StringBuilder constructor throw NullPointerException.
		StringBuilder url = new StringBuilder(realmURL).append('?').append(method);
		for (String arg : args) {
			// Only the arguments are encoded, so "a&b" becomes "a%26b" and cannot split into two
			// parameters; the method name goes in as is.
			url.append('&').append(URLEncoder.encode(arg, "UTF-8"));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url.toString()).openStream(), StandardCharsets.UTF_8))) {
			String line = in.readLine();
			// readLine gives null for an empty body, which is mapped to "".
			return line == null ? "" : line;
		}
	}
}
