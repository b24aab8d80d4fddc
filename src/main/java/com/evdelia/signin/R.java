package com.evdelia.signin;

public final class R {
	private R() {}
}
