package com.parse;

// Parse may be initialised once per JVM: this lets each test's
// PostalotApplication initialise it again.
public class ParseTestReset {

	/**
	 * Placed in com.parse so it can reach ParseCorePlugins and ParsePlugins.
	 */
	public static void reset() {
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}

}
