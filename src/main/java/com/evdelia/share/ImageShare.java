/*
 * Writes a PNG into the cache folder that ShareProvider serves, then hands its content address to
 * the UI thread, either as a send chooser or as the primary clip. The written method checks and
 * stores the bytes and yields the address, or null on any failure. The onUiThread method posts the
 * hand off and blocks the caller until it finishes, or until a grace passes without it starting.
 * Each public method returns true only when the file was written and the hand off ran without
 * throwing.
 */
package com.evdelia.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImageShare {
	private ImageShare() {}

	/**
	 * One action for the UI thread; any exception it throws counts as a failed hand off.
	 */
	private interface Handing {
		void hand();
	}

	private static final String TAG = "BadlandsShare";
	/**
	 * Grace for the UI thread to start the hand off; once started, the wait is unbounded.
	 */
	private static final long UI_WAIT_SECONDS = 10;
	// states of a hand off to the UI thread
	private static final int WAITING = 0;
	private static final int RUNNING = 1;
	private static final int ABANDONED = 2;

	public static boolean share(final Activity activity, final byte[] png, final String name) {
		final Uri uri = written(activity, png, name);
		return uri != null && onUiThread(activity, "share", new Handing() {
			@Override
			public void hand() {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType(ShareProvider.PNG);
				send.putExtra(Intent.EXTRA_STREAM, uri);
				// Clip data lets the read grant flag apply to this URI as well as to the stream
				// extra.
				send.setClipData(ClipData.newRawUri(null, uri));
				send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent chooser = Intent.createChooser(send, null);
				// the chooser carries the read grant as well
				chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(chooser);
			}
		});
	}

	public static boolean copy(final Activity activity, final byte[] png, final String name) {
		final Uri uri = written(activity, png, name);
		return uri != null && onUiThread(activity, "copy", new Handing() {
			@Override
			public void hand() {
				ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard == null) {
					throw new IllegalStateException("no clipboard");
				}
				// The clip label is the file name, the single path segment of the address.
				clipboard.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), uri.getLastPathSegment(), uri));
			}
		});
	}

	/**
	 * An existing file of the same name is overwritten; null or empty bytes give null without
	 * logging.
	 */
	private static Uri written(Context context, byte[] png, String name) {
		if (png == null || png.length == 0) {
			return null;
		}
		try {
			File folder = ShareProvider.folder(context);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("the folder " + folder + " could not be made");
			}
			File file = ShareProvider.contained(folder, name);
			if (file == null) {
				throw new IOException("not a name in the shared folder: " + name);
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(png);
			} finally {
				out.close();
			}
			// Uses the canonical file's name, so the address has exactly the one segment that the
			// provider's lookup accepts.
			return ShareProvider.uriFor(context, file.getName());
		} catch (Exception e) {
			Log.w(TAG, "the deck's picture was not written", e);
			return null;
		}
	}

	/**
	 * Runs the hand off on the UI thread and waits for it. If the UI thread has not started it within the grace, the hand off is abandoned and will not run later.
	 */
	private static boolean onUiThread(final Activity activity, final String doing, final Handing handing) {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicInteger state = new AtomicInteger(WAITING);
		// A one-element array, since the anonymous runnable can only capture final locals.
		final boolean[] handed = new boolean[] { false };
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// an abandoned hand off must not run after the wait gave up
					if (!state.compareAndSet(WAITING, RUNNING)) {
						return;
					}
					try {
						handing.hand();
						handed[0] = true;
					} catch (Exception e) {
						Log.w(TAG, "the deck's picture was not handed on (" + doing + ")", e);
					} finally {
						done.countDown();
					}
				}
			});
			// If the wait times out but the swap fails, the UI thread has already set RUNNING, so
			// control falls through to the unbounded wait.
			if (!done.await(UI_WAIT_SECONDS, TimeUnit.SECONDS) && state.compareAndSet(WAITING, ABANDONED)) {
				Log.w(TAG, "the UI thread did not take the deck's picture (" + doing + ")");
				return false;
			}
			// the hand off has started; wait for it to finish
			done.await();
			// Reading this after the latch releases sees the UI thread's write.
			return handed[0];
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Stops a not-yet-started hand off from running; one already running finishes, but its
			// result is ignored.
			state.compareAndSet(WAITING, ABANDONED);
			return false;
		} catch (Exception e) {
			Log.w(TAG, "the deck's picture was not handed on (" + doing + ")", e);
			return false;
		}
	}
}
