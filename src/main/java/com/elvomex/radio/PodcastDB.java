package com.elvomex.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvomex.rssparser.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the database, saves and pulls podcasts and
 * favourite podcasts
 * 
 */
public class PodcastDB {

	/** The single instance. */
	private static PodcastDB podCastDB;
	/** The Constant DATABASE_VERSION. */
	private static final int DATABASE_VERSION = PodcastPlayer.database_version;
	/**
	 * Changing the name, table or column names needs a higher DATABASE_VERSION, whose onUpgrade
	 * recreates both tables.
	 */
	private static final String DATABASE_NAME = "database.db";
	private static final String PODCAST = "podcast";
	private static final String ID = "_id";
	private static final String TITLE = "title";
	private static final String ABOUT = "about";
	private static final String DESCRIPTION = "description";
	private static final String URL = "url";
	private static final String FILESIZE = "filesize";
	private static final String TYPE = "filetype";
	private static final String DATE = "pubDate";
	private static final String FAVORITE_POD = "favorites";
	private SQLiteDatabase sqLiteDatabase;
	private DatabaseHelper database;
	private Context context;

	/**
	 * If opening fails the exception is only printed and sqLiteDatabase stays null.
	 */
	private PodcastDB(Context context) {
		try {
			database = new DatabaseHelper(context);
			this.context = context;
			sqLiteDatabase = database.getWritableDatabase();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the single instance of PodCastDB.
	 * 
	 * @return single instance of PodCastDB
	 */
	public static PodcastDB getInstance(Context context) {
		// The context from the first call is kept; later contexts are ignored until removeInstance
		// clears the instance.
		if (podCastDB == null) {
			podCastDB = new PodcastDB(context);
		}
		return podCastDB;
	}
	/**
     * removes the single instance of PodCastDB if its available.
     */
    public void removeInstance() {
        // Does not close the connection; call closeDataBase first if the open database should be
        // released.
        podCastDB = null;
    }
	public void closeDataBase() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
        if (database != null) {
            database.close();
        }
    }

	/**
	 * Checks if is value exists.
	 * 
	 * @param tableName
	 *            the table name
	 * @param columnName
	 *            the column name
	 * @param columnValue
	 *            the column value
	 * @return true, if is value exists
	 */
	public boolean isValueExists(String tableName, String columnName,
			String columnValue) {
		// The value is bound as a parameter, but the table and column names are concatenated into
		// SQL, so callers pass constants. True when any row matches.
		Cursor tempCursor = sqLiteDatabase.query(tableName, null,
				columnName + "=?", new String[] { columnValue }, null, null,
				null, null);
		if (tempCursor == null) {
			return false;
		} else {
			boolean exists = tempCursor.getCount() != 0;
			tempCursor.close();
			return exists;
		}
	}

	/**
	 * Save the podcasts to the database.
	 * 
	 * @param podcasts list of podcasts
	 * @see com.elvomex.rssparser.Message
	 */
	public void savePodCasts(List<Message> podcasts) {
		try {
			for (int i = 0; i < podcasts.size(); i++) {
				savePodCast(podcasts.get(i));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	/**
	 * Saves a single podcast to the database.
	 *
	 * @param podcast the single podcast
	 */
	public void savePodCast(Message podcast) {
		// Inserts only when the URL is not stored yet, so saving a feed again leaves existing rows
		// unchanged.
		if (!isValueExists(PODCAST, URL, podcast.getUrl())) {
			ContentValues initialValues = new ContentValues();
			try {
				initialValues.put(TITLE, podcast.getTitle());
				initialValues.put(DESCRIPTION, podcast.getDescription());
				initialValues.put(URL, podcast.getUrl());
				initialValues.put(FILESIZE, podcast.getFileSize());
				initialValues.put(TYPE, podcast.getType());
				initialValues.put(URL, podcast.getUrl());
				// The date is stored in whole seconds and readers multiply by 1000; e.g. 1,500,999
				// ms is stored as 1,500 and read back as 1,500,000.
				initialValues.put(DATE, podcast.getDateMilli() / 1000);
				initialValues.put(ABOUT, podcast.getAbout());
				sqLiteDatabase.insert(PODCAST, null, initialValues);
			} catch (NullPointerException ne) {
				// After a NullPointerException the database is reopened and the insert retried
				// once; a failure in the retry is not caught here and, from savePodCasts, ends the
				// loop over the remaining items.
				sqLiteDatabase = database.getWritableDatabase();
				sqLiteDatabase.insert(PODCAST, null, initialValues);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Read all saved podcasts from the database and create a list of podcasts
	 * 
	 * @return list of podcasts from the database
	 * @see com.elvomex.rssparser.Message
	 */
	public List<Message> readAllPodCast() {
		List<Message> list = new ArrayList<Message>();
		Message message;
		try {
			String[] file_List = new FileCache(context).getListFile();
			String[] favList = getAllFavorits();
			// Newest first by stored date.
			Cursor allRows = sqLiteDatabase.query(PODCAST, new String[] { ID, TITLE,
					DESCRIPTION, URL, FILESIZE, TYPE, DATE, ABOUT }, null,
					null, null, null, DATE+" DESC");
			if (allRows != null) {
				if (allRows.moveToFirst()) {

					do {
						message = new Message();
						// Indexes follow the projection order above: 1 title through 7 about;
						// index 0 is _id and unused.
						message.setTitle(allRows.getString(1));
						message.setDescription(allRows.getString(2));
						message.setUrl(allRows.getString(3));
						message.setFileSize(allRows.getString(4));
						message.setType(allRows.getString(5));
						message.setDate(allRows.getLong(6) * 1000);
						message.setAbout(allRows.getString(7));
						// Download and favourite flags come from suffix matching against the cache
						// file names and the favourite URLs.
						message.setDownload(isExist(file_List,
								allRows.getString(3)));
						message.setFavrorite(isExist(favList,
								allRows.getString(3)));
						list.add(message);
					} while (allRows.moveToNext());
				}
				if (!allRows.isClosed()) {
					allRows.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Removes all podcast from the database
	 */
	public void removeAllPodCast() {
		try {
			sqLiteDatabase.delete(PODCAST, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets a array of all favourite urls
	 * 
	 * @return the all favourite podcasts
	 */
	private String[] getAllFavorits() {
		int i = 0;
		String[] s = null;
		try {
			Cursor cursor = sqLiteDatabase.rawQuery("select * from "
					+ FAVORITE_POD, null);
			if (cursor != null) {
				// Sized to the row count; the result is null when the query throws, which isExist
				// treats as an empty list.
				s = new String[cursor.getCount()];
				if (cursor.moveToFirst()) {
					do {
						// Column 1 is url in the favorites table (_id, url).
						s[i] = cursor.getString(1);
						i++;
					} while (cursor.moveToNext());
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return s;
	}

	/**
	 * check if the url ends with any entry of the list
	 * 
	 * @param list
	 * @param url
	 * @return true if a matching entry exists, false otherwise
	 */
	private boolean isExist(String[] list, String url) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (url.endsWith(list[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * save favourite to the database
	 * 
	 * @param url
	 * @return true if successful and false if an error occurred
	 */
	public boolean saveFavorite(String url) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(URL, url);
			// insert reports a duplicate URL through its return value, which is not checked, so
			// true only means no exception reached this point.
			sqLiteDatabase.insert(FAVORITE_POD, null, initialValues);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes a favourite
	 * 
	 * @param url
	 */
	public void removeFavorite(String url) {
		try {
			sqLiteDatabase.delete(FAVORITE_POD, URL + "=?",
					new String[] { url });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * check if a podcast Exists in favourite
	 * 
	 * @param url
	 * @return true if exists and false if podcast does not exist
	 */
	public boolean isFavorite(String url) {
		try {
			// Any exception, including a missing table, yields false.
			Cursor cs = sqLiteDatabase.rawQuery("select count(*) from "
					+ FAVORITE_POD + " where " + URL + "=?", new String[] { url });
			cs.moveToFirst();
			int count = cs.getInt(0);
			cs.close();
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Read all favourite podcasts
	 * 
	 * @return list of podcasts
	 */
	public List<Message> readAllFavorite() {
		try {
			String[] file_List = new FileCache(context).getListFile();
			Cursor allRows;
			List<String> urls = new ArrayList<String>();
			allRows = sqLiteDatabase.rawQuery("select * from " + FAVORITE_POD,
					null);
			if (allRows != null) {
				if (allRows.moveToFirst()) {
					do {
						urls.add(allRows.getString(1));
					} while (allRows.moveToNext());
				}
				if (!allRows.isClosed()) {
					allRows.close();
				}
			}

			List<Message> list = new ArrayList<Message>();

			// One query per favourite URL; favourites with no matching podcast row are left out,
			// and the list follows favorites table order rather than overall date order.
			for (int i = 0; i < urls.size(); i++) {
				allRows = sqLiteDatabase.query(PODCAST, new String[] { ID,
						TITLE, DESCRIPTION, URL, FILESIZE, TYPE, DATE, ABOUT },
						URL + "=?", new String[] { urls.get(i) }, null, null,
						DATE+" DESC");
				if (allRows != null) {
					if (allRows.moveToFirst()) {
						do {
							list.add(new Message(allRows.getString(1), allRows
									.getString(2), allRows.getString(3), allRows
									.getString(4), allRows.getString(5),
									allRows.getLong(6) * 1000, allRows
											.getString(7), isExist(file_List,
											allRows.getString(3)), true));
						} while (allRows.moveToNext());
					}
					if (!allRows.isClosed()) {
						allRows.close();
					}
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<Message>();
	}

	/**
	 * Read all downloaded podcasts and build a list
	 * 
	 * @return list of podcasts
	 */
	public List<Message> readAllDownload() {
		try {
			String[] file_List = new FileCache(context).getListFile();
			String[] fav_List = getAllFavorits();
			List<Message> list = new ArrayList<Message>();
			if (file_List != null) {
				Cursor allRows;
				for (int i = 0; i < file_List.length; i++) {
					// LIKE with a leading % matches URLs ending in the file name; SQLite LIKE
					// ignores ASCII case, and % or _ in a file name act as wildcards.
					allRows = sqLiteDatabase.query(PODCAST, new String[] { ID,
							TITLE, DESCRIPTION, URL, FILESIZE, TYPE, DATE,
							ABOUT }, URL + " Like ?",
							new String[] { "%" + file_List[i] }, null, null,
							DATE+" DESC");
					if (allRows != null) {
						if (allRows.moveToFirst()) {
							do {
								list.add(new Message(allRows.getString(1),
										allRows.getString(2),
										allRows.getString(3),
										allRows.getString(4),
										allRows.getString(5),
										allRows.getLong(6) * 1000, allRows
												.getString(7), true, isExist(
												fav_List,
												allRows.getString(3))));
							} while (allRows.moveToNext());
						}
						if (!allRows.isClosed()) {
							allRows.close();
						}
					}
				}
			}
			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<Message>();
	}

	public Message readMessage(String url) {
		try {
			Message message = new Message();
			Cursor allRows = sqLiteDatabase.query(PODCAST, new String[] { ID,
					TITLE, DESCRIPTION, URL, FILESIZE, TYPE, DATE, ABOUT },
					URL + "=?", new String[] { url }, null, null, null, null);
			if (allRows != null) {
				if (allRows.moveToFirst()) {
					message = new Message(allRows.getString(1),
							allRows.getString(2), allRows.getString(3),
							allRows.getString(4), allRows.getString(5),
							allRows.getLong(6) * 1000, allRows.getString(7));
				}
				if (!allRows.isClosed()) {
					allRows.close();
				}
			}
			// Returns an empty Message, never null, when no row matches or the query fails.
			return message;
		} catch (Exception e) {
		}
		return new Message();

	}

	/**
	 * The Class DatabaseHelper.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new database helper.
		 * 
		 * @param context
		 *            the context
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * on create table method
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The date column falls back to its default only when an insert omits it; savePodCast
			// always supplies one.
			db.execSQL("CREATE TABLE " + PODCAST + "( " + ID
					+ "  INTEGER PRIMARY KEY, " + TITLE
					+ " TEXT UNIQUET," + DESCRIPTION
					+ "  TEXT," + URL
					+ "  TEXT UNIQUET," + FILESIZE
					+ "  TEXT," + TYPE
					+ "  TEXT," + DATE
					+ " INTEGER NOT NULL DEFAULT '1297728000'," + ABOUT
					+ " TEXT )");

			// The url column is UNIQUE, so a URL can be a favourite only once.
			db.execSQL("CREATE TABLE " + FAVORITE_POD + "( " + ID
					+ "  INTEGER PRIMARY KEY, " + URL + " TEXT UNIQUE )");
		}

		/**
		 * on update table method
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion) {
			// Any version change drops both tables, losing stored podcasts and all favourites.
			db.execSQL("DROP TABLE IF EXISTS " + PODCAST);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_POD);
			onCreate(db);
		}

	}
}
