/*
 * Opens and keeps one SQLCipher-encrypted database per signed-in user, builds or upgrades its
 * schema, and backs it up to and restores it from an external copy. getHelper creates a single
 * shared instance. Its constructor resolves the per-user file path, opens the file (first
 * restoring it from the external backup when the local file is missing), and then runs onCreate or
 * onUpgrade inside one transaction before stamping the version. The schema is the base CREATE
 * statements plus the ordered PATCHES array, whose length is the schema version. Almost every
 * other method forwards to a table-specific helper class with the cached connection in db;
 * closeDatabase drops that connection and getReadWriteDatabase reopens it on the next call.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.prirenia.doctorassistant.HealogramApplication;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.CaseFacet;
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.model.Facet;
import com.prirenia.doctorassistant.model.FacetValue;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.PatientFilterConstraint;
import com.prirenia.doctorassistant.model.User;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Calls onCreate and onUpgrade itself from the constructor, on a connection opened by its own
 * getDatabase, rather than leaving version handling to the base class's open calls.
 */
public class HealoSQLiteHelper extends SQLiteOpenHelper {

  /**
   * The constructor and the base class are given PATCHES.length rather than this constant; the
   * array holds 27 patches, so both name the same schema version.
   */
  private static final int DATABASE_VERSION = 27;
  /**
   * Only the file name; setDatabasePath and setBackupDatabasePath place it inside directories
   * named after the user id, so each user gets a separate encrypted file.
   */
  private static final String DATABASE_NAME = "healodb.db";

    /**
     * onCreate runs the nine base CREATE statements from here through form, then applies every
     * patch. A column added only to these strings would never reach an existing database, because
     * upgrades run patches only.
     */
    private static final String CREATE_TABLE_USER      = "CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY, email TEXT NOT NULL, first_name TEXT NOT NULL, last_name TEXT NOT NULL, sex TEXT,alert_time TEXT);";


    private static final String CREATE_TABLE_PATIENTS = "CREATE TABLE IF NOT EXISTS patients (id INTEGER PRIMARY KEY, user_id INTEGER, is_hiden INTEGER DEFAULT 1, is_sync INTEGER DEFAULT 1, description TEXT, first_name TEXT, sync_token LONG, last_version_id LONG, last_name TEXT,  FOREIGN KEY ( user_id ) REFERENCES user (id ) ON DELETE CASCADE);";

    /**
     * The primary key is the pair (id, user_id), so the same case id can be stored once for each
     * user. last_version_id is declared here as well.
     */
    private static final String CREATE_TABLE_CASES     = "CREATE TABLE IF NOT EXISTS cases (id INTEGER, user_id INTEGER, last_version_id LONG, check_offline INTEGER DEFAULT 1, is_hiden INTEGER DEFAULT 0, patient_id INTEGER, is_download_case INTEGER DEFAULT 0, is_download_case_nodes INTEGER DEFAULT 0, is_download_gallery INTEGER DEFAULT 0, checkin_schedule TEXT , case_sync_token TEXT , title TEXT , sub_title TEXT , status TEXT , initial_picture TEXT, initial_picture_id INTEGER DEFAULT 0, active INTEGER DEFAULT 0, question_set_id INTEGER, start_date TEXT, end_date TEXT, created_at TEXT, updated_at TEXT, first_checkin_date TEXT, last_checkin_date TEXT, status_text TEXT, initial_status_text TEXT, alert_interval_seconds INTEGER, checkin_count INTEGER, alerts INTEGER DEFAULT 0, ask_initial_questions INTEGER DEFAULT 0, mobile_gallery_enabled INTEGER DEFAULT 0, is_reminder_set TEXT, should_set_reminder TEXT, next_check_in_date_millis INTEGER DEFAULT 0,  PRIMARY KEY (id,user_id)  FOREIGN KEY (user_id) REFERENCES user (id) ON DELETE CASCADE);";
    /**
     * New notes start as 'unread' unless the insert gives read_unread a value.
     */
    private static final String CREATE_TABLE_CASE_NOTES= "CREATE TABLE IF NOT EXISTS case_notes (id INTEGER PRIMARY KEY, note_type TEXT NOT NULL, user_id INTEGER, user_type TEXT, body TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, case_id INTEGER, user TEXT NOT NULL, display_text TEXT, read_unread TEXT DEFAULT 'unread');";

    /**
     * Inserting a second row with the same key and case id replaces the earlier one, so a case
     * holds at most one value per facet key. For example, writing key "stage" twice for case 7
     * leaves only the latest value.
     */
    private static final String CREATE_TABLE_CASE_FACET= "CREATE TABLE IF NOT EXISTS case_facet (case_facet_key TEXT, case_facet_value TEXT, case_facet_case_id INTEGER, UNIQUE(case_facet_key, case_facet_case_id) ON CONFLICT REPLACE);";

    /**
     * Facets are unique per (title, parent name); a repeated insert of the same pair overwrites
     * the older row.
     */
    private static final String CREATE_TABLE_FACET     = "CREATE TABLE IF NOT EXISTS facet (facet_title TEXT, facet_id TEXT, facet_parent_name TEXT,facet_parent_id TEXT, UNIQUE(facet_title, facet_parent_name) ON CONFLICT REPLACE);";

    /**
     * A value is identified by its name together with its parent and grandparent names. Duplicates
     * of that triple replace the existing row rather than failing.
     */
    private static final String CREATE_TABLE_FACET_VALUES = "CREATE TABLE IF NOT EXISTS facet_values (facet_value_name TEXT, facet_value_parent_id TEXT, facet_value_parent_name TEXT, facet_value_grand_parent_name TEXT, facet_value_parent_title TEXT,  UNIQUE(facet_value_name, facet_value_parent_name, facet_value_grand_parent_name) ON CONFLICT REPLACE);";

    /**
     * There is no primary key, and case_id is TEXT even though it references the INTEGER id of
     * cases. Many of the columns that the checkin code uses are added later by patches.
     */
    private static final String CREATE_TABLE_CHECKINS = "CREATE TABLE IF NOT EXISTS checkins_case (checkin_id TEXT, checkin_user_id TEXT, case_sync_token TEXT, case_id TEXT, answers TEXT, date TEXT, comment TEXT, trace_points TEXT, is_deferred INTEGER, image_file_name TEXT, is_encryp_file INTEGER DEFAULT 0,  FOREIGN KEY (case_id ) REFERENCES cases ( id ));";
    /**
     * AUTOINCREMENT keeps form ids increasing and never reuses the id of a deleted row.
     */
    private static final String CREATE_TABLE_SYNC_FORM =  "CREATE TABLE IF NOT EXISTS form (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, sync_form_status INTEGER, user_id_sync_form TEXT, sync_token TEXT, auth_token TEXT, data_submit TEXT)";

    /**
     * Not run by onCreate; PATCHES[17] creates this table, and PATCHES[19] later adds url and
     * is_encrypted to it.
     */
    private static final String CREATE_TABLE_MEDIA = "CREATE TABLE IF NOT EXISTS media (id TEXT, user_id TEXT, checkin_sync_token TEXT, caseId TEXT, type TEXT, descriptionText TEXT, syncToken TEXT, isSyncedInt INTEGER, isReadyToSync INTEGER, isPrimary INTEGER, date TEXT, file_path TEXT);";


    /**
     * Created by PATCHES[19]. The string lacks descriptionText, which PATCHES[22] adds, so putting
     * that column here would make that later ALTER fail with a duplicate column on new installs.
     */
    private static final String CREATE_TABLE_PHOTO_MEDIA =
            "CREATE TABLE IF NOT EXISTS photo_media (id INTEGER PRIMARY KEY AUTOINCREMENT, case_id LONG, checkin_id TEXT, annotations TEXT, annotation_reference_dimensions TEXT, is_encrypted INTEGER, is_downloaded INTEGER, image_name TEXT, date LONG, photo_path TEXT);";

    /**
     * Created only through PATCHES[15], so fresh and upgraded databases get it the same way.
     */
    private static final String CREATE_TABLE_ACTION_LOG= "CREATE TABLE IF NOT EXISTS action_log (id INTEGER PRIMARY KEY AUTOINCREMENT, sync_token TEXT, event TEXT, object_type TEXT, object_id TEXT, data TEXT, date TEXT, is_synced INTEGER DEFAULT 0)";

    // PATCHES[i] upgrades the schema from version i to version i + 1
    private static final Patch[] PATCHES = new Patch[] {
            // version 0 to 1
    new Patch() {},
            //v1 to v2
        new Patch() {
    },
            //v2 to v3 adds
            new Patch() {
    },
            //v3 to v4 adds
            new Patch() {
            // Applied to a fresh database as well, right after onCreate has created patients.
            @Override
            public void apply( SQLiteDatabase database ) {
                //v4 updates the patients table
                database.execSQL( "alter table patients add signature_status text" );
            }

            @Override
            public void revert( SQLiteDatabase db ) {
            }
        },
            //v4 to v5 adds
        new Patch() {
            @Override
            public void apply( SQLiteDatabase database ) {
                //v5 updates the patients table
                database.execSQL( "alter table patients add list_subtitle text" );
            }
        },
            //v5 to v6 adds
        new Patch() {
           // Both ALTERs are in one patch, so they are applied together or, within the
           // constructor's transaction, not at all.
           @Override
           public void apply( SQLiteDatabase database ) {
               //v6 updates the cases table
               database.execSQL( "alter table cases add initial_picture_mirrored INTEGER not null default 0" );
               // SQLite accepts a NOT NULL column in ADD COLUMN only with a non-null default, and
               // that default of 0 also fills every existing checkin row.
               database.execSQL( "alter table checkins_case add is_mirrored INTEGER not null default 0" );
           }
        },
            //v6 to v7 adds
        new Patch() {
            // Existing checkins get NULL in form_response because no default is given.
            @Override
            public void apply(SQLiteDatabase database) {
                //v7 updates the checkins table
                database.execSQL( "alter table checkins_case add form_response TEXT" );
            }
        },
            //v7 to v8 adds
        new Patch() {
            @Override
            public void apply(SQLiteDatabase database) {
                //v8 updates the cases table
                database.execSQL( "alter table cases add last_checkin_responses TEXT" );
            }
        },
            //v8 to v9 adds
        new Patch() {
            @Override
            public void apply( final SQLiteDatabase db ) {
                //v9 updates the patients table
                db.execSQL( "alter table patients add mrn TEXT" );
            }
        },
            //v9 to v10 adds
        new Patch() {
            @Override
            public void apply( SQLiteDatabase db ) {
                // Existing patients get NULL dob; the column is TEXT, so how the date is formatted
                // is left to the patient helper.
                db.execSQL( "alter table patients add dob TEXT" );
            }
        },
        //v10 to v11
        new Patch() {
            @Override
            public void apply( SQLiteDatabase db ) {
                // Adds an untyped text blob to cases; existing rows get NULL.
                db.execSQL( "alter table cases add data_json TEXT" );
            }
        },
            //v11 to v12 adds
        new Patch() {
            @Override
            public void apply( SQLiteDatabase db ) {
                db.execSQL( "alter table patients add group_name TEXT" );
            }
        },
            //v12 to v13 adds
        new Patch() {
            @Override
            public void apply( SQLiteDatabase db ) {
                // As in PATCHES[5], the NOT NULL default is required and also applies to rows
                // already stored.
                db.execSQL( "alter table checkins_case add is_skip_photo INTEGER not null default 0" );
            }
        },
        new Patch() {
			// Changes data only, no schema: is_download_gallery is reset to 0 on every case row,
			// which is the same value the column defaults to in CREATE_TABLE_CASES.
			@Override
			public void apply(SQLiteDatabase db) {
				db.execSQL("UPDATE cases SET is_download_gallery = 0");
			}
        },
        new Patch() {
			// Existing cases start with photo_count 0 because of the NOT NULL default.
			@Override
			public void apply(SQLiteDatabase database) {
				//v15 updates the cases table
               database.execSQL( "alter table cases add photo_count INTEGER not null default 0" );
			}
		},
			//v15 to v16 adds
		new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// Running the CREATE from a patch gives both fresh installs, through onCreate's
				// full run, and upgraded ones the same table.
				database.execSQL(CREATE_TABLE_ACTION_LOG);
			}
		},
        new Patch() {
			// Makes no change, but it still occupies slot 16. Removing it would shift every later
			// patch down one index, so an existing database would skip one real patch and fail at
			// the end of the array.
			@Override
			public void apply(SQLiteDatabase database) {
			}
		},
		new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// Uses CREATE TABLE IF NOT EXISTS, so a media table left over in the file would be
				// kept as is, without any of the columns it lacks.
				database.execSQL(CREATE_TABLE_MEDIA);
			}
		}, new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
                // the columns may already exist, so a duplicate column error is ignored
                try {
                    // On a fresh install CREATE_TABLE_CASES and CREATE_TABLE_PATIENTS already
                    // declare last_version_id, so onCreate's full patch run reaches these ALTERs
                    // with the column present. Only that exact error text is swallowed; any other
                    // SQLiteException propagates and rolls back the constructor's transaction.
                    database.execSQL("alter table cases add last_version_id LONG");
                } catch (SQLiteException e) {
                    if(!e.getMessage().contains("duplicate column name: last_version_id"))
                        throw e;
                }
                try {
                    database.execSQL("alter table patients add last_version_id LONG");
                } catch (SQLiteException e) {
                    if(!e.getMessage().contains("duplicate column name: last_version_id"))
                        throw e;
                }
			}
		},new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// Alters two tables and then creates photo_media. If any statement throws, the
				// constructor's transaction undoes the earlier ones and the version stays at 19.
				database.execSQL("alter table checkins_case add sync_token TEXT");
				database.execSQL("alter table checkins_case add version_id INTEGER");
				database.execSQL("alter table checkins_case add is_checkin_send INTEGER DEFAULT 0");
				database.execSQL("alter table checkins_case add is_checkin_completed INTEGER DEFAULT 0");
                database.execSQL("alter table checkins_case add pre_form_response TEXT");
                database.execSQL("alter table media add url TEXT");
                database.execSQL("alter table media add is_encrypted INTEGER");
                // Created here rather than in onCreate, so PATCHES[22] can rely on the table
                // already existing when it runs.
                database.execSQL(CREATE_TABLE_PHOTO_MEDIA);
			}
		},new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// The four REAL columns have no default, so checkins recorded before this upgrade
				// hold NULL measurements.
				database.execSQL("alter table checkins_case add measurement_length REAL");
				database.execSQL("alter table checkins_case add measurement_width REAL");
				database.execSQL("alter table checkins_case add measurement_depth REAL");
				database.execSQL("alter table checkins_case add measurement_surface_area REAL");
			}
		},new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// Existing checkins start at 0. PATCHES[25] builds an index on this column, so
				// this patch must come before that one.
				database.execSQL("alter table checkins_case add failure_count INTEGER DEFAULT 0");
			}
		},new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// Adds the description column that CREATE_TABLE_PHOTO_MEDIA does not declare.
				database.execSQL("alter table photo_media add descriptionText TEXT");
			}
		},new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				database.execSQL("alter table cases add checkin_schedule_description TEXT");
			}
		}, new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// New cases get 0. The UPDATE then sets 1 on cases whose status is exactly
				// 'active', so cases that were already active at upgrade time are recorded as
				// having shown the notice.
				database.execSQL("alter table cases add checkin_reminders_scheduled_notice_shown INTEGER DEFAULT 0");
				database.execSQL("UPDATE cases SET checkin_reminders_scheduled_notice_shown = 1 WHERE status = 'active'");
			}
		}, new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				// CREATE INDEX has no IF NOT EXISTS and works only because the version stamp stops
				// a patch from running twice; running it again on the same file would fail with an
				// index-already-exists error.
				database.execSQL("CREATE INDEX index_cases_patient_id ON cases (patient_id)");
				database.execSQL("CREATE INDEX index_cases_patient_id_is_hiden_created_at ON cases (patient_id,is_hiden,created_at)");
				// Covers lookups by case id plus case sync token, filtered on the sent flag; the
				// next index does the same for failure_count.
				database.execSQL("CREATE INDEX checkins_case_id_sync_token_sent ON checkins_case (case_id,case_sync_token,is_checkin_send)");
				database.execSQL("CREATE INDEX checkins_case_id_sync_token_failure_count ON checkins_case (case_id,case_sync_token,failure_count)");
			}
		}, new Patch() {
			@Override
			public void apply(SQLiteDatabase database) {
				database.execSQL("ALTER TABLE cases ADD hidden_at LONG");
				// The timestamp is read once when the patch runs and written into the SQL text, so
				// every patient hidden before the upgrade gets the same millisecond value, while
				// patients that are not hidden keep NULL.
				database.execSQL("ALTER TABLE patients ADD hidden_at LONG");
                //unhide every hidden case
                database.execSQL("UPDATE cases SET is_hiden = 0 WHERE is_hiden = 1");
                //set hidden_at to now for patients
                database.execSQL("UPDATE patients SET hidden_at = " + System.currentTimeMillis() + " WHERE is_hiden = 1");
			}
		}};

  /**
   * The shared helper returned by getHelper. It is created once for the first nonzero user id and
   * replaced only through setHelper or closeDb.
   */
  private static HealoSQLiteHelper instance = null;
  private Context context;
  /**
   * Kept from the constructor; the open, attach and backup calls below take their key from
   * Utils.getEncryptionKey() instead.
   */
  private String encryptionKey;
    /**
     * Names both database directories and the external backup files, and is passed to the patient
     * and case delete delegates.
     */
    private long userID;
    /**
     * Set after one successful restore, so later reopens by the same helper do not copy the
     * external backup over the live file again.
     */
    private boolean alreadyRestoredFromBackup = false;
  /**
   * The one connection shared by every delegate; it is null after closeDatabase until
   * getReadWriteDatabase reopens it.
   */
  private SQLiteDatabase db;
    /**
     * Built lazily by setDatabasePath, or by getDbPath when it is still null.
     */
    private String FULL_DB_PATH;
    /**
     * Built lazily by getDbBackupPath, the first time backup needs it.
     */
    private String FULL_DB_BACKUP_PATH;


    /**
     * All schema work happens here, so the first getHelper call for a user blocks until the file
     * is opened, possibly restored, and fully upgraded.
     */
    public HealoSQLiteHelper(Context context, String encryptionKey, long userID) {
    super(context, DATABASE_NAME, null, PATCHES.length);
    this.context = context;
    this.encryptionKey = encryptionKey;
      this.userID = userID;

      // For userID 42 this resolves to parable_db_42/healodb.db under the app's files directory
      // and creates that directory if needed.
      setDatabasePath();

      db = getReadWriteDatabase();

      // A result of 0 means a new file, or a restored backup whose version was never stamped.
      int newVersion = PATCHES.length;
      int oldVersion = db.getVersion();
      db.beginTransaction();
      try {
          // Example: a file at version 24 skips onCreate and runs PATCHES[24] through PATCHES[26],
          // then is stamped 27. A new file runs every CREATE and all 27 patches.
          if (oldVersion == 0) {
              onCreate(db);
          } else if (oldVersion <= newVersion) {
              onUpgrade(db, oldVersion, newVersion);
          }
          // The stamp is inside the transaction, so if a patch throws, the file keeps its old
          // version and retries the same patches on the next open.
          db.setVersion(newVersion);
          db.setTransactionSuccessful();
      } finally {
          db.endTransaction();
      }
  }
  
  /**
   * Creates only the nine base tables; media, photo_media and action_log appear when the patches
   * run below.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE_USER);
    db.execSQL(CREATE_TABLE_PATIENTS);
    db.execSQL(CREATE_TABLE_CASES);
      db.execSQL(CREATE_TABLE_CASE_NOTES);
      db.execSQL(CREATE_TABLE_CASE_FACET);
      db.execSQL(CREATE_TABLE_FACET);
      db.execSQL(CREATE_TABLE_FACET_VALUES);
      db.execSQL(CREATE_TABLE_CHECKINS);
      db.execSQL(CREATE_TABLE_SYNC_FORM);

      // Running every patch from 0 puts a fresh database in exactly the state an upgraded one
      // reaches, so the patches must stay valid against these base tables.
      onUpgrade(db, 0, PATCHES.length);
  }
  
  /**
   * PATCHES[i] moves the schema from version i to i + 1, so newVersion must not exceed
   * PATCHES.length. For example, upgrading from 24 to 27 runs indices 24, 25 and 26.
   */
  @Override
  public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
      for( int i = oldVersion; i < newVersion; ++i ) {
        PATCHES[ i ].apply( db );
      }
  }


    /**
     * The local db declared below shadows the field; the result is assigned to the field only by
     * getReadWriteDatabase.
     */
    private synchronized SQLiteDatabase getDatabase() {
        SQLiteDatabaseHook tempHook = new SQLiteDatabaseHook() { // Migrate databases created with an older SQLCipher format
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                // Runs after the key is applied, because converting the file to the current
                // SQLCipher format needs it decrypted.
                database.rawExecSQL("PRAGMA cipher_migrate;");
            }
        };


        SQLiteDatabase db = null;

        // Set only after a restore copy completes. It decides whether a failed open deletes the
        // restored file and retries, or rethrows.
        boolean success = false;
        File dbFile = new File(getDbPath());

        // restore the database from the external backup when the local file is missing
        if (!alreadyRestoredFromBackup && !dbFile.exists() && getExternalDbBackupFile().exists()) {
            File tempDBFile = null;
            try {
                // The copy goes to a _temp file first, so a copy that fails part way never sits
                // under the real database name.
                tempDBFile = new File(getDbPath() + "_temp");
                if (tempDBFile.exists()) {
                    tempDBFile.delete();
                }
                Utils.copyFile(getExternalDbBackupFile(), tempDBFile);
                // healodb.db appears only through this rename, after the full copy has finished.
                tempDBFile.renameTo(dbFile);
                success = true;
                alreadyRestoredFromBackup = true;
                // The archive name adds the current millisecond count, for example
                // db_backup-archived-<millis>. The external file then no longer exists under its
                // own name, and later opens do not restore again.
                File newFile = new File(getExternalDbBackupFile().getPath() + "-archived-" + (new Date()).getTime());
                getExternalDbBackupFile().renameTo(newFile);
            } catch (IOException e) {
                // A failed copy leaves success false, so the open below creates or opens the local
                // file without any restored data.
                Bugsnag.notify(e);
                e.printStackTrace();
            }
        }
        try {
            // Opens with the SQLCipher key and the migrate hook, and creates the file when it is
            // absent.
            db = SQLiteDatabase.openOrCreateDatabase(FULL_DB_PATH, Utils.getEncryptionKey(), null, tempHook);
        } catch (SQLiteException e) {
            // Only a freshly restored file is discarded. One more open is tried, and if that one
            // also fails the exception propagates.
            if (success) {
                // the restored file could not be opened, start with a fresh database
                dbFile.delete();
                db = SQLiteDatabase.openOrCreateDatabase(FULL_DB_PATH, Utils.getEncryptionKey(), null, tempHook);
            } else {
                throw e;
            }
        }

        return db;
    }

    /**
     * Opens the internal backup copy without the migrate hook. backup uses it only to stamp the
     * version on the exported file and closes it right away.
     */
    private SQLiteDatabase getBackupDatabase() {
        return SQLiteDatabase.openOrCreateDatabase(getDbBackupPath(), Utils.getEncryptionKey(), null );
    }

    /**
     * Synchronized with getDatabase and closeDatabase, so two threads cannot both find db closed
     * and each open a connection.
     */
    private synchronized SQLiteDatabase getReadWriteDatabase() {
        if(db != null && db.isOpen())
            return db;
        db = getDatabase();
        return db;
    }

    private void setDatabasePath() {
        // The files directory comes from HealogramApplication.context, not from the context passed
        // to the constructor.
        File mainDBDir = new File ( HealogramApplication.context.getFilesDir() + File.separator + "parable_db_" + userID);
        if(!mainDBDir.exists()){
            mainDBDir.mkdirs();
        }
        FULL_DB_PATH = mainDBDir.getPath() + File.separator +  DATABASE_NAME;
    }

    /**
     * Public so callers can locate the live file; it also sets the path if the constructor has not
     * yet done so.
     */
    public String getDbPath(){
        if(FULL_DB_PATH == null)
            setDatabasePath();
        return FULL_DB_PATH;
    }

    private void setBackupDatabasePath() {
        // Mirrors setDatabasePath under backup_parable_db_<userID>, so the export never writes
        // into the live database's directory.
        File mainDBDir = new File ( HealogramApplication.context.getFilesDir() + File.separator+ "backup_parable_db_" + userID);
        if(!mainDBDir.exists()){
            mainDBDir.mkdirs();
        }
        FULL_DB_BACKUP_PATH = mainDBDir.getPath() + File.separator + DATABASE_NAME;
    }

    private String getDbBackupPath(){
        if (FULL_DB_BACKUP_PATH==null)
            setBackupDatabasePath();
        return  FULL_DB_BACKUP_PATH;
    }

    /**
     * The first of three external names. backup copies into this one, renames it to the complete
     * name, then renames that over db_backup.
     */
    private File getExternalDbBackupTempFile() {
        return FileUtils.getAppUserFolder(userID, "db_backup_temp", false);
    }

    private File getExternalDbBackupCompleteFile() {
        return FileUtils.getAppUserFolder(userID, "db_backup_complete", false);
    }

    /**
     * The only external name that getDatabase restores from.
     */
    private File getExternalDbBackupFile() {
        return FileUtils.getAppUserFolder(userID, "db_backup", false);
    }


  public synchronized static HealoSQLiteHelper getHelper( Context context ) {
    // Uses the current user's id and key. If Utils.currentUser is null this throws before any
    // database work.
    return getHelper(context, Utils.getEncryptionKey(), Utils.currentUser.getID());
  }

  /**
   * Returns null when no instance exists and userID is 0. Once an instance exists the arguments
   * are ignored, so a different user id keeps getting the old helper until closeDb clears it.
   */
  public synchronized static HealoSQLiteHelper getHelper( Context context, String encryptionKey, long userID ) {
    if( instance == null && (userID != 0) ) {
      // The SQLCipher native libraries must be loaded before the constructor opens the file.
      SQLiteDatabase.loadLibs( context );
      instance = new HealoSQLiteHelper( context, encryptionKey, userID);
    }
    return instance;
  }
  
  /**
   * Replaces the shared instance without closing the connection of the one it replaces.
   */
  public static void setHelper( HealoSQLiteHelper helper ) {
    instance = helper;
  }

  /**
   * Closes the connection and drops the singleton, so the next getHelper call runs the constructor
   * again, including the restore check and the upgrade.
   */
  public static void closeDb(){
      if( instance != null ) {
          instance.closeDatabase();
      }
      HealoSQLiteHelper.setHelper(null);
  }

    /**
     * backs up the sql database to temp backup db
     * then copies backup db to external backup file
     * @return true if backed up successfully
     */

    public synchronized boolean backup() {
        // Despite its name, toDb is the live database; the export goes from it into the attached
        // backup file.
        SQLiteDatabase toDb = getReadWriteDatabase();
        SQLiteDatabase fromDb = null;

        File dbBackup = new File(getDbBackupPath());

        // The export writes into a new file each time rather than merging with an old copy.
        if (dbBackup.exists()) {
            dbBackup.delete();
        }
        // A connection can hold a leftover attachment named backup from an earlier run that failed
        // midway. Detaching first lets the ATTACH below reuse the name, and the "no such database"
        // error from the usual case is ignored.
        try {
            toDb.rawExecSQL("DETACH DATABASE backup");
        } catch (SQLiteException e) {
            // don't fail, but log unless the backup database simply wasn't attached
            if(!e.getMessage().matches("^no such database.*")) {
                Bugsnag.notify(e);
                e.printStackTrace();
            }
        }

        // The attached file is keyed with the same key that getDatabase and getBackupDatabase open
        // with, so the copy can be opened later as either one.
        toDb.rawExecSQL("ATTACH DATABASE '" + getDbBackupPath() + "' AS backup KEY '" + Utils.getEncryptionKey() + "'");
        // sqlcipher_export copies the schema and all rows of the live database into the attached
        // one.
        toDb.rawExecSQL("SELECT sqlcipher_export('backup')");
        toDb.rawExecSQL("DETACH DATABASE backup");

        fromDb = getBackupDatabase();
        // The version is copied so that a restored backup is seen by the constructor as already
        // upgraded. With version 0 it would rerun onCreate and every patch, and the ALTERs would
        // fail on existing columns.
        fromDb.setVersion(toDb.getVersion());
        fromDb.close();

        // External staging: copy to the temp file, rename it to the complete name, then replace
        // db_backup. db_backup is deleted only once a full copy exists under the complete name.
        File tempBackup = getExternalDbBackupTempFile();
        try {
            tempBackup.delete();
            Utils.copyFile(dbBackup, tempBackup);
            // Returns true once the temp-to-complete rename succeeds; the result of the final
            // rename to db_backup is not checked.
            if (tempBackup.exists() && tempBackup.renameTo(getExternalDbBackupCompleteFile())) {
                getExternalDbBackupFile().delete();
                getExternalDbBackupCompleteFile().renameTo(getExternalDbBackupFile());
                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy returns false and leaves the previous db_backup in place, since it is
            // deleted only after the copy.
            return false;
        }
        return false;
    }


    /** *
     *
     * USER related Methods
     *
     * ***/

    public User getUser(long id) {
        // Like every delegate below, this gets its connection from getReadWriteDatabase, so calls
        // made after closeDatabase reopen the file transparently.
        return UserSQLiteHelper.getUser(getReadWriteDatabase(), id);
    }
    public void updateAlertTimeForUser(User currentUser) {
        UserSQLiteHelper.updateAlertTimeForUser(getReadWriteDatabase(), currentUser);
    }

    public void insertUser(User user) {
        UserSQLiteHelper.insertUser(getReadWriteDatabase(), user);
    }

    /*** PATIENT RELATED METHODS
     *
     *
     */


    public Cursor getPatientsSearchCursor(PatientFilterConstraint constraint) {
        // The returned Cursor reads from the shared connection; closing the database with closeDb
        // while it is still in use invalidates it.
        return PatientSQLiteHelper.getPatientsSearchCursor(getReadWriteDatabase(), constraint);
    }

    public Cursor getAllPatientsWithCaseCountsCursor() {
        return PatientSQLiteHelper.getAllPatientsWithCaseCountsCursor(getReadWriteDatabase());
    }

    public Cursor getOnlyPatientsWithCasesCursor() {
        return PatientSQLiteHelper.getOnlyPatientsWithCasesCursor(getReadWriteDatabase());
    }

    public Cursor getPatientsWithNoCasesCursor() {
        return PatientSQLiteHelper.getPatientsWithNoCasesCursor(getReadWriteDatabase());
    }

    public Patient getPatient(long id) {
        return PatientSQLiteHelper.getPatient(getReadWriteDatabase(), id);
    }

    public ArrayList<Patient> getPatients() {
        return PatientSQLiteHelper.getPatients(getReadWriteDatabase());
    }

    public ArrayList<Patient> getAllPatients(long userId) {

      return PatientSQLiteHelper.getAllPatients( getReadWriteDatabase(), userId );
    }

    public HashMap<String, Patient> getPatientsLookup(List<Long> serverPatientIDList) {

        return PatientSQLiteHelper.getPatientsLookup( getReadWriteDatabase(), serverPatientIDList );
    }

    public ArrayList<Patient> getPatientsToDelete(List<Long> servePatientIDList){

        return PatientSQLiteHelper.getPatientsToDelete(getReadWriteDatabase(), servePatientIDList);
    }

    public ArrayList<Patient> getOfflinePatientsWithSyncTokens(Collection<String> offlineSyncTokens) {

        return PatientSQLiteHelper.getOfflinePatientsWithSyncTokens(getReadWriteDatabase(), offlineSyncTokens);

    }

    public TreeMap<Long, Long> getPatientVersionIds(long userId) {

        return PatientSQLiteHelper.getPatientVersionIds(getReadWriteDatabase(), userId);

    }

    public Patient getMatchingPatient(String firstName, String lastName, String mrn, Date dob) {

        return PatientSQLiteHelper.getMatchingPatient(getReadWriteDatabase(), firstName, lastName, mrn, dob);

    }

    public void insertPatient(Patient newPatient) {

        PatientSQLiteHelper.insertPatient(getReadWriteDatabase(), newPatient);

    }

    public boolean createOrUpdatePatient(Patient newVersionPatient) {

        return PatientSQLiteHelper.createOrUpdatePatient(getReadWriteDatabase(), newVersionPatient);

    }


    public boolean createOrUpdatePatient(Patient newVersionPatient, Patient currentVersionPatient) {
        return PatientSQLiteHelper.createOrUpdatePatient(getReadWriteDatabase(), newVersionPatient, currentVersionPatient);
    }


    public void updateSignatureStatus(long patientID, String signatureStatus) {
        PatientSQLiteHelper.updateSignatureStatus(getReadWriteDatabase(), patientID, signatureStatus);
    }

    public boolean updateIdForPatientOfflineMode(String offlinePatientId, String patientId) {

        return PatientSQLiteHelper.updateIdForPatientOfflineMode(getReadWriteDatabase(), offlinePatientId, patientId);
    }

    //restore patient that are hidden
    public void unhideOldHiddenPatients(){

        PatientSQLiteHelper.unhideOldHiddenPatients(getReadWriteDatabase());
    }

    public void setHidenForPatientId(Long patientId){
        PatientSQLiteHelper.setHidenForPatientId(getReadWriteDatabase(), patientId);
    }

    public ArrayList<Long> deletePatientForSyncPatients(long patientId, String idSync) {
        // Passes the helper's own userID, not a caller-supplied one, to scope the delete.
        return PatientSQLiteHelper.deletePatientForSyncPatients(getReadWriteDatabase(), patientId, idSync, userID);

    }

    public void deletePatientForSynctoken(Long idSync) {
        PatientSQLiteHelper.deletePatientForSynctoken(getReadWriteDatabase(), idSync);
    }


    /**
     * Only reads the given cursor; no database connection is opened.
     */
    public Patient createPatient(Cursor cursor) {
        return PatientSQLiteHelper.createPatient(cursor);
    }

    public Patient createPatient(Cursor cursor, boolean isSort){
        return PatientSQLiteHelper.createPatient(cursor,isSort);
    }

    /**
     * Leaves the singleton in place. The next delegate call reopens the file through getDatabase,
     * which checks again for a restore.
     */
    public synchronized void closeDatabase() {
        if(db != null && db.isOpen()) {
            db.close();
            Log.i("closed db", "closed db");
            db = null;
        }
    }

    public ArrayList<ActionLog> getUnsyncedActionLogs() {
        // Reads from action_log, which exists only once PATCHES[15] has run; the constructor
        // guarantees that before any caller gets the helper.
        return ActionLogSQLiteHelper.getUnsyncedActionLogs(getReadWriteDatabase());
    }

    public void insertActionLog(ActionLog newLog) {
        ActionLogSQLiteHelper.insertActionLog(getReadWriteDatabase(), newLog);
    }

    public void setActionLogSynced(ActionLog activeLog) {
        ActionLogSQLiteHelper.setActionLogSynced(getReadWriteDatabase(), activeLog);
    }


    /** *
     *
     *
     * CASES RELATED METHODS
     *
     *
     * ***/

    public ArrayList<Case> getCasesForPatient( long patientId, long userId, Activity activity , boolean isSortAge) {
        // Overload taking an extra sort flag; the three-argument version below forwards without
        // it.
        return CaseSQLiteHelper.getCasesForPatient(getReadWriteDatabase(), patientId, userId, activity, isSortAge);
    }

    public Case getCase(long id) {
        return CaseSQLiteHelper.getCase(getReadWriteDatabase(), id);
    }

    public Case getCase(String caseIdStr) {
        return CaseSQLiteHelper.getCase(getReadWriteDatabase(), caseIdStr);

    }

    public Case getCaseWithUnsyncedCheckinCount( long id ) {
        return CaseSQLiteHelper.getCaseWithUnsyncedCheckinCount(getReadWriteDatabase(), id);

    }

    public Case getCaseBySyncToken(String syncToken, long userID){
        return CaseSQLiteHelper.getCaseBySyncToken(getReadWriteDatabase(), syncToken, userID);
    }

    public ArrayList<Case> getCasesForPatient( long patientId, long userId, Activity activity ) {
        return CaseSQLiteHelper.getCasesForPatient(getReadWriteDatabase(), patientId, userId, activity);
    }

    public HashMap<String, Case> getCasesLookup(List<Long> serverCaseIDList, List<String> serverCaseSyncList) {

        return CaseSQLiteHelper.getCasesLookup(getReadWriteDatabase(), serverCaseIDList, serverCaseSyncList);

    }

    public HashMap<String, Case> getAllCases(long userId) {
        return CaseSQLiteHelper.getAllCases(getReadWriteDatabase(), userId);
    }

    public ArrayList<Case> getCasesToDelete(List<Long> serverCaseServerIDList) {
        return CaseSQLiteHelper.getCasesToDelete(getReadWriteDatabase(), serverCaseServerIDList);

    }


    public TreeMap<Long, Long> getCaseVersionIds(long userId) {
        return CaseSQLiteHelper.getCaseVersionIds(getReadWriteDatabase(), userId);

    }

    public ArrayList<Long> getCaseIds() {
        return CaseSQLiteHelper.getCaseIds(getReadWriteDatabase());
    }

    public ArrayList<Long> getCaseIdsToSync() {
        return CaseSQLiteHelper.getCaseIdsToSync(getReadWriteDatabase());
    }

    public void setCaseSynced(long offlineID, String caseSyncToken) {
        CaseSQLiteHelper.setCaseSynced(getReadWriteDatabase(), offlineID, caseSyncToken);
    }

    public void insertNewCase( Case newCase ) {
        CaseSQLiteHelper.insertNewCase(getReadWriteDatabase(), newCase);

    }

    public void editCase(Case editedCase) {
        CaseSQLiteHelper.editCase(getReadWriteDatabase(), editedCase);
    }

    public void createOrUpdateCaseIfNecessary( Case fetchedCase ) {
        CaseSQLiteHelper.createOrUpdateCaseIfNecessary(getReadWriteDatabase(), fetchedCase);
    }

    public boolean createOrUpdateCaseIfNecessary(Case activeCase, Case updatedCase) {
        return CaseSQLiteHelper.createOrUpdateCaseIfNecessary(getReadWriteDatabase(), activeCase, updatedCase);
    }

    public boolean updatePatientIdForCaseOfflineMode(String mPatientId, String oldPatientId, String caseId) {

        return CaseSQLiteHelper.updatePatientIdForCaseOfflineMode(getReadWriteDatabase(), mPatientId, oldPatientId, caseId);

    }

    public void updateCaseLastCheckinDate(Case cases){
        CaseSQLiteHelper.updateCaseLastCheckinDate(getReadWriteDatabase(), cases);
    }

    public void updateIdForCaseOfflineMode(String newId, String syncToken){
        CaseSQLiteHelper.updateIdForCaseOfflineMode(getReadWriteDatabase(), newId, syncToken);

    }

    public void setHidenForCaseID(Long caseID){

        CaseSQLiteHelper.setHidenForCaseID(getReadWriteDatabase(), caseID);
    }

    //restore cases that are hidden
    public void unhideOldHiddenCases(){
        CaseSQLiteHelper.unhideOldHiddenCases(getReadWriteDatabase());
    }

    public void setCheckinRemindersScheduledNoticeShown(String caseSyncToken, boolean shown){
      CaseSQLiteHelper.setCheckinRemindersScheduledNoticeShown(getReadWriteDatabase(), caseSyncToken, shown);
    }

    public String checkCaseIsOffline(){
       return CaseSQLiteHelper.checkCaseIsOffline(getReadWriteDatabase());
    }

    public void updateIsDownloadCaseNotes(Long caseID, String isDownloadCase){
        CaseSQLiteHelper.updateIsDownloadCaseNotes(getReadWriteDatabase(), caseID, isDownloadCase);
    }

    public void updateCaseInitialPictureName(Long caseId, String initialPictureName) {
        CaseSQLiteHelper.updateCaseInitialPictureName(getReadWriteDatabase(), caseId, initialPictureName);
    }

    public void deleteACaseForSync(long id) {
        // Like deletePatientForSyncPatients, this scopes the delete with the helper's own userID.
        CaseSQLiteHelper.deleteCase(getReadWriteDatabase(),  id, userID);
    }

    public int countTableCase(Long caseId) {
        return CaseSQLiteHelper.countTableCase(getReadWriteDatabase(), caseId);
    }

    public int countCasesNotFinishDataForUser(long userID, String isDownloadGallery) {
        return CaseSQLiteHelper.countCasesNotFinishDataForUser(getReadWriteDatabase(), userID, isDownloadGallery);
    }

    public ArrayList<CaseNote> getAllCaseNotesWithCaseID(long caseID) {
        return CaseNoteSQLiteHelper.getAllCaseNotesWithCaseID(getReadWriteDatabase(), caseID);
    }

    public int getUnreadCaseNotesCountForCaseID(long caseID, long userID) {
        return CaseNoteSQLiteHelper.getUnreadCaseNotesCountForCaseId(getReadWriteDatabase(), caseID, userID);
    }

    public long getFirstUnreadCaseNoteID(long caseID) {
        return CaseNoteSQLiteHelper.getFirstUnreadCaseNoteId(getReadWriteDatabase(), caseID);
    }

    public CaseNote getLastCaseNoteForCaseID(long caseID, String userType) {
        return CaseNoteSQLiteHelper.getLastCaseNoteForCaseId(getReadWriteDatabase(), caseID, userType);
    }

    public void insertCaseNotes(ArrayList<CaseNote> caseNotes) {
        CaseNoteSQLiteHelper.insertCaseNotes(getReadWriteDatabase(), caseNotes);
    }

    public void insertCaseNote(CaseNote note) {
        CaseNoteSQLiteHelper.insertCaseNote(getReadWriteDatabase(), note);
    }

    public void setCaseNotesAsRead(long caseId, long caseNoteId) {
        CaseNoteSQLiteHelper.setCaseNotesAsRead(getReadWriteDatabase(), caseId, caseNoteId);
    }

    public CaseFacet getCaseFacet(long caseId) {
        return CaseFacetSQLiteHelper.getCaseFacet(getReadWriteDatabase(), caseId);
    }

    public ArrayList<CaseFacet> getAllCaseFacets() {
        return CaseFacetSQLiteHelper.getAllCaseFacets(getReadWriteDatabase());
    }

    public Set<String> getCaseIDForCaseFacet(String filter, String value) {
        return CaseFacetSQLiteHelper.getCaseIdForCaseFacet(getReadWriteDatabase(), filter, value);
    }

    public void insertCaseFacet(CaseFacet caseFacet) {
        CaseFacetSQLiteHelper.insertCaseFacet(getReadWriteDatabase(), caseFacet);

    }

    /**
     * Private and only reads the given cursor.
     */
    private CaseFacet createCaseFacet(Cursor cursor){
        return CaseFacetSQLiteHelper.createCaseFacet(cursor);
    }

    public ArrayList<Facet> getFacet(String title, String parentName) {
        return FacetSQLiteHelper.getFacet(getReadWriteDatabase(), title,parentName);
    }

    public void insertFacet(Facet newFacet) {
        FacetSQLiteHelper.insertFacet(getReadWriteDatabase(), newFacet);
    }

    public ArrayList<FacetValue> getFacetValue(String valueName, String parentName, String titleParentName) {
        return FacetValueSQLiteHelper.getFacetValue(getReadWriteDatabase(), valueName,parentName,titleParentName);
    }

    public void insertFacetValue(FacetValue newValue) {
        FacetValueSQLiteHelper.insertFacetValue(getReadWriteDatabase(), newValue);
    }


    public ArrayList<DataSubmitForm> getAllSyncFormToSync(Long idUserSync) {
        return SyncFormSQLiteHelper.getAllSyncFormToSync(getReadWriteDatabase(), idUserSync);
    }


    public int countTableForm(Long userIDTemp, String checkinSyncToken) {
        return SyncFormSQLiteHelper.countTableForm(getReadWriteDatabase(), userIDTemp, checkinSyncToken);
    }

    /**
     * Each queued form triggers a full backup: export, then copy to external storage. The boolean
     * that backup returns is not checked here.
     */
    public void insertForm(DataSubmitForm sqlForm) {
        SyncFormSQLiteHelper.insertForm(getReadWriteDatabase(), sqlForm);
        backup();
    }

    public void updateDataFormToReady(Long idSyncForm) {

        SyncFormSQLiteHelper.updateDataFormToReady(getReadWriteDatabase(), idSyncForm);
    }

    public void deletedSyncFormForId(int idForm) {
        SyncFormSQLiteHelper.deletedSyncFormForId(getReadWriteDatabase(), idForm);

    }

    public TreeMap<Long, Long> getCheckinsVersionIds(long userId) {
        return CheckinSQLiteHelper.getCheckinsVersionIds(getReadWriteDatabase(), userId);
    }

    public Checkin getCurrentCheckin(){
        return CheckinSQLiteHelper.getCurrentCheckin(getReadWriteDatabase());
    }

    public String getCurrentCheckinPhotoName(){
        return CheckinSQLiteHelper.getCurrentCheckinPhotoName(getReadWriteDatabase());
    }

    public String getCurrentCheckinSyncToken(){
        return CheckinSQLiteHelper.getCurrentCheckinSyncToken(getReadWriteDatabase());
    }

    public String getCurrentCheckinFormResponseString(){
        return CheckinSQLiteHelper.getCurrentCheckinFormResponseString(getReadWriteDatabase());
    }

    public FormResponse getCurrentCheckinFormResponse(){
        return CheckinSQLiteHelper.getCurrentCheckinFormResponse(getReadWriteDatabase());
    }

    public String getCurrentCheckinPreFormResponseString(){
        return CheckinSQLiteHelper.getCurrentCheckinPreFormResponseString(getReadWriteDatabase());
    }

    public FormResponse getCurrentCheckinPreFormResponse(){
        return CheckinSQLiteHelper.getCurrentCheckinPreFormResponse(getReadWriteDatabase());
    }

    public void insertCurrentCheckinPreFormFieldResponse(FormFieldResponse fieldResponse){
        CheckinSQLiteHelper.insertCurrentCheckinPreFormFieldResponse(getReadWriteDatabase(), fieldResponse);
    }

    public ArrayList<Checkin> getCheckinsForSync(Long idUser) {
        return CheckinSQLiteHelper.getCheckinsForSync(getReadWriteDatabase(), idUser);
    }

    public ArrayList<Checkin> getCheckins() {
        return CheckinSQLiteHelper.getCheckins(getReadWriteDatabase());
    }

    public HashSet<String> getCheckinIds() {
        return CheckinSQLiteHelper.getCheckinIds(getReadWriteDatabase());
    }

    public HashSet<String> getCheckinIdsToDelete(Collection<String> serverCheckinSyncTokens){
        return CheckinSQLiteHelper.getCheckinIdsToDelete(getReadWriteDatabase(), serverCheckinSyncTokens);
    }

    public HashSet<String> getCheckinSyncTokens() {
        return CheckinSQLiteHelper.getCheckinSyncTokens(getReadWriteDatabase());
    }

    public List<TimedPoint> getCurrentCheckinTracePoints() {
        return CheckinSQLiteHelper.getCurrentCheckinTracePoints(getReadWriteDatabase());
    }

    public int countCheckinsToSync( Long userId, String idSyncCheckin ) {
        return CheckinSQLiteHelper.countCheckinsToSync(getReadWriteDatabase(), userId, idSyncCheckin);
    }

    public int countSyncedCheckins() {

        return CheckinSQLiteHelper.countSyncedCheckins(getReadWriteDatabase());

    }

    public void fixUnsyncedCheckinsWithMissingPhotos(){

        CheckinSQLiteHelper.fixUnsyncedCheckinsWithMissingPhotos(getReadWriteDatabase());

    }

    public void fixUnsyncedCheckinsWithMissingSyncToken(){

        // Passes this helper along with the connection, so the checkin helper can call back into
        // other methods of this class.
        CheckinSQLiteHelper.fixUnsyncedCheckinsWithMissingSyncToken(getReadWriteDatabase(), this);

    }

    public boolean isCurrentCheckinPhotoSkipped() {

        return CheckinSQLiteHelper.isCurrentCheckinPhotoSkipped(getReadWriteDatabase());

    }

    public boolean isCurrentCheckinPhotoMirrored() {
        return CheckinSQLiteHelper.isCurrentCheckinPhotoMirrored(getReadWriteDatabase());
    }

    public void setCheckinSend( String checkinSyncToken ) {
        CheckinSQLiteHelper.setCheckinSend(getReadWriteDatabase(), checkinSyncToken);
    }

    public void setCheckinRestoreFailed(Checkin checkin){
        CheckinSQLiteHelper.setCheckinRestoreFailed(getReadWriteDatabase(), checkin);
    }

    public void incrementCheckinSyncFailureCount(String checkinSyncToken){

        CheckinSQLiteHelper.incrementCheckinSyncFailureCount(getReadWriteDatabase(), checkinSyncToken);
    }

    public void resetCheckinSyncFailureCount(String checkinSyncToken){

        CheckinSQLiteHelper.resetCheckinSyncFailureCount(getReadWriteDatabase(), checkinSyncToken);

    }

    public int getCheckinSyncFailureCount(String checkinSyncToken){

        return CheckinSQLiteHelper.getCheckinSyncFailureCount(getReadWriteDatabase(), checkinSyncToken);

    }

    public void insertNewBaseCheckin() {
        CheckinSQLiteHelper.insertNewBaseCheckin(getReadWriteDatabase());
    }

    public long insertCheckin( Checkin checkin, boolean isPhoto3D ) {
        return CheckinSQLiteHelper.insertCheckin(getReadWriteDatabase(), checkin, isPhoto3D);
    }

    /**
     * Order matters: the checkin is completed first, then its photo media is looked up, and only
     * then is the case's initial picture set.
     */
    public void completeCheckin(Checkin checkin){
        CheckinSQLiteHelper.completeCurrentCheckin(getReadWriteDatabase(), checkin);

        PhotoMedia photoMedia = PhotoMediaSQLiteHelper.getCheckinPhotoMedia(getReadWriteDatabase(), checkin);
        //if there is a photomedia and no overlay (initial) photo is set for this case yet,
        // use this image as the overlay
        if (photoMedia != null && needToUpdateOverlayPhoto()) {
            // Updates the case named by the global Utils.caseId, not one taken from the checkin,
            // so Utils.caseId must point at the checkin's case when this runs.
            CaseSQLiteHelper.updateCaseInitialPictureName(getReadWriteDatabase(), Utils.caseId, photoMedia.getFileName());
        }
    }

    /**
     * Reloads the case by Utils.caseId on each call. The answer is true only while no initial
     * picture name is stored, so only the first completed photo becomes the overlay.
     */
    private boolean needToUpdateOverlayPhoto() {
        // check if the initial (overlay) image name is null and return true if it is, otherwise false
        return getCase(Utils.caseId).getInitialPictureName() == null;
    }

    public void clearCurrentCheckinPreFormResponse(){
        CheckinSQLiteHelper.clearCurrentCheckinPreFormResponse(getReadWriteDatabase());
    }

    public void updateCurrentCheckinFormResponse( FormResponse formResponse ) {
        CheckinSQLiteHelper.updateCurrentCheckinFormResponse(getReadWriteDatabase(), formResponse);
    }

    public void updateCurrentCheckinSyncToken() {
        CheckinSQLiteHelper.updateCurrentCheckinSyncToken(getReadWriteDatabase());
    }

    public void updateCurrentCheckinTracePoints(List<TimedPoint> points) {
        // Stores the text produced by List.toString, such as "[a, b]" from each TimedPoint's own
        // toString; an empty list stores "[]" and a null list throws here.
        CheckinSQLiteHelper.updateCurrentCheckinTracePoints(getReadWriteDatabase(), points.toString());
    }

    public void updateCurrentCheckinMeasurements(Double length, Double width, Double depth, Double surfaceArea) {
        CheckinSQLiteHelper.updateCurrentCheckinMeasurements(getReadWriteDatabase(), length, width, depth, surfaceArea);
    }

    public void clearCurrentCheckinTracePoints() {
        CheckinSQLiteHelper.clearCurrentCheckinTracePoints(getReadWriteDatabase());
    }

    public int updateCheckin(Checkin checkin) {
        return CheckinSQLiteHelper.updateCheckin(getReadWriteDatabase(), checkin);
    }

    public void updateCurrentCheckinPhotoMirrored( boolean isMirrored ) {
        CheckinSQLiteHelper.updateCurrentCheckinPhotoMirrored(getReadWriteDatabase(), isMirrored);
    }

    public void updateCurrentCheckinPhotoSkipped() {

        CheckinSQLiteHelper.updateCurrentCheckinPhotoSkipped(getReadWriteDatabase());

    }

    public void deleteCheckins( final Set<String> checkinTokens ) {
        CheckinSQLiteHelper.deleteCheckins(getReadWriteDatabase(), checkinTokens);
    }

    public void deleteCurrentCheckin() {
        CheckinSQLiteHelper.deleteCurrentCheckin(getReadWriteDatabase());
    }

    public int getCheckinCount( String caseToken ) {
        return CheckinSQLiteHelper.getCheckinCount(getReadWriteDatabase(), caseToken);
    }

    public ArrayList<Media> getMediaForCheckin(String checkinSyncToken){
        return MediaSQLiteHelper.getMediaForCheckin(getReadWriteDatabase(), checkinSyncToken);
    }

    public void updateMedia(Media media){
        MediaSQLiteHelper.updateMedia(getReadWriteDatabase(), media);
    }
    public void insertMedia(Media media) {
       MediaSQLiteHelper.insertMedia( getReadWriteDatabase(), media);


    }

    public void setMediaSynced( String id ) {
        MediaSQLiteHelper.setMediaSynced(getReadWriteDatabase(), id);
    }

    public void setMediaEncrypted(long id) {
        MediaSQLiteHelper.setMediaEncrypted(getReadWriteDatabase(), id);

    }

    public void updateMediaFilePath(final Case updatedCase) {
        MediaSQLiteHelper.updateMediaFilePaths(getReadWriteDatabase(), updatedCase);
    }

    public void deleteMedia(Media media) {
        MediaSQLiteHelper.deleteMedia(getReadWriteDatabase(), media);

    }

    public void deleteAllMediaForCheckin(String checkinSyncToken){
        MediaSQLiteHelper.deleteMediaForCheckin(getReadWriteDatabase(), checkinSyncToken);
    }


    public ArrayList<PhotoMedia> getAllPhotoMedia(long userId) {
        return PhotoMediaSQLiteHelper.getAllPhotoMedia(getReadWriteDatabase(), userId);
    }

    public PhotoMedia getCurrentCheckinPhotoMedia(){
        // Despite the variable name, this is the current checkin's id, and it is passed below as
        // both the checkin id and the sync token.
        String currentCheckinSyncToken = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinSyncToken != null){
            return PhotoMediaSQLiteHelper.getCheckinPhotoMedia(getReadWriteDatabase(), currentCheckinSyncToken, currentCheckinSyncToken);
        }
        return null;
    }

    public PhotoMedia getCheckinPhotoMedia(Checkin checkin) {
        // Unlike the current-checkin variant, this passes the checkin's real id and sync token
        // separately.
        return getCheckinPhotoMedia(checkin.getCheckinId(), checkin.getSyncToken());
    }
    public PhotoMedia getCheckinPhotoMedia( String checkinId, String syncToken ) {
        return PhotoMediaSQLiteHelper.getCheckinPhotoMedia(getReadWriteDatabase(), checkinId, syncToken);
    }

    public List<Annotation> getCurrentCheckinPhotoMediaAnnotations(){
        String currentCheckinSyncToken = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        // Unlike its sibling methods, this forwards the id without a null check, so the
        // no-current-checkin case is left to PhotoMediaSQLiteHelper.
        return PhotoMediaSQLiteHelper.getCurrentCheckinPhotoMediaAnnotations(getReadWriteDatabase(), currentCheckinSyncToken);
    }

    public List<Annotation> getCheckinAnnotations( String checkinSyncToken) {
        return PhotoMediaSQLiteHelper.getCheckinAnnotations(getReadWriteDatabase(), checkinSyncToken);
    }

    public void updateCurrentCheckinPhotoMedaAnnotations(List<Annotation> annotations){
        // Does nothing when there is no current checkin, so annotations made without one are not
        // stored.
        String currentCheckinId = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinId != null) {
            PhotoMediaSQLiteHelper.updateCurrentCheckinPhotoMediaAnnotations(getReadWriteDatabase(), annotations, currentCheckinId);
        }
    }

    public void setPhotoMediaEncrypted(String id){
        PhotoMediaSQLiteHelper.setPhotoMediaEncrypted(getReadWriteDatabase(), id);
    }

    public void clearCurrentCheckinPhotoMediaAnnotations(){
        String currentCheckinId = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinId != null){
            PhotoMediaSQLiteHelper.clearCurrentCheckinPhotoMediaAnnotations(getReadWriteDatabase(), currentCheckinId);
        }
    }

    public void createOrUpdatePhotoMedia( PhotoMedia photoMedia, Checkin checkin ) {
        PhotoMediaSQLiteHelper.createOrUpdatePhotoMedia(getReadWriteDatabase(), photoMedia, checkin);
    }

    /**
     * Writes only when a current checkin exists; otherwise the file, dimension and description are
     * dropped without any error.
     */
    public void createOrUpdateCurrentCheckinPhotoMedia( File photoFile, AnnotationReferenceDimension dimension, String description ) {
        String currentCheckinId = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinId != null) {
            PhotoMediaSQLiteHelper.createOrUpdateCurrentCheckinPhotoMedia(getReadWriteDatabase(), photoFile, currentCheckinId, dimension, description);
        }
    }

    public void updatePhotoMediaWithUpdatedCase( Case updatedCase ) {
        PhotoMediaSQLiteHelper.updatePhotoMediaWithUpdatedCase(getReadWriteDatabase(), updatedCase);
    }

    public void updatePhotoMediaDescription(String descriptionText){
        String currentCheckinId = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinId != null){
            PhotoMediaSQLiteHelper.updateCurrentCheckinPhotoMediaDescription(getReadWriteDatabase(), currentCheckinId, descriptionText);
        }
    }

    public void deleteCurrentCheckinPhotoMedia(){
        String currentCheckinId = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinId != null){
            // As in getCurrentCheckinPhotoMedia, the current checkin id fills both the id and sync
            // token arguments.
            PhotoMediaSQLiteHelper.deletePhotoMediaForCheckin(getReadWriteDatabase(), currentCheckinId, currentCheckinId);
        }
    }

    public void deleteCurrentCheckinMedia(){
        String currentCheckinId = CheckinSQLiteHelper.getCurrentCheckinId(getReadWriteDatabase());
        if(currentCheckinId != null){
            // Removes rows from the media table only; photo_media rows are removed by
            // deleteCurrentCheckinPhotoMedia.
            MediaSQLiteHelper.deleteMediaForCheckin(getReadWriteDatabase(), currentCheckinId);
        }
    }

    /*** Patches ***/

    private static class Patch {
        /**
         * The empty default lets a patch with no schema change still move the version up by one.
         */
        public void apply( SQLiteDatabase db ) {

        }
        /**
         * An empty default, so patches need to override only apply.
         */
        public void revert( SQLiteDatabase db ) {

        }
    }

}
