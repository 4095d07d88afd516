/*
 * Finds the EXIF orientation of an image given by a Uri and turns it into a rotation matrix.
 * getOrientation first asks the media content provider for the stored angle, mapped to an EXIF
 * orientation code. Only when that yields 0 does it fall back to scanning the first bytes of the
 * image stream by hand. The result feeds getTransformationMatrix, which maps the three rotation
 * codes to a rotation. Each lookup returns 0 when nothing usable is found.
 */
package com.zalverex.run.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtil {
	private ExifUtil() {
	}

	public static int getOrientation(Context context, Uri photoUri) {
		// 1: Try from the database
		int result = 0;
		if (photoUri != null) {
			result = getExifOrientationFromDatabase(context, photoUri);
			// The database path returns 1 for any row it reads, even an unknown angle, so the
			// stream is read only for non-media Uris or when the query fails or finds no row.
			if (result == 0) {
				// 2. Try from the bitmap/file itself
				result = getExifOrientationFromStream(context, photoUri);
			}
		}
		return result;
	}

	/**
	 * Get image orientation from a stream
	 * 
	 * @param photoUri
	 *            image's Uri
	 * @return the rotation<br/>
	 *         Possible values:
	 *         <ul>
	 *         <li>ExifInterface.ORIENTATION_NORMAL = 1</li>
	 *         <li>ExifInterface.ORIENTATION_ROTATE_90 = 6</li>
	 *         <li>ExifInterface.ORIENTATION_ROTATE_180 = 3</li>
	 *         <li>ExifInterface.ORIENTATION_ROTATE_270 = 8</li>
	 *         <ul>
	 */
	private static int getExifOrientationFromStream(Context context, Uri photoUri) {
		int orientation = 0;
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			try {
				InputStream is = cr.openInputStream(photoUri);
				if (is != null) {
					// Only the first 100 bytes are read, so an orientation stored later in the
					// file is not found and 0 is returned; a short read or -1 is bounded by length
					// in every loop below.
					byte[] exif = new byte[100];
					int length = is.read(exif, 0, 100);
					is.close();

					// The marker search starts at byte 6 and stops 4 bytes before the end of the
					// data read, so the four compared bytes stay in range.
					int pos = 6;
					boolean isHeaderFound = false;
					while (pos < length - 4 && !isHeaderFound) {
						if (exif[pos] == 0x45 /* E */&& exif[pos + 1] == 'x' && exif[pos + 2] == 'i'
								&& exif[pos + 3] == 'f') {
							isHeaderFound = true;
						}
						pos++;
					}

					boolean intelEndian = false;
					boolean isFirstByteOfEndianDataFound = false;
					if (isHeaderFound) {
						// Skips past the marker before looking for the two-byte byte-order mark,
						// II for little-endian data and MM for big-endian data.
						pos += 5;
						while (pos < length - 2 && !isFirstByteOfEndianDataFound) {
							if (exif[pos] == 0x49 /* I */&& exif[pos + 1] == 'I') {
								intelEndian = true;
								isFirstByteOfEndianDataFound = true;
							} else if (exif[pos] == 0x4d /* M */&& exif[pos + 1] == 'M') {
								intelEndian = false;
								isFirstByteOfEndianDataFound = true;
							}
							pos++;
						}
					}

					boolean isValueFound = false;
					boolean isExifTagFound = false;
					if (isFirstByteOfEndianDataFound) {
						// After the loop pos is one past the mark's first byte, so this moves it
						// to four bytes after the mark's start; little-endian data is checked
						// there, big-endian data three bytes further on.
						pos += 3;
						if (intelEndian) {
							if (exif[pos] == 0x08) {
								isExifTagFound = true;
							}
						} else {
							if (exif[pos + 3] == 0x08) {
								isExifTagFound = true;
							}
						}

						if (isExifTagFound) {
							// Slides one byte at a time looking for an eight-byte pattern ordered
							// by the detected mark; the value is the byte right after it for
							// little-endian data and the second byte after it for big-endian data.
							while (pos < length - 10 && !isValueFound) {
								if (intelEndian) {
									if (exif[pos] == 0x12 && exif[pos + 1] == 0x1 && exif[pos + 2] == 0x3
											&& exif[pos + 3] == 0x0 && exif[pos + 4] == 0x1 && exif[pos + 5] == 0x0
											&& exif[pos + 6] == 0x0 && exif[pos + 7] == 0x0) {
										isValueFound = true;
										orientation = exif[pos + 8];
									}
								} else {
									if (exif[pos] == 0x1 && exif[pos + 1] == 0x12 && exif[pos + 2] == 0x0
											&& exif[pos + 3] == 0x3 && exif[pos + 4] == 0x0 && exif[pos + 5] == 0x0
											&& exif[pos + 6] == 0x0 && exif[pos + 7] == 0x1) {
										isValueFound = true;
										orientation = exif[pos + 9];
									}
								}
								pos++;
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				Log.e("ExifUtil", "File not found: " + photoUri.toString());
			} catch (IOException e) {
				Log.e("ExifUtil", "Failed to read file: " + photoUri.toString());
			}
		}

		return orientation;
	}
	
	/**
	 * Get image orientation from the database. If not possible return
	 * <code>0</code><br/>
	 * Possible values:
	 * <ul>
	 * <li>{@link ExifInterface#ORIENTATION_NORMAL
	 * ExifInterface.ORIENTATION_NORMAL} = 1</li>
	 * <li>{@link ExifInterface#ORIENTATION_ROTATE_90
	 * ExifInterface.ORIENTATION_ROTATE_90} = 6</li>
	 * <li>{@link ExifInterface#ORIENTATION_ROTATE_180
	 * ExifInterface.ORIENTATION_ROTATE_180} = 3</li>
	 * <li>{@link ExifInterface#ORIENTATION_ROTATE_270
	 * ExifInterface.ORIENTATION_ROTATE_270} = 8</li>
	 * <ul>
	 * 
	 * @param photoUri
	 *            image's Uri
	 * @return the rotation
	 */
	private static int getExifOrientationFromDatabase(Context context, Uri photoUri) {
		int result = 0;
		// Only Uris whose authority is media are queried; any other Uri returns 0 here, so the
		// caller falls back to the stream.
		if (!isMediaUri(photoUri)) {
			return result;
		}
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			Cursor c = null;
			try {
				String[] column = { "orientation" };
				c = context.getContentResolver().query(photoUri, column, null, null, null);
				if (c != null && c.moveToFirst()) {
					int degrees = c.getInt(0);
					result = angleToExifOrientation(degrees);
				}
			} catch (Exception e) {
				// Failed to read orientation from the database.
			} finally {
				// The cursor is closed on every path, including when the query throws.
				if (c != null) {
					c.close();
				}
			}
		}
		return result;
	}
	
	private static int angleToExifOrientation(int degrees) {
		// For example 90 maps to ORIENTATION_ROTATE_90, while an angle not listed, such as 45,
		// falls through to ORIENTATION_NORMAL.
		switch (degrees) {
		case 0:
			return ExifInterface.ORIENTATION_NORMAL;
		case 90:
			return ExifInterface.ORIENTATION_ROTATE_90;
		case 180:
			return ExifInterface.ORIENTATION_ROTATE_180;
		case 270:
			return ExifInterface.ORIENTATION_ROTATE_270;
		}
		return ExifInterface.ORIENTATION_NORMAL;
	}

	/**
	 * @param uri
	 * @return <code>true</code> if <code>uri</code> is a media uri.
	 */
	private static boolean isMediaUri(Uri uri) {
		return "media".equals(uri.getAuthority());
	}
	
	public static Matrix getTransformationMatrix(int orientation) {

        Matrix matrix = new Matrix();
        // ORIENTATION_NORMAL and any unlisted value, including 0, leave the matrix as identity.
        switch (orientation){
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270f);
                break;
        }

        return matrix;
    }
}
