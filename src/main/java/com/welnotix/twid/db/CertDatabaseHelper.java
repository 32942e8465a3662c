/*
 * Manages the SQLCipher database of certificates, apps, web entries, users and user attributes,
 * creating the schema at version 15 and stepping older files forward. getWritableDatabase first
 * copies twidcert.db into twidcert2.db when only the older file exists. It then opens the database
 * with the key from the injected cipher, and the base helper calls onCreate for a new file or
 * onUpgrade for an older version. Upgrade steps use static helpers that first read certificate
 * blobs or user ids into memory and then rewrite the rows with compiled, reused statements.
 */
package com.welnotix.twid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.state.CertState;
import com.welnotix.twid.state.CertType;
import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.CertParser;
import com.welnotix.twid.keystore.KeyProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertDatabaseHelper extends SQLiteOpenHelper {

    private static final Logger log = LoggerFactory.getLogger(CertDatabaseHelper.class);

    Context context;

    /**
     * The value returned by its getM4 is passed as the database key wherever a file is opened or
     * attached, and its doC2 is used by the version 9 user id step. Both calls need it to be
     * non-null.
     */
    AttrCipher nativeCrypto;

    KeyProvider keyStore;

    CertDatabaseHelper(Context context, AttrCipher nativeCrypto, KeyProvider keyStore) {
        // The file name must match the twidcert2.db path checked in getWritableDatabase. The base
        // helper compares 15 with the version stored in the file to choose between onCreate and
        // onUpgrade.
        super(context, "twidcert2.db", null, 15);
        this.context = context;
        this.nativeCrypto = nativeCrypto;
        this.keyStore = keyStore;

        boolean userKppEnabled = false;
        log.info("user kpp enabled: {}", userKppEnabled);
    }

    /**
     * Decodes the stored string with CodecUtil, passes the bytes through the cipher's doC2 and
     * encodes the output back to a string. A missing cipher or any failure is rethrown as
     * AssertionError, which escapes onUpgrade's try block, so the finally block rolls the whole
     * upgrade back.
     */
    private String decryptUserAttr(String hexEncrypted) {
        if (this.nativeCrypto == null) {
            throw new AssertionError("native crypto lib is required for user attr access");
        }
        try {
            return CodecUtil.encode(this.nativeCrypto.doC2(CodecUtil.decode(hexEncrypted)));
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Fills certkeyusage for every certificate row in two passes. The first pass reads each row's
     * cert blob into an id-to-key-usage map and closes the cursor, and the second writes the
     * values back with one UPDATE statement. A row whose blob fails to parse is logged and
     * skipped, and so is one that yields null. Its column keeps its current value, which is null
     * right after the column is added.
     */
    private static void updateCertKeyUsage(SQLiteDatabase db) {
        Cursor cr = db.query("certs", new String[]{"_id", "cert"}, null, null, null, null, null);
        Map<Long, Long> update = new HashMap<>();
        //put update entry
        while (cr.moveToNext()) {
            byte[] cert = cr.getBlob(cr.getColumnIndex("cert"));
            try {
                Long certKeyUsage = CertParser.extractKeyUsage(cert);
                // A null key usage is turned into an exception so it takes the same log-and-skip
                // path as a parse failure.
                if (certKeyUsage == null) {
                    throw new Exception("parse cert keyusage fail.");
                }
                update.put(cr.getLong(cr.getColumnIndex("_id")), certKeyUsage);
                log.debug("cert keyusage: {}", certKeyUsage);
            } catch (Exception exception) {
                log.error("get cert keyusage error", exception);
            }
        }

        cr.close();

        SQLiteStatement updateStatement = db.compileStatement("UPDATE certs SET certkeyusage=? WHERE _id=?");
        for (Map.Entry<Long, Long> entry : update.entrySet()) {
            // Bindings are cleared before each row so nothing from the previous row carries over.
            updateStatement.clearBindings();
            updateStatement.bindLong(1, entry.getValue());
            updateStatement.bindLong(2, entry.getKey());
            updateStatement.execute();
        }

        updateStatement.close();
    }

    /**
     * Adds each distinct non-null value of one column to the shared map, keyed by the stored value
     * and mapped to CertDatabase.hashUserId of that value. The map is shared across tables, so a
     * value already seen in an earlier table keeps its entry and is not hashed again.
     */
    private static void collectUserIds(SQLiteDatabase db, String table, String column, Map<String, String> map) {
        Cursor cr = db.query(true, table, new String[]{column}, null, null, null, null, null, null);
        while (cr.moveToNext()) {
            String encrypted = cr.getString(0);
            if (encrypted != null && !map.containsKey(encrypted)) {
                map.put(encrypted, CertDatabase.hashUserId(encrypted));
            }
        }
        cr.close();
    }

    /**
     * Uses the same two-pass pattern as updateCertKeyUsage, but for the certclass column. Only
     * CryptoException is caught per row. Any other exception from the parser leaves this method
     * and aborts the whole upgrade transaction.
     */
    private static void updateCertClass(SQLiteDatabase db) {
        Cursor cr = db.query("certs", new String[]{"_id", "cert"}, null, null, null, null, null);
        Map<Long, String> update = new HashMap<>();
        //put update entry
        while (cr.moveToNext()) {
            byte[] cert = cr.getBlob(cr.getColumnIndex("cert"));
            try {
                String certClass = CertParser.getCertClass(cert);
                update.put(cr.getLong(cr.getColumnIndex("_id")), certClass);
                log.debug("cert class: {}", certClass);
            } catch (CryptoException cex) {
                log.error("get cert class error", cex);
            }
        }

        cr.close();

        SQLiteStatement updateStatement = db.compileStatement("UPDATE certs SET certclass=? WHERE _id=?");
        for (Map.Entry<Long, String> entry : update.entrySet()) {
            updateStatement.clearBindings();
            updateStatement.bindString(1, entry.getValue());
            updateStatement.bindLong(2, entry.getKey());
            updateStatement.execute();
        }

        updateStatement.close();
    }

    /**
     * Replaces every occurrence of each old value in the given column with its hash, running one
     * UPDATE per map entry. The table and column names are concatenated into the SQL, so they must
     * be plain identifiers such as the fixed names migrateUserIds passes.
     */
    private static void writeBackUserIds(SQLiteDatabase db, String table, String column, Map<String, String> map) {
        SQLiteStatement updateStatement = db.compileStatement("UPDATE " + table + " SET " + column + "=? WHERE " + column + "=?");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            updateStatement.clearBindings();
            updateStatement.bindString(1, entry.getValue());
            updateStatement.bindString(2, entry.getKey());
            updateStatement.execute();
        }

        updateStatement.close();
    }

    /**
     * This is the version 9 step. It gathers every user id from four tables into one map and
     * records each id in user_attrs as a uid attribute holding the doC2 output. It then rewrites
     * the four columns to the hashed ids. All collection must finish before any write-back,
     * because the map is keyed by the old column values. Once a column holds hashes, it would no
     * longer match those keys.
     */
    private void migrateUserIds(SQLiteDatabase db) {
        Map<String, String> userIdMap = new HashMap<>();
        collectUserIds(db, "certs", "userid", userIdMap);
        collectUserIds(db, "users", "_id", userIdMap);
        collectUserIds(db, "com_users", "uid", userIdMap);
        collectUserIds(db, "temp_keys", "csrcn", userIdMap);

        // Each row is (hashed id, "uid", transformed value, authed 0). If a row with the same
        // (userid, name) key already exists, user_attrs replaces it.
        SQLiteStatement insertStatement = db.compileStatement("INSERT INTO user_attrs VALUES(?,?,?,0)");
        for (Map.Entry<String, String> entry : userIdMap.entrySet()) {
            insertStatement.clearBindings();
            insertStatement.bindString(1, entry.getValue());
            insertStatement.bindString(2, "uid");
            insertStatement.bindString(3, this.decryptUserAttr(entry.getKey()));
            insertStatement.execute();
        }

        writeBackUserIds(db, "certs", "userid", userIdMap);
        writeBackUserIds(db, "users", "_id", userIdMap);
        writeBackUserIds(db, "com_users", "uid", userIdMap);
        writeBackUserIds(db, "temp_keys", "csrcn", userIdMap);
    }

    /**
     * The method is synchronized, so two callers cannot both see the new file missing and run the
     * copy at once. The copy happens only when twidcert2.db is absent and twidcert.db exists. If
     * the new file already exists, the older file is not touched. If neither file exists, the base
     * helper creates a fresh database through onCreate.
     */
    public final synchronized SQLiteDatabase getWritableDatabase() {
        log.info("getWritableDatabase called");
        SQLiteDatabase newdb = null;
        log.info("check db migration old");
        File oldDbPath = this.context.getDatabasePath("twidcert.db");
        File newDbPath = this.context.getDatabasePath("twidcert2.db");
        if (!newDbPath.exists()) {
            log.info("missing db file: {}", newDbPath);
            if (oldDbPath.exists()) {
                log.info("migrating twidcert.db");
                newdb = SQLiteDatabase.openOrCreateDatabase(oldDbPath, "", null);
            }
            if (newdb != null) {
                // Attaches the new path under the getM4 key, copies the whole schema and data into
                // it with sqlcipher_export, then detaches it.
                newdb.rawExecSQL(String.format(
                        "ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                        newDbPath.getAbsolutePath(), nativeCrypto.getM4()));
                newdb.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                newdb.rawExecSQL("DETACH DATABASE encrypted;");
                // The version number is read from the old file before it closes and written into
                // the new one. The base helper then compares that version with 15 and runs
                // onUpgrade from it.
                int oldDbVer = newdb.getVersion();
                newdb.close();
                log.info("new db exists: {}", newDbPath.exists());
                newdb = SQLiteDatabase.openDatabase(newDbPath.getAbsolutePath(), nativeCrypto.getM4(), null, 0);
                newdb.setVersion(oldDbVer);
                newdb.close();
                // The old file and its journal are deleted only after both databases are closed.
                // The delete result is only logged, so a failed delete does not stop the open
                // below.
                boolean remove = oldDbPath.delete();
                File oldDbPathJournal = new File(oldDbPath.getParentFile(), "twidcert.db-journal");
                if (oldDbPathJournal.exists()) {
                    oldDbPathJournal.delete();
                }
                log.info("old db removed: {}", remove);
            }
        }
        // Opens the database, creating it if needed, with the same getM4 key used for the copy.
        // The migrated file can only be read with that key.
        return super.getWritableDatabase(nativeCrypto.getM4());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.debug("onCreate db {}, ver {}", "twidcert3.db", 15);
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE certs (_id INTEGER PRIMARY KEY AUTOINCREMENT,userid TEXT,state INTEGER NOT NULL,cn TEXT NOT NULL,sn TEXT NOT NULL,issdn TEXT NOT NULL,subdn TEXT NOT NULL,type INTEGER NOT NULL,appwebsn INTEGER,registered INTEGER NOT NULL,combinedn TEXT,certlevel INTEGER,authlevel INTEGER,businesscode INTEGER,comno TEXT,raname TEXT,ntb INTEGER NOT NULL,nta INTEGER NOT NULL,chn TEXT,preauth TEXT,certname TEXT,pwdcached INTEGER NOT NULL,pwdset INTEGER NOT NULL,pwd BLOB,key TEXT NOT NULL,cert BLOB,errtry INTEGER NOT NULL,errlimit INTEGER,iserasekey INTEGER NOT NULL,errtime INTEGER,isdevicebinding INTEGER NOT NULL,patternpwd BLOB,certclass TEXT,certkeyusage INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE apps (sn INTEGER,appname TEXT NOT NULL,appid TEXT NOT NULL,appcom TEXT NOT NULL,appcomno TEXT NOT NULL,desc TEXT,state INTEGER NOT NULL,kind INTEGER NOT NULL,certlevel TEXT NOT NULL,authlevel TEXT NOT NULL,businesscode TEXT NOT NULL,twidrule TEXT NOT NULL,outerrule TEXT NOT NULL,urlscheme TEXT NOT NULL,authiv TEXT,PRIMARY KEY(sn) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE users (_id TEXT,PRIMARY KEY(_id) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE user_attrs (userid TEXT,name TEXT NOT NULL,value TEXT,authed INTEGER NOT NULL,PRIMARY KEY(userid,name) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE webs (sn INTEGER,url TEXT NOT NULL,desc TEXT NOT NULL,com TEXT NOT NULL,comno TEXT NOT NULL,state INTEGER NOT NULL,kind INTEGER NOT NULL,certlevel TEXT NOT NULL,authlevel TEXT NOT NULL,businesscode TEXT NOT NULL,twidrule TEXT NOT NULL,outerrule TEXT NOT NULL,icon BLOB,iswebview INTEGER DEFAULT 1 NOT NULL,allowwebsn TEXT NOT NULL,authiv TEXT,autoapplycert INTEGER DEFAULT 0,isloading INTEGER DEFAULT 1,isdevicebound INTEGER DEFAULT 0,isneedpwd INTEGER DEFAULT 0,isshowpartnerlist INTEGER DEFAULT 1,PRIMARY KEY(sn) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE user_webs (userid TEXT NOT NULL,websn INTEGER NOT NULL,priority INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE com_users (comno TEXT NOT NULL,uid TEXT NOT NULL,deviceId TEXT NOT NULL,PRIMARY KEY(comno,uid) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE conf (key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(key) ON CONFLICT REPLACE)");
            // Both views join each certificate to its web or app entry through appwebsn, taking
            // the company fields from whichever table has that sn. A certificate with no match
            // gets null company fields.
            db.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN (SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b ON c.appwebsn=b.sn");
            db.execSQL("CREATE VIEW certs_with_rule AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.type,c.combinedn,c.certlevel,c.authlevel,c.businesscode,c.comno,c.ntb,c.nta,b.com AS rule_com,b.comno AS rule_comno FROM certs AS c LEFT JOIN (SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b ON c.appwebsn=b.sn");
            db.execSQL("CREATE TABLE temp_keys (tempkeysn INTEGER,ubn TEXT,csrcn TEXT,keyhash TEXT NOT NULL,pwdcached INTEGER NOT NULL,pwdset INTEGER NOT NULL,pwd BLOB,key TEXT NOT NULL,csr TEXT,errlimit INTEGER,iserasekey INTEGER NOT NULL,isdevicebinding INTEGER NOT NULL,certname TEXT,PRIMARY KEY(tempkeysn,ubn,csrcn,keyhash) ON CONFLICT REPLACE)");
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            log.error("create db schema fail.", ex);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            log.debug("onUpgrade db old ver {}, new ver {}", oldVersion, newVersion);

            db.beginTransaction();
            try {
                // Recreates user_attrs from scratch, discarding its existing rows.
                if (oldVersion <= 1 && newVersion >= 2) {
                    db.execSQL("DROP TABLE user_attrs");
                    db.execSQL("CREATE TABLE user_attrs (userid TEXT,name TEXT NOT NULL,value TEXT,authed INTEGER NOT NULL,PRIMARY KEY(userid,name) ON CONFLICT REPLACE)");
                }
                if (oldVersion <= 2 && newVersion >= 3) {
                    db.execSQL("CREATE TABLE com_users (comno TEXT NOT NULL,uid TEXT NOT NULL,deviceId TEXT NOT NULL,PRIMARY KEY(comno,uid) ON CONFLICT REPLACE)");
                    ContentValues values = new ContentValues();
                    // Also marks every revoked certificate as deleted.
                    values.put("state", CertState.DELETED.code);
                    db.update("certs", values, "state=" + CertState.REVOKED.code, null);
                }
                if (oldVersion <= 3 && newVersion >= 4) {
                    db.execSQL("ALTER TABLE user_webs ADD priority INTEGER DEFAULT 0 NOT NULL");
                    // Existing rows take their rowid as priority so their current order is kept.
                    db.execSQL("UPDATE user_webs SET priority= ROWID");
                }
                if (oldVersion <= 4 && newVersion >= 5) {
                    db.execSQL("ALTER TABLE temp_keys ADD csr TEXT");
                }
                if (oldVersion <= 5 && newVersion >= 6) {
                    db.execSQL("ALTER TABLE webs ADD iswebview INTEGER DEFAULT 1 NOT NULL");
                }
                if (oldVersion <= 6 && newVersion >= 7) {
                    // Fills a missing userid of OTHER-type certificates with the first ten
                    // characters of cn.
                    db.execSQL("UPDATE certs SET userid= SUBSTR(cn,1,10) WHERE type=" + CertType.OTHER.code + " AND userid IS NULL");
                }
                if (oldVersion <= 7 && newVersion >= 8) {
                    db.execSQL("ALTER TABLE certs ADD errtry INTEGER DEFAULT 0 NOT NULL");
                    db.execSQL("ALTER TABLE certs ADD errlimit INTEGER");
                    db.execSQL("ALTER TABLE certs ADD iserasekey INTEGER DEFAULT 0 NOT NULL");
                    db.execSQL("ALTER TABLE certs ADD errtime INTEGER");
                    db.execSQL("ALTER TABLE certs ADD isdevicebinding INTEGER DEFAULT 0 NOT NULL");
                    db.execSQL("ALTER TABLE temp_keys ADD errlimit INTEGER");
                    db.execSQL("ALTER TABLE temp_keys ADD iserasekey INTEGER DEFAULT 0 NOT NULL");
                    db.execSQL("ALTER TABLE temp_keys ADD isdevicebinding INTEGER DEFAULT 0 NOT NULL");
                }
                if (oldVersion <= 8 && newVersion >= 9) {
                    this.migrateUserIds(db);

                    // After the id migration, deleted certificates have their key column emptied.
                    ContentValues values = new ContentValues();
                    values.put("key", "");
                    db.update("certs", values, "state=" + CertState.DELETED.code, null);
                }
                if (oldVersion <= 9 && newVersion >= 10) {
                    db.execSQL("ALTER TABLE temp_keys ADD certname TEXT");
                }
                if (oldVersion <= 10 && newVersion >= 11) {
                    db.execSQL("ALTER TABLE certs ADD patternpwd BLOB");
                }
                if (oldVersion <= 11 && newVersion >= 12) {
                    db.execSQL("ALTER TABLE certs ADD certclass TEXT");
                    db.execSQL("ALTER TABLE webs ADD allowwebsn TEXT DEFAULT '*' NOT NULL");
                    // Runs after certclass is added, because it writes that column. The view is
                    // then rebuilt with the same definition that onCreate uses.
                    updateCertClass(db);
                    db.execSQL("DROP VIEW IF EXISTS certs_with_app");
                    db.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN (SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b ON c.appwebsn=b.sn");
                }
                if (oldVersion <= 12 && newVersion >= 13) {
                    log.debug("update db schema to version 13");
                    db.execSQL("ALTER TABLE certs ADD certkeyusage TEXT");
                    db.execSQL("ALTER TABLE apps ADD authiv TEXT");
                    db.execSQL("ALTER TABLE webs ADD authiv TEXT");
                    // Runs after certkeyusage is added for the same reason, and the view is
                    // rebuilt again afterwards.
                    updateCertKeyUsage(db);
                    db.execSQL("DROP VIEW IF EXISTS certs_with_app");
                    db.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN (SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a) AS b ON c.appwebsn=b.sn");
                }
                if (oldVersion <= 13 && newVersion >= 14) {
                    log.debug("update db schema to version 14");
                    db.execSQL("CREATE TABLE conf (key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(key) ON CONFLICT REPLACE)");
                }

                // This block checks only the old version, so it runs for any upgrade from version
                // 14 or lower, whatever the target.
                if (oldVersion <= 14) {
                    db.execSQL("ALTER TABLE webs ADD autoapplycert INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE webs ADD isloading INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE webs ADD isdevicebound INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE webs ADD isneedpwd INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE webs ADD isshowpartnerlist INTEGER DEFAULT 1");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
