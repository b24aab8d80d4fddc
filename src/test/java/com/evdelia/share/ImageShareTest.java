/*
 * Checks ImageShare.share and copy, and the ShareProvider they hand URIs out from, all through the
 * activity's ContentResolver. A share must start a chooser around an image/png ACTION_SEND whose
 * stream reads back the same bytes, a copy must put a readable URI on the clipboard, and bad input
 * must start and copy nothing. The provider tests expect it to serve only reads of one path
 * segment, and attachInfo to throw unless the registration is unexported and grants URI
 * permissions. read() opens a URI and collects all its bytes.
 */
package com.evdelia.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageShareTest {
	/**
	 * These bytes need not form a whole image: the tests compare them byte for byte with what the
	 * provider returns, and their length of 11 with the SIZE column.
	 */
	private static final byte[] PNG = new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };

	private Activity activity;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		resolver = activity.getContentResolver();
	}

	@Test
	public void sharesThePictureThroughTheProvider() throws Exception {
		assertTrue(ImageShare.share(activity, PNG, "deck.png"));

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Android grants the URI read from the intent that is started, which is the chooser; the
		// inner send intent is expected to carry the flag too.
		assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		// The authority is the package name with .badlands.share added, and the file name is the
		// only path segment.
		assertEquals("content://com.evdelia.duel.badlands.share/deck.png", uri.toString());
		assertArrayEquals(PNG, read(uri));

		// A query with no projection is expected to give the display name and size columns of
		// OpenableColumns.
		try (Cursor row = resolver.query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("deck.png", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(PNG.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void copiesTheAddressToTheClipboard() throws Exception {
		assertTrue(ImageShare.copy(activity, PNG, "deck.png"));

		ClipData clip = ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		assertTrue(clip.getDescription().hasMimeType("image/png"));
		assertArrayEquals(PNG, read(clip.getItemAt(0).getUri()));
	}

	@Test
	public void refusesAnEmptyPictureAndNamesOutsideTheFolder() {
		// An empty array, a .. segment and a name with a slash are all refused.
		assertFalse(ImageShare.share(activity, new byte[0], "deck.png"));
		assertFalse(ImageShare.share(activity, PNG, "../x"));
		assertFalse(ImageShare.copy(activity, PNG, "a/b"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A refused copy leaves the clipboard empty.
		assertFalse(((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
	}

	@Test
	public void providerServesOnlyReadsOfOneSegment() throws Exception {
		assertTrue(ImageShare.share(activity, PNG, "deck.png"));
		Uri uri = ShareProvider.uriFor(activity, "deck.png");

		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
		// Write modes are refused at the file level with FileNotFoundException, unlike the row
		// operations above.
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));

		// root has no path segment and nested has two; query gives null for both.
		Uri root = uri.buildUpon().path("").build();
		Uri nested = uri.buildUpon().appendPath("deck.png").build();
		assertNull(resolver.query(root, null, null, null, null));
		assertNull(resolver.query(nested, null, null, null, null));
		assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(nested));
		// A name that was never written gives FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(ShareProvider.uriFor(activity, "none.png")));
	}

	@Test
	public void providerRefusesARegistrationThatIsExportedOrGrantsNothing() {
		ProviderInfo exported = new ProviderInfo();
		exported.exported = true;
		exported.grantUriPermissions = true;
		// An exported registration throws even though it grants URI permissions.
		assertThrows(SecurityException.class, () -> new ShareProvider().attachInfo(activity, exported));

		ProviderInfo grantless = new ProviderInfo();
		// A default ProviderInfo is unexported but grants nothing, and it throws too.
		assertThrows(SecurityException.class, () -> new ShareProvider().attachInfo(activity, grantless));
	}

	private byte[] read(Uri uri) throws Exception {
		try (InputStream in = resolver.openInputStream(uri)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo copies until the end of the stream.
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
