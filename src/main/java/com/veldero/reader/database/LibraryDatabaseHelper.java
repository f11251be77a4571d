/*
 * Builds and maintains the SQLite schema of a reading library: users, two book tables with the
 * same columns, audio and video entries, bookmarks, catalogs, categories, comments, download
 * records and read records. SQLiteOpenHelper calls onCreate for a fresh file and onUpgrade when
 * the stored version is below the one given to the constructor, and both run their work inside a
 * transaction. The shared createTables method issues eleven CREATE TABLE statements, so any table
 * added there must also be dropped in onUpgrade's default branch, or the recreate step would fail
 * on a table that still exists.
 */
package com.veldero.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LibraryDatabaseHelper extends SQLiteOpenHelper {
    public LibraryDatabaseHelper(Context context, String databaseName) {
        // The null argument selects the default cursor factory, and 1 is the schema version
        // SQLiteOpenHelper compares with the file's stored user_version: a file at version 0 goes
        // through onCreate, and raising this number is what routes existing files into onUpgrade.
        super(context, databaseName, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Creating the tables and stamping version 1 share one transaction, so the schema and its
        // version are committed together only once setTransactionSuccessful is reached before
        // endTransaction.
        db.beginTransaction();
        createTables(db);
        db.setVersion(1);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();

        // Branches on the version the file had before the upgrade: a file at version 1 takes case
        // 1 and keeps its tables and rows untouched, and only its version is raised to newVersion
        // below.
        switch (oldVersion) {
        case 1:
            break;
        // Any other old version discards every table along with its data; IF EXISTS lets a drop
        // pass when a table was never created, and the drops must come before createTables because
        // its CREATE TABLE statements have no IF NOT EXISTS guard.
        default:
            // drop all and recreate
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Users"));
            // Each format call fills %1$s with the literal table name, producing for example DROP
            // TABLE IF EXISTS Books.
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Books"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "OrgBooks"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Audios"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Vedios"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Bookmarks"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Catalog"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Category"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "Comments"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "DownloadFileInfo"));
            db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "ReadRecord"));
            createTables(db);
            break;
        }

        // endTransaction commits the drops and the recreation only because
        // setTransactionSuccessful was called first; without that call the whole branch would be
        // rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
        // The version is written after the transaction has ended, so it is stored outside the
        // transaction that changed the tables.
        db.setVersion(newVersion);
    }
    /**
     * Runs one statement per table, building each in a fresh StringBuilder; square brackets quote
     * identifiers in SQLite, and each table's auto-increment integer key is its row id.
     */
    private static void createTables(SQLiteDatabase db) {
    	 StringBuilder sql = new StringBuilder();
         sql.append("CREATE TABLE [Users] (");
         sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[user_id] INTEGER, ");
         sql.append("[md5_user_id] INTEGER, ");
         // ON CONFLICT ABORT makes inserting a second user with an existing name fail that
         // statement and undo only its own changes, leaving earlier work in the same transaction
         // in place.
         sql.append("[name] TEXT UNIQUE ON CONFLICT ABORT, ");
         sql.append("[password] TEXT, ");
         sql.append("[nickname] TEXT, ");
         // is_default is 0 when an insert leaves it out.
         sql.append("[is_default] BOOLEAN DEFAULT (0))");
         db.execSQL(sql.toString());
    	 sql = new StringBuilder();
         // Books and OrgBooks declare the same columns in the same order, so a row's values line
         // up column for column between them, and a change to one list needs the same change in
         // the other.
         sql.append("CREATE TABLE [Books] (");
         sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT,");
         sql.append("[book_id] INTEGER,");
         sql.append("[book_md5_id] TEXT,");
         sql.append("[book_name] TEXT, ");
         sql.append("[author] TEXT, ");
         sql.append("[isbn] TEXT, ");
         sql.append("[local_path] TEXT, ");
         sql.append("[cover_url] TEXT, ");
         sql.append("[page_count] INTEGER, ");
         sql.append("[book_type] INTEGER, ");
         sql.append("[book_storage_type] INTEGER, ");
         sql.append("[publish_date] TEXT, ");
         sql.append("[publish_name] TEXT, ");
         sql.append("[publish_version] TEXT, ");
         sql.append("[category_name] TEXT,");
         sql.append("[user_id] INTEGER, "); 
         sql.append("[file_size] INTEGER,");
         sql.append("[extend_name] TEXT,");
         sql.append("[consume_type] INTEGER,");
         // Date and time columns are declared TEXT, so sorting and comparing them in queries
         // follows the string order of whatever format the writers store.
         sql.append("[expire_datetime] TEXT,");
         sql.append("[read_status] INTEGER,");
         sql.append("[update_datetime] TEXT,");
         sql.append("[url] TEXT,");
         sql.append("[down_location] INTEGER,");
         sql.append("[create_datetime] TEXT,");
         sql.append("[status] INTEGER,");

        sql.append("[sort_key] TEXT,");
        sql.append("[last_read_time] TEXT,");
        sql.append("[last_read_page] INTEGER,");
        sql.append("[last_read_screen] INTEGER,");

        sql.append("[price] INTEGER,");
 
        sql.append("[remark_1] TEXT,");
        sql.append("[remark_2] TEXT,");

        sql.append("[note] TEXT,");
        sql.append("[ext1] TEXT,");
        sql.append("[ext2] TEXT,");
        sql.append("[ext3] TEXT,");
        // The last column has no trailing comma, so the closing parenthesis completes a valid
        // column list; adding a column after it means adding a comma here.
        sql.append("[font_size] INTEGER");
        sql.append(")");
        db.execSQL(sql.toString());

    	 sql = new StringBuilder();
        sql.append("CREATE TABLE [OrgBooks] (");
        sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("[book_id] INTEGER,");
        sql.append("[book_md5_id] TEXT,");
        sql.append("[book_name] TEXT, ");
        sql.append("[author] TEXT, ");
        sql.append("[isbn] TEXT, ");
        sql.append("[local_path] TEXT, ");
        sql.append("[cover_url] TEXT, ");
        sql.append("[page_count] INTEGER, ");
        sql.append("[book_type] INTEGER, ");
        sql.append("[book_storage_type] INTEGER, ");
        sql.append("[publish_date] TEXT, ");
        sql.append("[publish_name] TEXT, ");
        sql.append("[publish_version] TEXT, ");
        sql.append("[category_name] TEXT,");
        sql.append("[user_id] INTEGER, ");
        sql.append("[file_size] INTEGER,");
        sql.append("[extend_name] TEXT,");
        sql.append("[consume_type] INTEGER,");
        sql.append("[expire_datetime] TEXT,");
        sql.append("[read_status] INTEGER,");
        sql.append("[update_datetime] TEXT,");
        sql.append("[url] TEXT,");
        sql.append("[down_location] INTEGER,");
        sql.append("[create_datetime] TEXT,");
        sql.append("[status] INTEGER,");

       sql.append("[sort_key] TEXT,");
       sql.append("[last_read_time] TEXT,");
       sql.append("[last_read_page] INTEGER,");
        sql.append("[last_read_screen] INTEGER,");

       sql.append("[price] INTEGER,");

       sql.append("[remark_1] TEXT,");
       sql.append("[remark_2] TEXT,");

       sql.append("[note] TEXT,");
       sql.append("[ext1] TEXT,");
       sql.append("[ext2] TEXT,");
       sql.append("[ext3] TEXT,");
        sql.append("[font_size] INTEGER");
       sql.append(")");
        db.execSQL(sql.toString());

         sql = new StringBuilder();
         sql.append("CREATE TABLE [Audios] (");
         sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[voice_id] TEXT, ");
         sql.append("[name] TEXT, ");
         sql.append("[sort_key] TEXT, ");
         sql.append("[resinfo_id] INTEGER, ");
         // The unique constraint covers the pair, so the same voice_id may appear under different
         // resinfo_id values, while repeating both, for example voice_id "v1" with resinfo_id 5
         // twice, makes the second insert fail; rows with a NULL in either column are not treated
         // as duplicates by SQLite.
         sql.append("CONSTRAINT [voice_unique0] UNIQUE([voice_id], [resinfo_id])");
         sql.append(")");
         db.execSQL(sql.toString());

        sql = new StringBuilder();

         sql.append("CREATE TABLE [Vedios] (");
         sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[vedio_id] TEXT, ");
         sql.append("[name] TEXT, ");
         sql.append("[sort_key] TEXT, ");
         sql.append("[resinfo_id] INTEGER, ");
         // Applies the same pairing rule as Audios, here to vedio_id and resinfo_id.
         sql.append("CONSTRAINT [vedio_unique0] UNIQUE([vedio_id], [resinfo_id])");
         sql.append(")");
         db.execSQL(sql.toString());

         sql = new StringBuilder();
         sql.append("CREATE TABLE [Bookmarks] (");
         // Bookmarks, Comments, DownloadFileInfo and ReadRecord name their key id rather than _id,
         // so a query feeding an Android CursorAdapter must alias it as _id.
         sql.append("[id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[book_id] INTEGER, ");
         sql.append("[book_md5_id] TEXT,");
         sql.append("[bookmark_id] INTEGER, ");
         sql.append("[title]   TEXT, ");
         sql.append("[page_no] INTEGER, ");
         sql.append("[anchor] INTEGER, ");
         sql.append("[method] TEXT, ");
         sql.append("[note] TEXT, ");
         sql.append("[create_datetime] TEXT,");
         sql.append("[ext1] TEXT,");
         sql.append("[ext2] TEXT,");
         sql.append("[ext3] TEXT");
         sql.append(")");
         db.execSQL(sql.toString());

         // catalog, category
         sql = new StringBuilder();
         sql.append("CREATE TABLE [Catalog] (");
         sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         // Catalog and Category each hold only names, and a duplicate name aborts the insert the
         // same way Users.name does.
         sql.append("[name] TEXT UNIQUE ON CONFLICT ABORT");
         sql.append(")");
         db.execSQL(sql.toString());

         sql = new StringBuilder();
         sql.append("CREATE TABLE [Category] (");
         sql.append("[_id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[name] TEXT UNIQUE ON CONFLICT ABORT");
         sql.append(")");
         db.execSQL(sql.toString());

         sql = new StringBuilder();
         sql.append("CREATE TABLE [Comments] (");
         sql.append("[id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[book_id] INTEGER, ");
         sql.append("[page_num] INTEGER, ");
         sql.append("[title] TEXT, ");
         sql.append("[text] TEXT");
         sql.append(")");
         db.execSQL(sql.toString());

         sql = new StringBuilder();
         sql.append("CREATE TABLE [DownloadFileInfo] (");
         sql.append("[id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[res_id] INTEGER, ");
         // res_name has INTEGER affinity, so SQLite converts text that reads as a number into an
         // integer and stores any other text as it is.
         sql.append("[res_name] INTEGER, ");
         sql.append("[srcPath] TEXT, ");
         sql.append("[fileType] INTEGER,");
         sql.append("[fileSize] INTEGER,");
         sql.append("[location] INTEGER,");
         sql.append("[create_datetime] TEXT,");
         sql.append("[status] INTEGER, ");
         sql.append("[encoding] TEXT, ");
         sql.append("[ext1] TEXT,");
         sql.append("[ext2] TEXT,");
         sql.append("[ext3] TEXT");
         sql.append(")");
         db.execSQL(sql.toString());

         sql = new StringBuilder();
         sql.append("CREATE TABLE [ReadRecord] (");
         sql.append("[id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
         sql.append("[book_id] INTEGER, ");
         sql.append("[book_md5_id] TEXT,");
         sql.append("[page_no] INTEGER, ");
         sql.append("[url] TEXT, ");
         sql.append("[record_type] INTEGER,");
         sql.append("[create_datetime] TEXT,");
         sql.append("[status] INTEGER, ");
         sql.append("[ext1] TEXT,");
         sql.append("[ext2] TEXT,");
         sql.append("[ext3] TEXT");
         sql.append(")");
         db.execSQL(sql.toString());
    }
}
