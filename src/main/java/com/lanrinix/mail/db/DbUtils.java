package com.lanrinix.mail.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DbUtils {

	/**
	 * Must match the character written after ESCAPE in appendLikeClause and the one inserted by
	 * escapeLikeCaluseValue.
	 */
	public final static String LIKE_CLAUSE_ESCAPE_CHAR = "/";

	private static String PERCENT_REPLACEMENT = LIKE_CLAUSE_ESCAPE_CHAR + "%";
	private static String UNDERSCORE_REPLACEMENT = LIKE_CLAUSE_ESCAPE_CHAR + "_";
	private static String ESCAPE_REPLACEMENT = LIKE_CLAUSE_ESCAPE_CHAR + LIKE_CLAUSE_ESCAPE_CHAR;

	private DbUtils() {
	}


	/**
	 * @param boolValue
	 * @return 1 if <b>true</b>, 0 otherwise
	 */
	public static int booleanToInt ( boolean boolValue ) {
		return boolValue ? 1 : 0;
	}

	/**
	 * @param intValue
	 * @return true if <b>intValue</b> > 0, false otherwise
	 */
	public static boolean intToBoolean ( int intValue ) {
		// Any positive value is true; zero and negatives are false.
		return intValue > 0;
	}


	/**
	 * Generate boolean field clause, for e.g. "field > 0".
	 *
	 * @param fieldName
	 * @return
	 */
	public static String getBooleanCondition ( String fieldName, boolean value ) {
		// True matches any positive value, false only exactly 0, so negative stored values satisfy
		// neither condition.
		return fieldName + ( value ? " > 0" : " = 0" );
	}

	/**
	 * @param stringValue
	 * @return Android Uri object or null when <b>stringValue</b> was null
	 */
	public static Uri stringToUri ( String stringValue ) {

		Uri uri = null;

		if ( stringValue != null ) {
			uri = Uri.parse(stringValue);
		}

		return uri;
	}


	/**
	 * Null is ignored and close failures are logged, never thrown.
	 */
	public static void close ( Cursor closeable ) {
		if ( closeable != null ) {
			try {
				closeable.close();
			} catch ( Exception ex ) {
				Log.w(TAG, "Problem while releasing db resources", ex );
			}
		}
	}

	public static void close ( SQLiteDatabase closeable ) {
		if ( closeable != null ) {
			try {
				closeable.close();
			} catch ( Exception ex ) {
				Log.w(TAG, "Problem while releasing db resources", ex );
			}
		}
	}

	public static void close ( SQLiteOpenHelper closeable ) {
		if ( closeable != null ) {
			try {
				closeable.close();
			} catch ( Exception ex ) {
				Log.w(TAG, "Problem while releasing db resources", ex );
			}
		}
	}

	/**
	 * Escape '%', '_', '/' characters in a LIKE clause argument. You should use
	 * appendLikeClause method to generate proper sql code.
	 *
	 * @param likeArg
	 * @return
	 */
	public static String escapeLikeCaluseValue ( String likeArg ) {
		// The escape character must be doubled first, or the slashes added for % and _ would be
		// doubled too. Example: 50%_a/b becomes 50/%/_a//b. A null argument throws.
		return likeArg.replaceAll(LIKE_CLAUSE_ESCAPE_CHAR, ESCAPE_REPLACEMENT )
			.replaceAll("%", PERCENT_REPLACEMENT )
			.replaceAll("_", UNDERSCORE_REPLACEMENT );
	}

	/**
	 * Generate proper SQL query code for LIKE clause with escaped likeArg value.
	 *
	 * @param sb
	 * @param likeArg
	 */
	public static void appendLikeClause ( StringBuilder sb, String likeArg ) {
		sb.append(" LIKE ");
		// Wraps the value in single quotes and doubles any embedded quote, so it stays one SQL
		// literal.
		DatabaseUtils.appendEscapedSQLString(sb, escapeLikeCaluseValue ( likeArg ) );
		sb.append(" ESCAPE '").append(LIKE_CLAUSE_ESCAPE_CHAR).append("'");
	}


	private static final String TAG = DbUtils.class.getSimpleName();

}
