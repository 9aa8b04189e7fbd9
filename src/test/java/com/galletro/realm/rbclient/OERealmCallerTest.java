/*
 * Integration tests that start the stub realm server once on local port 8810 from
 * stubs/users.properties. They drive OERealmCaller and OERealmRollBaseUser against it, and the
 * server is stopped after the last test. All tests share that one server.
 */
package com.galletro.realm.rbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import realm.OERealmServer;

public class OERealmCallerTest
{
	private static HttpServer server;

	@BeforeClass
	public static void startRealm() throws IOException {
		// The port must match the URL hard-coded in base64PasswordAndAttributes.
		server = OERealmServer.start(8810, "stubs/users.properties");
	}

	@AfterClass
	public static void stopRealm() {
		server.stop(0);
	}

	@Test
	public void testRealmChecksPassword() throws Exception {
		assertEquals(1, new OERealmCaller().testRealm("alice", "secret", "oerealm.properties"));
		assertEquals(-1, new OERealmCaller().testRealm("alice", "wrong", "oerealm.properties"));
	}

	@Test
	public void authenticateReadsPropFileFromSystemProperty() throws Exception {
		// The system property stays set for any later test in the same JVM.
		System.setProperty("psc.oerealm.prop", "oerealm.properties");
		assertEquals(1, new OERealmCaller().authenticateUserCredentials("alice", "secret"));
	}

	@Test
	public void propFileIsClosed() {
		// Counts open descriptors through /proc/self/fd, so this test needs a procfs system such
		// as Linux.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			try {
				// Failures are swallowed because only the descriptor count matters here.
				new OERealmCaller().authenticateUserCredentials("alice", "secret", "stubs/users.properties");
			} catch (Exception e) {
			}
		}
		// Twenty calls may add at most nine descriptors, so leaking one per call fails.
		assertTrue(new File("/proc/self/fd").list().length < before + 10);
	}

	@Test(expected = IOException.class)
	public void unknownUserPropagates() throws Exception {
		new OERealmCaller().authenticateUserCredentials("nobody", "secret", "oerealm.properties");
	}

	@Test
	public void base64PasswordAndAttributes() throws Exception {
		OERealmRollBaseUser realmUser = new OERealmRollBaseUser();
		realmUser.setRealmURL("http://localhost:8810/realm");
		realmUser.setRealmPwdAlg(1);
		// With algorithm 1 the server receives Base64 of "secret", so the users file must store
		// that encoded form for bob's id.
		realmUser.doAuthenticatePassword(realmUser.validateUser("bob"), "secret");
		assertEquals("PSCUser,Admin", realmUser.getStringAttr(realmUser.getRoleAttrName(), 1, "none"));
		// This expects id 2 to have no roles attribute, so the empty answer yields the default.
		assertEquals("none", realmUser.getStringAttr(realmUser.getRoleAttrName(), 2, "none"));
	}
}
