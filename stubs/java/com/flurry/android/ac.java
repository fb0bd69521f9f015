package com.flurry.android;

/**
 * Plain stand-in for the Flurry agent's message-center type whose two accessors ActionTask calls.
 * The first reports false, so the second is never reached.
 */
class ac {

	static boolean access$2100(ac messageCenter) {
		return false;
	}

	static void access$2400(ac messageCenter) {
	}
}
