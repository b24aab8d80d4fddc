package com.evdelia.share;

public final class R {
	private R() {}
}
