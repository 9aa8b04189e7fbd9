/*
 * Checks a user's name and password against a realm user object that is configured from a
 * properties file, and can also log that user's role and status attributes. createOERealmUser
 * loads the file and passes matching property values to the object's setters by reflection. Each
 * public check builds a fresh object this way, validates the user name to get an ID, then
 * authenticates the password for that ID. main runs the attribute-logging check from command-line
 * arguments and exits with status 1 on failure.
 */
package com.galletro.realm.rbclient;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OERealmCaller
{
	/**
	 * System property naming the properties file, used when no path is given.
	 */
	private static final String PROPERTY_PROP_FILE = "psc.oerealm.prop";
  protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Holds the most recently built realm object; every check replaces it, so concurrent calls on
	 * one instance share it.
	 */
	private OERealmRollBaseUser oeRealmUserObj = null;

	public int authenticateUserCredentials(String user, String password, String propFile) throws Exception {

		oeRealmUserObj = createOERealmUser(propFile);
		// Exceptions from validateUser reach the caller; only a failed password check becomes -1.
		int userID = oeRealmUserObj.validateUser(user);
		try {
			oeRealmUserObj.doAuthenticatePassword(userID, password);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return userID;
	}


	public int testRealm(String user, String password, String propFile) throws Exception {
		oeRealmUserObj = createOERealmUser(propFile);
		int uid = oeRealmUserObj.validateUser(user);
		try {
			oeRealmUserObj.doAuthenticatePassword(uid, password);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		logger.info("Fetching other attributes from REALM...");

		// Each attribute read passes a default as its last argument: role "DEFAULT_ROLE", flags
		// true.
		logger.info("Roles : " + oeRealmUserObj.getStringAttr(oeRealmUserObj.getRoleAttrName(), uid, "DEFAULT_ROLE"));
		logger.info("Enabled : " + oeRealmUserObj.getBoolAttr(oeRealmUserObj.getEnabledAttrName(), uid, true));
		logger.info("Locked : " + oeRealmUserObj.getBoolAttr(oeRealmUserObj.getLockedAttrName(), uid, true));
		logger.info("Expired : " + oeRealmUserObj.getBoolAttr(oeRealmUserObj.getExpiredAttrName(), uid, true));
		return uid;
	}

	/**
	 * This overload and a null propFile in createOERealmUser resolve the path through the same
	 * system property.
	 */
	public int authenticateUserCredentials(String user, String password) throws Exception {
		return authenticateUserCredentials(user, password, System.getProperty(PROPERTY_PROP_FILE));
	}

	private OERealmRollBaseUser createOERealmUser(String propFile) throws Exception {

		oeRealmUserObj = new OERealmRollBaseUser();
		Properties prop = new Properties();

		if (propFile == null){
			propFile = System.getProperty(PROPERTY_PROP_FILE);
		}
		// If the file cannot be read, the error is printed and rethrown.
		try (FileReader reader = new FileReader(propFile)) {
			prop.load(reader);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}

		// Each setter "setXyz" is fed from the property "xyz", if present
		for (Method method : OERealmRollBaseUser.class.getMethods()) {
			// The property key is the setter name without "set", with its first letter lowercased,
			// so setRealmPwdAlg reads "realmPwdAlg".
			if (method.getName().startsWith("set") && prop.containsKey(method.getName().substring(3,4).toLowerCase() + method.getName().substring(4))){
				try{
					// Only this setter gets an int parsed from the property text, so a non-numeric
					// value throws here, and the exception is printed and rethrown.
					if (method.getName().equals("setRealmPwdAlg")){
						method.invoke(oeRealmUserObj,	Integer.parseInt(prop.get(method.getName().substring(3,4).toLowerCase() + method.getName().substring(4)).toString()));
					}
					else {
						method.invoke(oeRealmUserObj,	prop.get(method.getName().substring(3,4).toLowerCase() + method.getName().substring(4))	);
					}
				}catch (Exception e){
					e.printStackTrace();
					throw e;
				}
			}
		}
		return oeRealmUserObj;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3)
		{
			System.out.println("Usage: java OERealmCaller <user> <password> <propFileLocation> ");
			System.exit(1);
		}

		OERealmCaller oeRealmCallerObj = new OERealmCaller();
		System.out.println("Calling authenticateUserCredentials for ");
		// The password argument is masked in the output.
		System.out.println("user = " + args[0] + " password = xxxx " + "propFileLocation = " + args[2]);


		int ret = oeRealmCallerObj.testRealm(args[0], args[1], args[2]);

		// A returned ID of 0 or less, including the -1 from a failed password, counts as failure.
		if (ret > 0) {
			System.out.println("User authenticated successfully.");
		}
		else {
			System.out.println("User authentication failed.");
			System.exit(1);
		}
	}



}
