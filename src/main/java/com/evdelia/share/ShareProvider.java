package com.evdelia.share;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the deck pictures read-only from a folder in the app's cache.
 */
public final class ShareProvider extends ContentProvider {
	/** the pictures live in a folder of their own under the cache */
	static final String FOLDER = "shared";
	static final String PNG = "image/png";
	static final String AUTHORITY_SUFFIX = ".badlands.share";

	private static final String[] COLUMNS = new String[] {
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE
	};

	static String authority(Context context) {
		return context.getPackageName() + AUTHORITY_SUFFIX;
	}

	/**
	 * Both ends must resolve the folder the same way, so it has one address.
	 */
	static File folder(Context context) {
		return new File(context.getCacheDir(), FOLDER);
	}

	/**
	 * The file a name points at, or null when it does not point directly inside the folder. Canonical paths, so that neither the name nor a link can lead out of the folder.
	 */
	static File contained(File folder, String name) throws IOException {
		if (name == null || name.isEmpty()) {
			return null;
		}
		File canonicalFolder = folder.getCanonicalFile();
		File canonicalFile = new File(canonicalFolder, name).getCanonicalFile();
		// The parent must be the folder itself. "../x" resolves into the cache with the cache as
		// parent, "a/b" lands in a subfolder, and "." is the folder itself, so all three give
		// null.
		return canonicalFolder.equals(canonicalFile.getParentFile()) ? canonicalFile : null;
	}

	/**
	 * The address the provider serves a name at.
	 */
	static Uri uriFor(Context context, String name) {
		return new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(authority(context))
				.appendPath(name)
				.build();
	}

	/**
	 * Refuses to come up exported or without URI permission grants.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// This is checked on every start, so a registration that is exported or lacks grants fails
		// loudly instead of serving.
		if (info.exported) {
			throw new SecurityException("the share provider must not be exported");
		}
		if (!info.grantUriPermissions) {
			throw new SecurityException("the share provider must grant URI permissions");
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every address is answered as a PNG, whether or not a file is there.
		return PNG;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = served(uri);
		} catch (FileNotFoundException e) {
			// null answers "not a thing here"
			return null;
		}
		if (projection == null) {
			// Without a projection both columns are given, name then size.
			projection = COLUMNS;
		}
		String[] names = new String[projection.length];
		Object[] values = new Object[projection.length];
		int n = 0;
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				names[n] = OpenableColumns.DISPLAY_NAME;
				values[n++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(column)) {
				names[n] = OpenableColumns.SIZE;
				values[n++] = file.length();
			}
		}
		// Unknown columns are skipped, so the arrays are cut to those filled. Asking only for
		// unknown columns gives one row with no columns.
		names = Arrays.copyOfRange(names, 0, n);
		values = Arrays.copyOfRange(values, 0, n);
		MatrixCursor rows = new MatrixCursor(names, 1);
		rows.addRow(values);
		return rows;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only an exact "r" passes, so "rw", "w" and "rt" are all refused.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("deck pictures are read-only: " + uri);
		}
		return ParcelFileDescriptor.open(served(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("deck pictures are read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("deck pictures are read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("deck pictures are read-only");
	}

	/**
	 * Only a single segment reaches in, so no address can climb or nest a path out of the folder.
	 */
	private File served(Uri uri) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		// An empty path has no segments and a nested one has more, and both are refused.
		if (segments.size() != 1) {
			throw new FileNotFoundException("not a deck picture: " + uri);
		}
		File file;
		try {
			file = contained(folder(getContext()), segments.get(0));
		} catch (IOException e) {
			// an address we cannot resolve points at nothing we serve, which is what not found says
			throw new FileNotFoundException("not a deck picture: " + uri);
		}
		// A missing file or a directory is not served.
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("not a deck picture: " + uri);
		}
		return file;
	}
}
