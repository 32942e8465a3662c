/*
 * Keeps certificates, temporary keys, app and web lists and per-company device ids in an SQLCipher
 * database, and maps each row to and from model objects. Certificate, temporary key and device id
 * rows hold a hex hash of the user id; the plain id is stored encrypted in user_attrs under the
 * name "uid" and is found again through the hash, with userIdCache in front of that lookup. Every
 * write that carries a user id calls storeUserId inside the same transaction as the row write, and
 * drops the hash from the cache when that write fails. Remembered passwords are encrypted with the
 * device key or the secret key, chosen by the device-binding flag, and reads must pick the same
 * key. The database handle is opened in the constructor and opened again when a UserKppLoadedEvent
 * arrives.
 */
package com.welnotix.twid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.KeyProvider;
import com.welnotix.twid.model.AppInfo;
import com.welnotix.twid.model.AppRecord;
import com.welnotix.twid.model.CertBase;
import com.welnotix.twid.model.CertEntryWithIssuer;
import com.welnotix.twid.model.CertificateBase;
import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.model.TempKeyRecord;
import com.welnotix.twid.model.WebRecord;
import com.welnotix.twid.state.CertKind;
import com.welnotix.twid.state.CertState;
import com.welnotix.twid.state.CertType;
import com.welnotix.twid.state.IntRange;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.state.Policy;
import com.welnotix.twid.ui.event.UserKppLoadedEvent;
import com.welnotix.twid.ui.EventBusUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one writable database handle and one in-memory cache that all methods share; no method
 * here synchronizes access to either.
 */
public class CertDatabase {

	public static final Logger LOG = LoggerFactory.getLogger(CertDatabase.class);

	/**
	 * Set by the constructor and replaced by onEventMainThread, so callers holding this field
	 * directly may keep an older handle.
	 */
	public SQLiteDatabase database;

	CertDatabaseHelper dbHelper;
	AttrCipher attrCipher;
	KeyProvider keyProvider;

	/**
	 * Maps the hex hash of a user id to the plain id. storeUserId and decodeUserId fill it, and
	 * failed writes remove entries so that it does not name a user_attrs row that was rolled back.
	 */
	private HashMap<String, String> userIdCache = new HashMap<String, String>();

	public CertDatabase(CertDatabaseHelper dbHelper, KeyProvider keyProvider, AttrCipher attrCipher) {
		this.keyProvider = keyProvider;
		this.attrCipher = attrCipher;
		this.dbHelper = dbHelper;

		// The handle is opened at construction, so a helper that cannot open the database fails
		// here rather than on first use.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reads the row under the cursor, using the column names that updateWebs writes. Integer flag
	 * columns become true for any nonzero value, and the state, kind and level columns are turned
	 * back into enums and ranges with fromCode and parse.
	 */
	public static AppInfo readAppInfo(Cursor cursor) {
		AppInfo entry = new AppInfo();

		entry.id = cursor.getLong(cursor.getColumnIndex("sn"));
		entry.url = cursor.getString(cursor.getColumnIndex("url"));
		entry.desc = cursor.getString(cursor.getColumnIndex("desc"));
		entry.com = cursor.getString(cursor.getColumnIndex("com"));
		entry.comNo = cursor.getString(cursor.getColumnIndex("comno"));
		entry.policy = Policy.fromCode(cursor.getInt(cursor.getColumnIndex("state")));
		entry.usage = CertKind.fromCode(cursor.getInt(cursor.getColumnIndex("kind")));
		entry.certLevel = IntRange.parse(cursor.getString(cursor.getColumnIndex("certlevel")));
		entry.authLevel = IntRange.parse(cursor.getString(cursor.getColumnIndex("authlevel")));
		entry.businessCode = cursor.getString(cursor.getColumnIndex("businesscode"));

		entry.twidRule = cursor.getString(cursor.getColumnIndex("twidrule"));
		entry.outerRule = cursor.getString(cursor.getColumnIndex("outerrule"));
		byte[] byteIcon = cursor.getBlob(cursor.getColumnIndex("icon"));
		// A null or empty icon blob leaves icon unset rather than building a drawable from no
		// data.
		if (byteIcon != null && byteIcon.length > 0) {
			Bitmap bitmapIcon = BitmapFactory.decodeByteArray(byteIcon, 0, byteIcon.length);
			entry.icon = new BitmapDrawable(bitmapIcon);
			entry.icon.setGravity(Gravity.FILL);
		}
		entry.webView = cursor.getInt(cursor.getColumnIndex("iswebview")) != 0;
		entry.allowWebSn = cursor.getString(cursor.getColumnIndex("allowwebsn"));
		entry.authIv = cursor.getString(cursor.getColumnIndex("authiv"));
		entry.autoApplyCert = cursor.getInt(cursor.getColumnIndex("autoapplycert")) != 0;
		entry.loading = cursor.getInt(cursor.getColumnIndex("isloading")) != 0;
		entry.deviceBound = cursor.getInt(cursor.getColumnIndex("isdevicebound")) != 0;
		entry.needPwd = cursor.getInt(cursor.getColumnIndex("isneedpwd")) != 0;
		entry.showPartnerList = cursor.getInt(cursor.getColumnIndex("isshowpartnerlist")) != 0;

		return entry;
	}

	/**
	 * Returns the hex form of AesUtil.hash, or null for a null id. Where clauses compare this
	 * string against stored columns, so the same id must give the same string on every call. A
	 * CryptoException becomes an AssertionError, which lets callers skip a checked exception.
	 */
	public static String hashUserId(String userId) {
		if (userId == null) return null;
		try {
			return CodecUtil.encodeHex(AesUtil.hash(userId));
		} catch (CryptoException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds the parenthesised text that follows "not in" in a where clause, with the inner text
	 * coming from SqlUtil.join over the states.
	 */
	public static String toSqlList(List<CertState> states) {
		return "(" + SqlUtil.join(states, ",") + ")";
	}

	/**
	 * Replaces the whole webs table and returns true only when every record was counted as
	 * written. It opens no transaction of its own; updateAppLists calls it inside its transaction
	 * so that a false result rolls back the delete together with the apps table.
	 */
	private boolean updateWebs(Collection<WebRecord> webs) {
		LOG.debug("update webs, count: {}, is delta: {}", webs.size(), false);

		// Deleting every row first makes webs missing from the new collection disappear instead of
		// lingering.
		database.delete("webs", null, null);

		int count = 0;
		for (WebRecord web : webs) {
			LOG.trace("insert web: {}", web);
			ContentValues values = new ContentValues();
			values.put("sn", web.serialNumber);
			values.put("url", web.url);
			values.put("desc", web.desc);
			values.put("com", web.com);
			values.put("comno", web.comNo);
			values.put("state", web.state);
			values.put("kind", web.kind);
			// Stored as the range's toString text, which readAppInfo turns back with
			// IntRange.parse.
			values.put("certlevel", web.certLevel != null ? web.certLevel.toString() : null);
			values.put("authlevel", web.authLevel != null ? web.authLevel.toString() : null);
			values.put("businesscode", web.businessCode);
			values.put("twidrule", web.twidRule);
			values.put("outerrule", web.outerRule);
			values.put("icon", web.icon);
			values.put("iswebview", web.webView);
			values.put("allowwebsn", web.allowWebSn);
			values.put("authiv", web.authIv);
			values.put("autoapplycert", web.autoApplyCert);
			values.put("isloading", web.loading);
			values.put("isdevicebound", web.deviceBound);
			values.put("isneedpwd", web.needPwd);
			values.put("isshowpartnerlist", web.showPartnerList);

			long insertedId = database.replace("webs", null, values);
			if (insertedId >= 0 || insertedId == -999) {
				count += 1;
			}
		}

		// An empty collection gives 0 == 0 and returns true, leaving the table empty.
		return count == webs.size();

	}

	/**
	 * Builds a temp_keys row; csrcn holds the hashed id, never the plain one. It may change
	 * key.pwdSet, so callers see the stored flag afterwards.
	 */
	private ContentValues tempKeyValues(final TempKeyRecord key) throws CertException {
		ContentValues values = new ContentValues();
		values.put("tempkeysn", key.tempKeySn);
		values.put("ubn", key.userBinding);
		values.put("csrcn", hashUserId(key.csrCn));

		values.put("keyhash", key.keyHash);
		values.put("errlimit", key.errLimit);
		values.put("iserasekey", key.getEraseKey());
		values.put("isdevicebinding", key.getDeviceBinding());
		values.put("pwdcached", key.pwdCached);

		// In REMEMBER mode with no password, pwdSet is cleared on the record itself so the row
		// says no password is set and null is never encrypted.
		if (key.pwd == null && KeyMode.fromCode(key.pwdCached) == KeyMode.REMEMBER) {
			key.pwdSet = false;
		}
		values.put("pwdset", key.getPwdSet());
		// The encryption key family follows deviceBinding, the same choice readTempKey makes when
		// decrypting; outside this case no pwd value is put at all.
		if (key.pwdSet && KeyMode.fromCode(key.pwdCached) == KeyMode.REMEMBER) {
			try {
				byte[] encodedPwd = AesUtil.encrypt(
						key.deviceBinding ? keyProvider.getDeviceKey() : keyProvider.getSecretKey(), key.pwd);
				values.put("pwd", encodedPwd);
			} catch (CryptoException error) {
				// An encryption failure throws before any database write, since the values are
				// built before the caller's transaction begins.
				throw new CertException("encrypt temp key pwd error: ", error);
			}
		}

		values.put("key", key.key);
		values.put("csr", key.csr);
		values.put("certname", key.certName);

		return values;
	}

	/**
	 * Writes a new certs row and the user id row in one transaction. On success cert.id becomes
	 * the new row id; on failure both writes roll back and a CertException is thrown.
	 */
	private CertificateSummary insertCertificate(final CertificateSummary cert) throws CertException {
		LOG.debug("insert cert: {}", cert);
		final ContentValues values = certValues(cert);
		long insertedId;
		try {
			database.beginTransaction();
			if (cert.userId != null) {
				storeUserId(cert.userId);
			}
			// insert returns -1 on failure, which the next check turns into an exception.
			insertedId = database.insert("certs", null, values);
			if (insertedId < 0) {
				// storeUserId may have just cached this hash, but its user_attrs row rolls back
				// with the transaction, so the entry is dropped; a later decodeUserId refills it
				// from the database.
				userIdCache.remove(hashUserId(cert.userId));
				throw new CertException("insert cert error");
			} else {
				database.setTransactionSuccessful();
			}
		}
		finally {
			database.endTransaction();
		}
		// Reached only after a commit, so cert.id is never set from a failed insert.
		cert.id = insertedId;
		return cert;
	}

	/**
	 * Reads the temp_keys row under the cursor; csrcn goes through decodeUserId, which throws when
	 * the hash has no user_attrs row.
	 */
	private TempKeyRecord readTempKey(final Cursor cursor, boolean loadCredentials) throws CertException {
		TempKeyRecord entry = new TempKeyRecord();

		entry.tempKeySn = cursor.getLong(cursor.getColumnIndex("tempkeysn"));
		entry.userBinding = cursor.getString(cursor.getColumnIndex("ubn"));
		entry.csrCn = decodeUserId(cursor.getString(cursor.getColumnIndex("csrcn")));

		entry.keyHash = cursor.getString(cursor.getColumnIndex("keyhash"));
		// A NULL errlimit leaves the field at its default value.
		if (!cursor.isNull(cursor.getColumnIndex("errlimit"))) {
			entry.errLimit = cursor.getInt(cursor.getColumnIndex("errlimit"));
		}
		entry.eraseKeyFlag = cursor.getInt(cursor.getColumnIndex("iserasekey")) > 0;
		entry.deviceBinding = cursor.getInt(cursor.getColumnIndex("isdevicebinding")) > 0;
		entry.pwdCached = cursor.getInt(cursor.getColumnIndex("pwdcached"));
		entry.pwdSet = cursor.getInt(cursor.getColumnIndex("pwdset")) > 0;
		// Without loadCredentials, pwd, pwdKey and key stay unset, while csr and certName are
		// still read.
		if (loadCredentials) {
			// First case, a remembered password: it is decrypted with the key family chosen by
			// deviceBinding, and pwdKey is the provider's hash of it.
			if (entry.pwdSet && KeyMode.fromCode(entry.pwdCached) == KeyMode.REMEMBER) {
				try {
					entry.pwd = AesUtil.decrypt(
							entry.deviceBinding ? keyProvider.getDeviceKey() : keyProvider.getSecretKey(),
							cursor.getBlob(cursor.getColumnIndex("pwd")));
					entry.pwdKey = entry.deviceBinding
							? keyProvider.hashDevice(entry.pwd)
							: keyProvider.hashSecret(entry.pwd);
				} catch (CryptoException error) {
					throw new CertException("decrypt temp key pwd error: ", error);
				}
			} else if (!entry.pwdSet) {
				entry.pwdKey = entry.deviceBinding
						? keyProvider.getDeviceHash()
						: keyProvider.getSecretHash();
			}
			entry.key = cursor.getString(cursor.getColumnIndex("key"));
		}
		entry.csr = cursor.getString(cursor.getColumnIndex("csr"));
		entry.certName = cursor.getString(cursor.getColumnIndex("certname"));

		return entry;
	}

	/**
	 * Reads a certs row, the inverse of certValues. Several columns carry other names: registered
	 * is renewed, combinedn is authorityName, raname is alias, chn is keyIdentifier, preauth is
	 * thumbprint, certname is fingerprint, pwdcached is keyUsageCode, cert is publicKey and
	 * certclass is keyAlgorithm.
	 */
	private CertificateSummary readCertificate(final Cursor cursor, boolean loadCredentials) throws CertException {
		CertificateSummary entry = new CertificateSummary();

		entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
		entry.userId = decodeUserId(cursor.getString(cursor.getColumnIndex("userid")));
		entry.state = cursor.getInt(cursor.getColumnIndex("state"));
		entry.commonName = cursor.getString(cursor.getColumnIndex("cn"));
		entry.serialNumber = cursor.getString(cursor.getColumnIndex("sn"));
		entry.issuer = cursor.getString(cursor.getColumnIndex("issdn"));
		entry.subject = cursor.getString(cursor.getColumnIndex("subdn"));
		entry.certType = cursor.getInt(cursor.getColumnIndex("type"));
		// NULL in these nullable integer columns leaves the field at its default; certValues
		// writes NULL whenever the value is negative.
		if (!cursor.isNull(cursor.getColumnIndex("appwebsn"))) {
			entry.appWebSn = cursor.getLong(cursor.getColumnIndex("appwebsn"));
		}
		entry.renewed = cursor.getInt(cursor.getColumnIndex("registered")) > 0;
		entry.authorityName = cursor.getString(cursor.getColumnIndex("combinedn"));
		if (!cursor.isNull(cursor.getColumnIndex("certlevel"))) {
			entry.certLevel = cursor.getInt(cursor.getColumnIndex("certlevel"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("authlevel"))) {
			entry.authLevel = cursor.getInt(cursor.getColumnIndex("authlevel"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("businesscode"))) {
			entry.businessCode = cursor.getInt(cursor.getColumnIndex("businesscode"));
		}
		entry.comNo = cursor.getString(cursor.getColumnIndex("comno"));
		entry.alias = cursor.getString(cursor.getColumnIndex("raname"));
		// The ntb and nta columns are read without a NULL check, unlike errtime below.
		entry.notBefore = new Date(cursor.getLong(cursor.getColumnIndex("ntb")));
		entry.notAfter = new Date(cursor.getLong(cursor.getColumnIndex("nta")));
		entry.keyIdentifier = cursor.getString(cursor.getColumnIndex("chn"));
		entry.thumbprint = cursor.getString(cursor.getColumnIndex("preauth"));
		entry.fingerprint = cursor.getString(cursor.getColumnIndex("certname"));
		entry.errTry = cursor.getInt(cursor.getColumnIndex("errtry"));
		if (!cursor.isNull(cursor.getColumnIndex("errlimit"))) {
			entry.errLimit = cursor.getInt(cursor.getColumnIndex("errlimit"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("errtime"))) {
			entry.errTime = new Date(cursor.getLong(cursor.getColumnIndex("errtime")));
		}
		entry.setEraseKey(cursor.getInt(cursor.getColumnIndex("iserasekey")));
		entry.setDeviceBinding(cursor.getInt(cursor.getColumnIndex("isdevicebinding")));
		entry.keyUsageCode = cursor.getInt(cursor.getColumnIndex("pwdcached"));
		entry.setPwdSet(cursor.getInt(cursor.getColumnIndex("pwdset")));
		// Same three cases as readTempKey. The pwdSet flag comes from "pwdset" and deviceBinding
		// selects the key family.
		if (loadCredentials) {
			if (entry.pwdSet && KeyMode.fromCode(entry.keyUsageCode) == KeyMode.REMEMBER) {
				try {
					entry.pwd = AesUtil.decrypt(
							entry.deviceBinding ? keyProvider.getDeviceKey() : keyProvider.getSecretKey(),
							cursor.getBlob(cursor.getColumnIndex("pwd")));
					entry.pwdKey = entry.deviceBinding
							? keyProvider.hashDevice(entry.pwd)
							: keyProvider.hashSecret(entry.pwd);
				} catch (CryptoException error) {
					throw new CertException("decrypt cert pwd error: ", error);
				}
			} else if (!entry.pwdSet) {
				entry.pwdKey = entry.deviceBinding
						? keyProvider.getDeviceHash()
						: keyProvider.getSecretHash();
			}
			entry.key = cursor.getString(cursor.getColumnIndex("key"));
		}
		entry.publicKey = cursor.getBlob(cursor.getColumnIndex("cert"));
		entry.patternPwd = cursor.getBlob(cursor.getColumnIndex("patternpwd"));
		entry.keyAlgorithm = cursor.getString(cursor.getColumnIndex("certclass"));
		// A NULL certclass reads as "0".
		if (entry.keyAlgorithm == null) {
			entry.keyAlgorithm = "0";
		}
		entry.keyUsage = cursor.getLong(cursor.getColumnIndex("certkeyusage"));

		return entry;
	}

	/**
	 * Turns a stored hash back into the plain user id, first from userIdCache and otherwise from
	 * the user_attrs row with name "uid", whose value is decrypted and then cached. A null hash
	 * gives null; a hash with no such row throws.
	 */
	private String decodeUserId(final String userIdHash) throws CertException {
		LOG.trace("getUserAttrUserId, userId: {}", userIdHash);
		if (userIdHash == null) {
			return null;
		}
		if (userIdCache.containsKey(userIdHash)) {
			return userIdCache.get(userIdHash);
		}
		Cursor cursor = database.query(
				"user_attrs",
				new String[] { "value" },
				"userid=? and name=?",
				new String[] { userIdHash, "uid" },
				null, null, null);
		String userId;
		try {
			if (cursor.moveToFirst()) {
				userId = cursor.getString(0);
			} else {
				throw new CertException("invalid userId hash");
			}
		} finally {
			cursor.close();
		}
		// Decryption runs after the cursor is closed, and a failure throws before anything is
		// cached.
		userId = decryptUserAttr(userId);
		userIdCache.put(userIdHash, userId);
		return userId;
	}

	/**
	 * Builds a certs row for insertCertificate and updateCert. Negative appWebSn, certLevel,
	 * authLevel and businessCode become NULL; for example, a certLevel of -1 is stored as NULL and
	 * readCertificate then leaves the field at its default. Dates become millisecond values, or
	 * NULL when absent.
	 */
	private ContentValues certValues(final CertificateSummary cert) throws CertException {
		ContentValues values = new ContentValues();
		values.put("userid", hashUserId(cert.userId));
		values.put("state", cert.state);
		values.put("cn", cert.commonName);
		values.put("sn", cert.serialNumber);
		values.put("issdn", cert.issuer);
		values.put("subdn", cert.subject);
		values.put("type", cert.certType);
		values.put("appwebsn", cert.appWebSn >= 0 ? cert.appWebSn : null);
		values.put("registered", cert.renewed ? 1 : 0);
		values.put("combinedn", cert.authorityName);
		values.put("certlevel", cert.certLevel >= 0 ? cert.certLevel : null);
		values.put("authlevel", cert.authLevel >= 0 ? cert.authLevel : null);
		values.put("businesscode", cert.businessCode >= 0 ? cert.businessCode : null);
		values.put("comno", cert.comNo);
		values.put("raname", cert.alias);
		values.put("ntb", cert.notBefore != null ? cert.notBefore.getTime() : null);
		values.put("nta", cert.notAfter != null ? cert.notAfter.getTime() : null);
		values.put("chn", cert.keyIdentifier);
		values.put("preauth", cert.thumbprint);
		values.put("certname", cert.fingerprint);
		values.put("errtry", cert.errTry);
		values.put("errlimit", cert.errLimit);
		values.put("iserasekey", cert.eraseKey ? 1 : 0);
		values.put("errtime", cert.errTime != null ? cert.errTime.getTime() : null);
		values.put("isdevicebinding", cert.deviceBinding ? 1 : 0);
		values.put("pwdcached", cert.keyUsageCode);
		// Same rule as tempKeyValues: in REMEMBER mode without a password, pwdSet is cleared on
		// the passed object.
		if (cert.pwd == null && KeyMode.fromCode(cert.keyUsageCode) == KeyMode.REMEMBER) {
			cert.pwdSet = false;
		}
		values.put("pwdset", cert.pwdSet ? 1 : 0);
		if (cert.pwdSet && KeyMode.fromCode(cert.keyUsageCode) == KeyMode.REMEMBER) {
			try {
				values.put("pwd", AesUtil.encrypt(
						cert.deviceBinding ? keyProvider.getDeviceKey() : keyProvider.getSecretKey(),
						cert.pwd));
			} catch (CryptoException error) {
				throw new CertException("encrypt cert pwd error: ", error);
			}
		} else {
			// Unlike tempKeyValues, pwd is written as NULL here, so an update also clears an
			// encrypted password left from before.
			values.put("pwd", (byte[]) null);
		}
		// A null key or publicKey is left out of the values, so updateCert keeps the stored key
		// and cert columns instead of blanking them.
		if (cert.key != null) {
			values.put("key", cert.key);
		}
		if (cert.publicKey != null) {
			values.put("cert", cert.publicKey);
		}
		values.put("patternpwd", cert.patternPwd);
		values.put("certclass", cert.keyAlgorithm);
		values.put("certkeyusage", cert.keyUsage);
		return values;
	}

	/**
	 * Makes sure user_attrs has the encrypted plain id for this user's hash and returns the hash.
	 * Callers run it inside their own transaction so that the row is rolled back with theirs; a
	 * null id throws.
	 */
	private String storeUserId(final String userId) throws CertException {
		LOG.trace("setUserAttrUserId, userId: {}", userId);
		if (userId == null) {
			throw new CertException("cannot insert null user attr");
		}
		final String kUserIdName = "uid";
		final String hashed = hashUserId(userId);
		// Insertion is skipped for hashes already cached. The cache is filled only after the row
		// write succeeds; a caller whose transaction then rolls back removes the hash again.
		if (!userIdCache.containsKey(hashed)) {
			final ContentValues values = new ContentValues();
			values.put("userid", hashed);
			values.put("name", kUserIdName);
			values.put("value", encryptUserAttr(userId));
			values.put("authed", 0);
			// replace returns -1 on failure, and the cache is then left untouched.
			long insertedId = database.replace("user_attrs", null, values);
			if (insertedId < 0) {
				throw new CertException("insert user attr error");
			}
			userIdCache.put(hashed, userId);
		}
		return hashed;
	}

	/**
	 * Converts the string to bytes, passes them through attrCipher.doC1 and encodes the result as
	 * a string. decryptUserAttr must stay its exact inverse, because decodeUserId depends on
	 * getting the plain id back.
	 */
	private String encryptUserAttr(String attr) throws CertException {
		try {
			byte[] encrypted = attrCipher.doC1(CodecUtil.toBytes(attr));
			return CodecUtil.encode(encrypted);
		} catch (Exception error) {
			throw new CertException("encrypt user attribute error", error);
		}
	}

	/**
	 * Decodes the stored string, passes the bytes through attrCipher.doC2 and converts them back
	 * to a string. Any exception, including a decoding failure, becomes a CertException.
	 */
	private String decryptUserAttr(String encryptedValue) throws CertException {
		try {
			byte[] decrypted = attrCipher.doC2(CodecUtil.decode(encryptedValue));
			return CodecUtil.fromBytes(decrypted);
		} catch (Exception e) {
			throw new CertException("decrypt user attribute error", e);
		}
	}

	/**
	 * Looks up one row by _id in the certs_with_app view and maps it with readCertDetail. It
	 * throws when no row matches, and closes the cursor on both paths.
	 */
	public final CertificateBase getCertInfo(long sn) throws CertException {
		LOG.debug("getCertInfo, id: {}", sn);
		// The id is a long, so it is placed into the clause as a number instead of a bound
		// argument.
		String where = "_id=" + sn;
		Cursor cursor = database.query(
				"certs_with_app",
				null,
				where,
				null, null, null, null);
		CertificateBase result = null;
		if (cursor.moveToFirst()) {
			result = readCertDetail(cursor);
		} else {
			cursor.close();
			throw new CertException("cert not exist");
		}
		cursor.close();
		return result;
	}

	/**
	 * Looks up one row by _id in the certs table through readCertificate; loadCredentials decides
	 * whether the password and key are decrypted and read. It throws when no row matches.
	 */
	public final CertificateSummary getCert(long sn, boolean loadCredentials) throws CertException {
		LOG.debug("getCert, id: {}, loadKey: {}", sn, loadCredentials);
		String where = "_id=" + sn;
		Cursor cursor = database.query(
				"certs",
				null,
				where,
				null, null, null, null);
		CertificateSummary result = null;
		if (cursor.moveToFirst()) {
			result = readCertificate(cursor, loadCredentials);
		} else {
			cursor.close();
			throw new CertException("cert not exist");
		}
		cursor.close();
		return result;
	}

	/**
	 * Finds a temporary key by serial, with comNo matched against ubn and the hashed user id
	 * against csrcn; a null keyHash matches any hash. Unlike getCert, a missing row gives null,
	 * and only the first matching row is read.
	 */
	public final TempKeyRecord getTempKey(
			long tempKeySn,
			String comNo,
			String userId,
			String keyHash,
			boolean loadCredentials) throws CertException {
		LOG.debug("getTempKey, sn: {}, comNo: {}, userId: {}, keyHash: {}", tempKeySn, comNo, userId, keyHash);

		String where =
				"tempkeysn=" + tempKeySn + " and " +
						"ubn=? and " +
						"csrcn=?";
		final String[] args;
		if (keyHash != null) {
			where += " and keyhash=?";
			// The argument order must follow the placeholders: ubn, csrcn and then keyhash.
			args = new String[]{comNo, hashUserId(userId), keyHash};
		} else {
			args = new String[]{comNo, hashUserId(userId)};
		}
		Cursor cursor = database.query(
				"temp_keys",
				null,
				where,
				args, null, null, null);
		TempKeyRecord result = null;
		if (cursor.moveToFirst()) {
			result = readTempKey(cursor, loadCredentials);
			cursor.close();
			LOG.trace("gotTempKey: {}", result);
			return result;
		} else {
			cursor.close();
		}
		return null;
	}

	/**
	 * Stores the temporary key and its user id row in one transaction and returns the same object,
	 * whose pwdSet may have been cleared by tempKeyValues. It throws when the replace fails.
	 */
	public final TempKeyRecord insertTempKey(final TempKeyRecord tempKey) throws CertException {
		LOG.debug("insert temp key: {}", tempKey);
		final ContentValues values = tempKeyValues(tempKey);

		long insertedId;

		try {
			database.beginTransaction();
			if (tempKey.csrCn != null) {
				storeUserId(tempKey.csrCn);
			}
			insertedId = database.replace("temp_keys", null, values);
			if (insertedId < 0) {
				// Drops the possibly just-cached hash, because its user_attrs row rolls back with
				// the transaction.
				userIdCache.remove(hashUserId(tempKey.csrCn));
				throw new CertException("insert temp key error");
			} else {
				database.setTransactionSuccessful();
			}
		}
		finally {
			database.endTransaction();
		}
		return tempKey;
	}

	/**
	 * Returns ids of OTHER-type certs whose cn starts with userId or whose userid column holds its
	 * hash, limited to the app company comNo, newest notBefore first. Any states given are
	 * excluded; for example, passing DELETED leaves out deleted certs.
	 */
	public final List<Long> getMyWebCertIds(String comNo, String userId, CertState... exceptStates) {
		LOG.debug("getMyWebCertId: {}, {}", comNo, userId);

		String where =
				"type=" + CertType.OTHER.code + " and " +
						"(cn like ? or userid=?) and " +
						"app_comno=?";

		// With no states given, no state filter is added.
		if (exceptStates.length > 0) {
			where += " and state not in " + CertDatabase.toSqlList(Arrays.asList(exceptStates));
		}

		Cursor cursor = database.query(
				"certs_with_app",
				new String[] { "_id" },
				where,
				new String[] { userId + "%", CertDatabase.hashUserId(userId), comNo },
				null, null, "ntb desc");

		List<Long> result = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			result.add(cursor.getLong(0));
		}

		cursor.close();
		return result;
	}

	/**
	 * Rewrites every column certValues produces for an existing cert. It returns false when no row
	 * matches or when any exception happens inside the transaction; in both cases the transaction
	 * is not marked successful and rolls back. A CertException from certValues comes before the
	 * transaction and is thrown to the caller.
	 */
	public final boolean updateCert(final CertificateSummary cert) throws CertException {
		LOG.debug("update cert: {}", cert);
		if (cert.id < 0) {
			throw new CertException("not existing cert");
		}
		final ContentValues values = certValues(cert);
		final String where = "_id=" + cert.id;

		boolean ok;

		try {
			database.beginTransaction();
			if (cert.userId != null) {
				storeUserId(cert.userId);
			}
			ok = database.update("certs", values, where, null) > 0;
			if (ok) {
				database.setTransactionSuccessful();
			} else {
				userIdCache.remove(hashUserId(cert.userId));
			}
		} catch (Exception e) {
			LOG.error("update cert error: ", e);
			userIdCache.remove(hashUserId(cert.userId));
			return false;
		}
		finally {
			database.endTransaction();
		}
		return ok;
	}

	/**
	 * Turns a temporary key into a certificate: the matching temp_keys row is deleted and the cert
	 * inserted in one transaction. All four match fields, keyHash included, must equal the stored
	 * row; if none is deleted, it returns false with nothing changed. If the insert throws, the
	 * delete rolls back too.
	 */
	public final boolean importCertWithTempKey(CertificateSummary cert, TempKeyRecord tempKey) throws CertException {
		LOG.debug("import cert with temp key: {}", tempKey);
		boolean ok = false;

		database.beginTransaction();
		try {
			LOG.debug("delete temp key: {}", tempKey);
			String where =
					"tempkeysn=" + tempKey.tempKeySn + " and " +
							"ubn=? and " +
							"csrcn=? and " +
							"keyhash=?";
			int deleted = database.delete("temp_keys", where, new String[] {
					tempKey.userBinding, hashUserId(tempKey.csrCn), tempKey.keyHash });
			LOG.trace("delete key result: {}", deleted);
			ok = deleted > 0;

			// insertCertificate opens its own transaction, which nests inside the one begun here.
			if (ok) insertCertificate(cert);
			else return false;

			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
		return ok;
	}

	/**
	 * Updates the error counter on both the object and its row, outside any transaction, writing
	 * only the columns placed in values. A reset writes only when errTry is above zero, so
	 * resetting an already-clear cert returns false. A failed try increments errTry and stamps
	 * errTime with the current time.
	 */
	public final boolean updateCertErrorTry(final CertificateSummary cert, boolean resetTry) {

		boolean updated = false;
		final String where = "_id=" + cert.id;

		if (resetTry) {
			if (cert.errTry > 0) {
				cert.errTry = 0;
				ContentValues values = new ContentValues();
				values.put("errtry", 0);
				LOG.debug("update cert reset error try by id: {}", cert.id);
				updated = database.update("certs", values, where, null) > 0;
			} else {
				LOG.debug("no need to update cert error try");
			}
		} else {
			cert.errTry += 1;
			cert.errTime = new Date();

			ContentValues values = new ContentValues();
			values.put("errtry", cert.errTry);
			values.put("errtime", cert.errTime.getTime());

			boolean retryLimitValid = cert.errLimit >= 0;

			// A negative errLimit means no limit. Example: errLimit 3 and errTry going from 2
			// to 3 reaches the limit. A cert with eraseKey is then marked ERASED with its key blanked,
			// and any other cert is LOCKED.
			if (retryLimitValid && cert.errTry >= cert.errLimit) {
				if (cert.eraseKey) {
					cert.state = CertState.ERASED.code;
					// The key is blanked on the object as well, so the caller cannot keep using it
					// after the erase.
					cert.key = "";
					values.put("state", cert.state);
					values.put("key", cert.key);
				} else {
					cert.state = CertState.LOCKED.code;
					values.put("state", cert.state);
				}
			}

			LOG.debug("update cert error try: {}, state: {} by id: {}", cert.errTry, cert.state, cert.id);
			updated = database.update("certs", values, where, null) > 0;
		}

		return updated;

	}

	/**
	 * Replaces the apps and webs tables together in one transaction. If any app or web record is
	 * not counted as written, it returns false and both deletes roll back, so the old lists stay.
	 * An SQLException is wrapped in a CertException.
	 */
	public final boolean updateAppLists(Collection<AppRecord> apps, Collection<WebRecord> webs) throws CertException {
		LOG.debug("updateAppLists (transaction)");
		database.beginTransaction();
		try {
			LOG.debug("update apps, count: {}, is delta: {}", apps.size(), false);

			// Every old app row is removed first, so apps missing from the new collection do not
			// survive a commit.
			database.delete("apps", null, null);

			int count = 0;
			for (AppRecord app : apps) {
				LOG.trace("insert app: {}", app);
				ContentValues values = new ContentValues();
				values.put("sn", app.serialNumber);
				values.put("appname", app.appName);
				values.put("appid", app.appId);
				values.put("appcom", app.appCom);
				values.put("appcomno", app.appComNo);
				values.put("desc", app.desc);
				values.put("state", app.state);
				values.put("kind", app.kind);
				values.put("certlevel", app.certLevel != null ? app.certLevel.toString() : null);
				values.put("authlevel", app.authLevel != null ? app.authLevel.toString() : null);
				values.put("businesscode", app.businessCode);
				values.put("twidrule", app.twidRule);
				values.put("outerrule", app.outerRule);
				values.put("urlscheme", app.urlScheme);
				values.put("authiv", app.authIv);

				long insertedId = database.replace("apps", null, values);
				// Only a non-negative row id counts here, unlike the check in updateWebs.
				if (insertedId >= 0) {
					count += 1;
				}
			}

			if (count != apps.size()) {
				// Returning here skips setTransactionSuccessful, so the finally block rolls the
				// transaction back.
				return false;
			}

			if (!updateWebs(webs)) {
				return false;
			}

			LOG.debug("updateAppLists succeeded, commit");
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			throw new CertException("updateAppLists error", e);
		}
		finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Marks as DELETED and blanks the key of every cert that getMyWebCertIds would match for this
	 * user and company and that is not already deleted. It returns their ids, an empty array when
	 * none match, or null when the number updated differs from the number found, in which case the
	 * change rolls back.
	 */
	public final long[] updateMyWebCertsDeleted(String comNo, String userId) {
		LOG.debug("update myweb certs state to DELETED and remove key by comNo: {}, uid: {}", comNo, userId);
		boolean ok = true;
		long[] certIds = null;
		database.beginTransaction();
		try {
			String where =
					"type=" + CertType.OTHER.code + " and " +
							"(cn like ? or userid=?) and " +
							"app_comno=? and " +
							"state!=" + CertState.DELETED.code;
			String[] whereArgs = new String[]{ userId + "%", CertDatabase.hashUserId(userId), comNo };
			LOG.trace("where(select): {}, args: {}", where, whereArgs);
			Cursor cursor = database.query(
					"certs_with_app",
					new String[] { "_id" },
					where, whereArgs,
					null, null, null);
			// getCount sizes the id array before the rows are walked.
			int waitUpdated = cursor.getCount();
			certIds = new long[waitUpdated];
			int i = 0;
			while(cursor.moveToNext()) {
				certIds[i++] = cursor.getLong(0);
			}
			cursor.close();
			LOG.debug("cert count: {}", waitUpdated);
			if (waitUpdated > 0) {
				ContentValues values = new ContentValues();
				values.put("state", CertState.DELETED.code);
				values.put("key", "");
				// The ids read by the query above are joined into an in-list by SqlUtil.joinLongs
				// and placed directly into the update clause.
				String sIds = "(" + SqlUtil.joinLongs(certIds, ",") + ")";
				where = "_id in " + sIds;
				LOG.trace("where(update): {}", where);
				int updated = database.update("certs", values, where, null);
				LOG.trace("updated row: {}", updated);
				// A count mismatch makes the method return null without committing, which leaves
				// every matched row unchanged.
				ok = waitUpdated == updated;
			}
			if (!ok) {
				return null;
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return certIds;
	}

	/**
	 * Maps a certs_with_app row to one of two types chosen by the type column: TWID gives
	 * CertEntryWithIssuer and anything else gives CertBase, which also reads app_com and
	 * app_comno. The flag setters read these columns: setExpiring from pwdset, setFlagged from
	 * isdevicebinding and setDeleted from app_pattern_enabled, while extra comes from certclass.
	 */
	public final CertificateBase readCertDetail(final Cursor cursor) throws CertException {
		if (cursor.getInt(cursor.getColumnIndex("type")) == CertType.TWID.code) {
			CertEntryWithIssuer entry = new CertEntryWithIssuer();
			entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
			String userId = cursor.getString(cursor.getColumnIndex("userid"));
			LOG.trace("hashed userid: {}", userId);
			entry.userId = decodeUserId(userId);
			entry.state = cursor.getInt(cursor.getColumnIndex("state"));
			entry.commonName = cursor.getString(cursor.getColumnIndex("cn"));
			entry.serialNumber = cursor.getString(cursor.getColumnIndex("sn"));
			entry.issuer = cursor.getString(cursor.getColumnIndex("issdn"));
			entry.subject = cursor.getString(cursor.getColumnIndex("subdn"));
			entry.notBefore = new Date(cursor.getLong(cursor.getColumnIndex("ntb")));
			entry.notAfter = new Date(cursor.getLong(cursor.getColumnIndex("nta")));
			entry.keyIdentifier = cursor.getString(cursor.getColumnIndex("chn"));
			entry.thumbprint = cursor.getString(cursor.getColumnIndex("preauth"));
			entry.fingerprint = cursor.getString(cursor.getColumnIndex("certname"));
			entry.keyUsageCode = cursor.getInt(cursor.getColumnIndex("pwdcached"));
			entry.setExpiring(cursor.getInt(cursor.getColumnIndex("pwdset")));
			entry.setFlagged(cursor.getInt(cursor.getColumnIndex("isdevicebinding")));
			entry.setDeleted(cursor.getInt(cursor.getColumnIndex("app_pattern_enabled")));
			entry.extra = cursor.getString(cursor.getColumnIndex("certclass"));
			// Only this branch turns a NULL certclass into "0"; the CertBase branch keeps null.
			if (entry.extra == null) {
				entry.extra = "0";
			}
			entry.keyUsage = cursor.getLong(cursor.getColumnIndex("certkeyusage"));
			return entry;
		} else {
			CertBase entry = new CertBase();

			entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
			String userId = cursor.getString(cursor.getColumnIndex("userid"));
			LOG.trace("hashed userid: {}", userId);
			entry.userId = decodeUserId(userId);
			entry.state = cursor.getInt(cursor.getColumnIndex("state"));
			entry.commonName = cursor.getString(cursor.getColumnIndex("cn"));
			entry.serialNumber = cursor.getString(cursor.getColumnIndex("sn"));
			entry.issuer = cursor.getString(cursor.getColumnIndex("issdn"));
			entry.subject = cursor.getString(cursor.getColumnIndex("subdn"));
			entry.notBefore = new Date(cursor.getLong(cursor.getColumnIndex("ntb")));
			entry.notAfter = new Date(cursor.getLong(cursor.getColumnIndex("nta")));
			entry.keyIdentifier = cursor.getString(cursor.getColumnIndex("chn"));
			entry.thumbprint = cursor.getString(cursor.getColumnIndex("preauth"));
			entry.fingerprint = cursor.getString(cursor.getColumnIndex("certname"));
			entry.keyUsageCode = cursor.getInt(cursor.getColumnIndex("pwdcached"));
			entry.setExpiring(cursor.getInt(cursor.getColumnIndex("pwdset")));
			entry.setFlagged(cursor.getInt(cursor.getColumnIndex("isdevicebinding")));
			entry.setDeleted(cursor.getInt(cursor.getColumnIndex("app_pattern_enabled")));
			entry.extra = cursor.getString(cursor.getColumnIndex("certclass"));
			entry.keyUsage = cursor.getLong(cursor.getColumnIndex("certkeyusage"));
			entry.appCom = cursor.getString(cursor.getColumnIndex("app_com"));
			entry.appComNo = cursor.getString(cursor.getColumnIndex("app_comno"));
			return entry;
		}
	}

	/**
	 * Makes a new device id for this company and user and stores it in com_users with replace,
	 * together with the user id row, in one transaction. It returns the new id, or throws when the
	 * write fails.
	 */
	public final String resetComUserDeviceId(String comNo, String userId) throws CertException {
		LOG.debug("resetComUserDeviceId, comNo: {}, uid: {}", comNo, userId);
		// A random UUID is uppercased and its four hyphens removed, which leaves 32 hexadecimal
		// characters.
		String newDeviceId = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
		final ContentValues values = new ContentValues();
		values.put("comno", comNo);
		values.put("uid", hashUserId(userId));
		values.put("deviceId", newDeviceId);
		try {
			database.beginTransaction();
			if (userId != null) {
				storeUserId(userId);
			}
			long inserted = database.replace("com_users", null, values);
			if (inserted < 0) {
				userIdCache.remove(hashUserId(userId));
				throw new CertException("replace device id error");
			} else {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
		return newDeviceId;
	}

	/**
	 * Returns the stored device id for this company and user, creating and storing one through
	 * resetComUserDeviceId when none exists.
	 */
	public final String getComUserDeviceId(String comNo, String userId) throws CertException {
		LOG.debug("getComUserDeviceId, comNo: {}, uid: {}", comNo, userId);

		String[] whereArgs = new String[] { comNo, hashUserId(userId) };
		// The transaction is begun before the query, so the read and a possible create run as one
		// unit, with resetComUserDeviceId's transaction nested inside.
		database.beginTransaction();
		Cursor cursor = database.query(
				"com_users",
				new String[] { "deviceId" },
				"comno=? and uid=?",
				whereArgs,
				null, null, null);

		String deviceId;
		try {
			if (cursor.moveToFirst()) {
				deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
			} else {
				// no stored id yet: create and store a new one
				deviceId = this.resetComUserDeviceId(comNo, userId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			cursor.close();
		}
		return deviceId;
	}

	/**
	 * Removes the temporary keys that a web's user left without a certificate.
	 */
	public final void deleteTempKeyRecords(String comNo, String userId) throws CertException {
		LOG.debug("delete temp key records by comNo: {}, uid: {}", comNo, userId);
		try {
			// Deletes every temporary key row for this pair, whatever its serial, using the same
			// ubn and hashed csrcn match as getTempKey. An SQLException is wrapped in a
			// CertException.
			int n = database.delete("temp_keys", "ubn=? and csrcn=?", new String[] { comNo, hashUserId(userId) });
			LOG.trace("deleted temp key records: {}", n);
		} catch (SQLException e) {
			throw new CertException("delete temp keys error", e);
		}
	}

	/**
	 * The temporary key serials a web's user still holds, or null when they cannot be read.
	 */
	public final long[] listTempKeyIds(String comNo, String userId) {
		try {
			Cursor cursor = database.query("temp_keys", new String[] { "tempkeysn" }, "ubn=? and csrcn=?",
					new String[] { comNo, hashUserId(userId) }, null, null, null);
			// The array is sized from the row count, so a user with no keys gets an empty array
			// rather than null.
			long[] ids = new long[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				ids[i] = cursor.getLong(0);
			}
			cursor.close();
			return ids;
		} catch (SQLException e) {
			// Returns null instead of throwing, so callers must tell a failed read apart from an
			// empty one.
			LOG.error("list temp keys error", e);
			return null;
		}
	}

	/**
	 * Opens the writable database again when the UserKppLoadedEvent arrives and replaces the
	 * shared handle. It then unregisters itself from EventBusUtil, so it handles one event for
	 * each registration.
	 */
	public void onEventMainThread(UserKppLoadedEvent event) {
		LOG.info("onUserKppLoaded: open database");
		this.database = dbHelper.getWritableDatabase();
		EventBusUtil.unregister(this);
	}

}
