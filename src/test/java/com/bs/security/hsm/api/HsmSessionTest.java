/*
 * Checks that an HsmSession which can't start reports a nonzero code that ParseErrCode names, both
 * for a missing profile and for a port with nothing listening.
 */
package com.bs.security.hsm.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HsmSessionTest {

	private static void assertFailsDescribed(String profile) {
		HsmSession session = new HsmSession(profile);
		assertNotEquals(0, session.GetLastError());
		// The default branch of ParseErrCode starts with "Unknown", so this rules it out.
		assertFalse(HsmSession.ParseErrCode(session.GetLastError()).startsWith("Unknown"));
		session.ReleaseSession();
	}

	@Test
	public void profileNotOnClassPath() {
		assertFailsDescribed("no-such-profile.ini");
	}

	@Test
	public void nothingListening() {
		// hsm-closed.ini names local port 1
		assertFailsDescribed("hsm-closed.ini");
	}
}
