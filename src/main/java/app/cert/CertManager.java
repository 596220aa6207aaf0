/*
 * Keeps a local registry of PKCS#12 client certificates: each key store passed to addCert is
 * written to a private app file named cert-N, protected by the password read from ConfigStore
 * under "HDID", and one list_t row in SQLite records its subject, issuer, validity and file name.
 * handleRequest answers a WebView client-certificate request by reloading the file for a chosen
 * row, passing its private key and chain to the request and recording the host, while
 * notifyFailingUrl clears that host again. Every static entry point goes through one lazily
 * created instance, and each database access locks on its DbHelper and closes the database before
 * releasing the lock. At most 100 certificates are kept.
 */
package app.cert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.ClientCertRequest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import app.core.AppContext;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;

public class CertManager {
	/**
	 * Holds one list_t row as returned by listCerts; notBefore, notAfter and datetime are epoch
	 * milliseconds, and addCert stores -1 for dates and version it could not read.
	 */
	public static class CertInfo {
		public long id;
		public String name;
		public String info;
		public String issuerName;
		public String issuer;
		public long notBefore;
		public long notAfter;
		public long version;
		public String serial;
		public String sigAlg;
		public String pubAlg;
		/**
		 * Name of the private app file holding the key store, such as cert-3; host is filled in by
		 * handleRequest and reset to null by notifyFailingUrl.
		 */
		public String file;
		public long datetime;
		public String host;
	}
	
	class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, "certs.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(
				"CREATE TABLE list_t(" +
				"_id        INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name       TEXT," +
				"info       TEXT," +
				"issuerName TEXT," +
				"issuer     TEXT," +
				"notafter   INTEGER," +
				"notbefore  INTEGER," +
				"version    INTEGER," +
				"serial     TEXT," +
				"sigAlg     TEXT," +
				"pubAlg     TEXT," +
				"file       TEXT," +
				"datetime   INTEGER," +
				"host       TEXT" +
				");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS list_t;");
		}
	}
	
	private static CertManager instance;
	
	private Context context;
	private DbHelper dbHelper;
	
	private CertManager(Context context) {
		this.context = context;
		dbHelper = new DbHelper(context);
	}
	
	/**
	 * Reads the file name before deleting the row, since the row is the only place that name is
	 * kept; an id with no row deletes nothing.
	 */
	public static void deleteCert(long id) {
		CertManager cmgr = getInstance();
		
		synchronized (cmgr.dbHelper) {
			SQLiteDatabase db = cmgr.dbHelper.getWritableDatabase();
			
			// remove certificate file.
			Cursor c = db.rawQuery("SELECT file FROM list_t WHERE _id = " + id, null);
			if (c.moveToFirst())
				cmgr.context.deleteFile(c.getString(0));
			c.close();
			
			db.delete("list_t", "_id = " + id, null);
			db.close();
		}
	}
	
	/**
	 * Removes every certificate file listed in the table, then empties the table, under the same
	 * lock so no row can be added between the two steps.
	 */
	public static void deleteAll() {
		CertManager cmgr = getInstance();
		
		synchronized (cmgr.dbHelper) {
			SQLiteDatabase db = cmgr.dbHelper.getWritableDatabase();
			
			// remove certificate file.
			Cursor c = db.rawQuery("SELECT file FROM list_t", null);
			if (c.moveToFirst()) {
				do {
					cmgr.context.deleteFile(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
			
			db.delete("list_t", null, null);
			db.close();
		}
	}

	/**
	 * Splits on a regex, then merges a part ending in a backslash into the next one, dropping the
	 * separator but keeping the backslash. For example "CN=a\, b,O=c" on "," splits to "CN=a\", "
	 * b", "O=c" and returns "CN=a\ b", "O=c"; merges can chain because the merged part may itself
	 * end in a backslash, and c counts the removed slots so ret is sized exactly.
	 */
	private static String[] splitEscaped(String target, String regex) {
		// a part ending with '\' had its separator escaped, so it is joined to the next part.
		String buf[] = target.split(regex);
		int c = 0;
		for (int i = 0; i < buf.length; i ++) {
			if (buf[i].length() >= 1 &&
				buf[i].charAt(buf[i].length() -1) == '\\' &&
				i + 1 < buf.length) {
				buf[i + 1] = buf[i] + buf[i + 1];
				buf[i] = null;
				c ++;
			}
		}
		if (c == 0)
			return buf;
		String[] ret = new String[buf.length - c];
		int i = 0;
		for (String s : buf) { 
			if (s != null)
				ret[i ++] = s;
		}
		return ret;
	}
	
	/**
	 * Parses PKCS#12 bytes with the given password; returns null when parsing throws or the store
	 * holds no aliases, so callers only need a null check.
	 */
	public static KeyStore loadKeyStore(byte[] data, String password) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(password.toCharArray());
			ks.load(new ByteArrayInputStream(data), pp.getPassword());
			if (ks.aliases().hasMoreElements())
				return ks;
			
			return null;
			
		} catch (Exception e) {
			Log.w("CertManager", "failed to extract cert", e);
			return null;
		}
	}
	
	/**
	 * Returns rows newest first by datetime, or null rather than an empty array when the table has
	 * no rows.
	 */
	public static CertInfo[] listCerts() {
		CertManager cmgr = getInstance();
		
		CertInfo[] list = null;
		synchronized (cmgr.dbHelper) {
			SQLiteDatabase db = cmgr.dbHelper.getReadableDatabase();
			
			Cursor c = db.rawQuery("SELECT * FROM list_t ORDER BY datetime DESC", null);
			if (c.moveToFirst()) {
				list = new CertInfo[c.getCount()];
				int idx = 0;
				do {
					list[idx] = new CertInfo();
					list[idx].id = c.getLong(c.getColumnIndex("_id"));
					list[idx].name = c.getString(c.getColumnIndex("name"));
					list[idx].info = c.getString(c.getColumnIndex("info"));
					list[idx].issuerName = c.getString(c.getColumnIndex("issuerName"));
					list[idx].issuer = c.getString(c.getColumnIndex("issuer"));
					list[idx].notBefore = c.getLong(c.getColumnIndex("notbefore"));
					list[idx].notAfter = c.getLong(c.getColumnIndex("notafter"));
					list[idx].version = c.getLong(c.getColumnIndex("version"));
					list[idx].serial = c.getString(c.getColumnIndex("serial"));
					list[idx].sigAlg = c.getString(c.getColumnIndex("sigAlg"));
					list[idx].pubAlg = c.getString(c.getColumnIndex("pubAlg"));
					list[idx].file = c.getString(c.getColumnIndex("file"));
					list[idx].datetime = c.getLong(c.getColumnIndex("datetime"));
					list[idx].host = c.getString(c.getColumnIndex("host"));
					
					idx ++;
				} while (c.moveToNext());
			}
			c.close();
			
			db.close();
		}
		
		return list;
	}
	
	/**
	 * Synchronized on the class so only one instance is ever created; AppContext.context must
	 * already be set before the first call.
	 */
	private synchronized static CertManager getInstance() {
		if (instance == null) {
			instance = new CertManager(AppContext.context);
		}
		return instance;
	}
	
	/**
	 * Returns the lowest unused cert-N name starting at 1, or null when 100 or more rows exist.
	 */
	private String nextCertFileName() {
		synchronized (dbHelper) {
			String name = null;
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			Cursor c = db.rawQuery("SELECT file FROM list_t ORDER BY file ASC", null);
			if (c.moveToFirst()) {
				if (100 <= c.getCount()) {
					// do nothing. already max count.
					name = null;
				} else {
					// Walks the names in numeric order until one differs from the expected number.
					// For example, cert-1, cert-2, cert-4 gives cert-3.
					int max = 1;
					int len = "cert-".length();
					// The query sorts as text, where "cert-10" comes before "cert-2", so numbers
					// go into a TreeSet to be walked in numeric order; every stored name must be
					// "cert-" plus an integer for parseInt to succeed.
					java.util.TreeSet<Integer> numbers = new java.util.TreeSet<>();
					do {
						numbers.add(Integer.parseInt(c.getString(0).substring(len)));
					} while (c.moveToNext());
					// With {1, 2, 3} max ends at 4 and gives cert-4; with {2, 3} the first number
					// differs from 1 at once and cert-1 is reused.
					for (int n : numbers) {
						if (n != max)
							break;		// find the missing record.
						
						max = n + 1;
					}
					
					name = "cert-" + max;
				}
			} else {
				name = "cert-1";
			}
			c.close();
			db.close();
			
			return name;
		}
	}
	
	/**
	 * Looks up the row's file, reads the password, opens the key store and hands the first key
	 * entry's key and chain to the request; each failure path calls request.cancel so the request
	 * is always answered.
	 */
	public static void handleRequest(ClientCertRequest request, long id, String host) {
		CertManager cmgr = getInstance();
		
		// get file name.
		String file = null;
		synchronized (cmgr.dbHelper) {
			SQLiteDatabase db = cmgr.dbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT file FROM list_t WHERE _id = " + id, null);
			if (c.moveToFirst())
				file = c.getString(0);
			c.close();
			db.close();
		}
		if (file == null) {
			Log.e("CertManager", "certificate file not found.");
			// A row without a file name is removed so it is no longer offered.
			deleteCert(id);
			request.cancel();
			return;
		}
		
		// get password.
		String password = ConfigStore.instance.getValue("HDID");
		// Without a password the stored file cannot be opened, so both the row and its file are
		// dropped before cancelling.
		if (password.length() == 0) {
			Log.e("CertManager", "failed to get password.");
			deleteCert(id);
			cmgr.context.deleteFile(file);
			request.cancel();
			return;
		}
		
		// read key store.
		FileInputStream in = null;
		try {
			in = cmgr.context.openFileInput(file);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password.toCharArray());
			
			// get private key.
			PrivateKey privKey = null;
			X509Certificate[] privCert = null;
			Enumeration<String> e = ks.aliases();
			String alias;
			// Stops at the first alias that holds a key entry; if the aliases run out without one,
			// the request is cancelled.
			for (;;) {
				alias = e.nextElement();
				if (ks.isKeyEntry(alias))
					break;
				if (!e.hasMoreElements()) {
					request.cancel();
					return;		// no key entry in the key store.
				}
			}
			// The entry is unlocked with the same password used for the whole store, as addCert
			// wrote it with a single password.
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
			privKey = entry.getPrivateKey();
			privCert = (X509Certificate[])entry.getCertificateChain();
			
			// provide key to browser.
			if (privKey != null && privCert != null) {
				// The host is recorded only when a key and chain are both present, just before
				// proceeding.
				ContentValues values = new ContentValues();
				values.put("host", host);
				
				synchronized (cmgr.dbHelper) {
					SQLiteDatabase db = cmgr.dbHelper.getWritableDatabase();
					db.update("list_t", values, "_id =" + id, null);
					db.close();
				}
				request.proceed(privKey, privCert);
			} else {
				request.cancel();
			}
			
		} catch (Exception e) {
			Log.e("CertManager", "handleRequest", e);
			request.cancel();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	/**
	 * Uses the same limit of 100 as nextCertFileName, so a false result means addCert can still
	 * find a file name.
	 */
	public static boolean isFull() {
		CertManager cmgr = getInstance();
		
		synchronized (cmgr.dbHelper) {
			SQLiteDatabase db = cmgr.dbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT count(*) FROM list_t", null);
			
			int count = 0;
			if (c.moveToLast()) {
				count = c.getInt(0);
			}
			c.close();
			db.close();
			
			return 100 <= count;
		}
	}
	
	/**
	 * A URL that cannot be parsed is logged and ignored; otherwise every row whose host equals the
	 * URL's host gets host set to null.
	 */
	public static void notifyFailingUrl(String url) {
		// clear the host name stored for the certificates used with this URL's host.
		String host = null;
		try {
			host = new URL(url).getHost();
		} catch (MalformedURLException e) {
			Log.w("CertManager", "notifyFailingUrl", e);
			return;
		}
		
		CertManager cmgr = getInstance();
		
		synchronized (cmgr.dbHelper) {
			ContentValues values = new ContentValues();
			values.put("host", (String)null);
			
			SQLiteDatabase db = cmgr.dbHelper.getWritableDatabase();
			db.update("list_t", values, "host = ?", new String[] {host});
			db.close();
		}
	}
	
	/**
	 * Order matters: pick a file name, write the key store to it, read certificate details, reject
	 * duplicates, then insert the row; a failure after the file is written deletes it again.
	 */
	public static int addCert(KeyStore ks) {
		CertManager cmgr = getInstance();
		
		// a return value means failure reason,
		//     0: success.
		//     2: over limit.
		//     3: the certificate is already exists in the database. 
		//     4: other error.
		int result = 0;
		
		// create a file name.
		String file = cmgr.nextCertFileName();
		if (file == null) {
			result = 2;
			Log.e("CertManager", "over maximum certificate count.");
			return result;
		}
		
		// get password.
		String password = ConfigStore.instance.getValue("HDID");
		// When the password is empty the key store is never written, so the later cleanup has no
		// file to remove.
		if (password.length() == 0) {
			result = 4;
			Log.e("CertManager", "failed to get password.");
		}
		
		// store key store.
		if (result == 0) {
			OutputStream out = null;
			try {
				out = cmgr.context.openFileOutput(file, Context.MODE_PRIVATE);
				ks.store(out, password.toCharArray());
				
			} catch (Exception e) {
				Log.e("CertManager", "failed to store cert file", e);
				result = 4;
				
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
				}
			}
		}
		
		if (result == 0) {
			// read key store information.
			String name = cmgr.context.getString(R.string.message_unknown);
			String info = null;
			String issuerName = name;
			String issuer = null;
			long notBefore = -1;
			long notAfter = -1;
			long version = -1;
			String serial = null;
			String sigAlg = null;
			String pubAlg = null;
			try {
				Enumeration<String> e = ks.aliases();
				X509Certificate c;
				// Every alias is read in turn and each overwrites the fields, so the stored
				// details describe the last certificate enumerated.
				while (e.hasMoreElements()) {
					Principal p;
					String[] elms;
					
					c = (X509Certificate)ks.getCertificate(e.nextElement());
					p = c.getSubjectDN();
					// The subject DN is split on unescaped commas, each part on "=", and the first
					// CN found becomes the display name.
					elms = splitEscaped(p.toString(), ",");
					for (String elm : elms) {
						elm = elm.trim();
						String[] kv = splitEscaped(elm, "=");
						String key = kv[0];
						String val = kv[1];
						if (key.equalsIgnoreCase("cn")) {
							name = val;
							break;
						}
					}
					info = p.toString();
					
					p = c.getIssuerDN();
					issuer = p.toString();
					elms = splitEscaped(p.toString(), ",");
					for (String elm : elms) {
						elm = elm.trim();
						String[] kv = splitEscaped(elm, "=");
						String key = kv[0];
						String val = kv[1];
						if (key.equalsIgnoreCase("cn")) {
							issuerName = val;
							break;
						}
					}
					
					notBefore = c.getNotBefore().getTime();
					notAfter = c.getNotAfter().getTime();
					version = c.getVersion();
					// Serial is stored as lowercase hex, so 255 becomes "ff"; together with
					// issuerName it is the duplicate key checked below.
					serial = c.getSerialNumber().toString(16);
					sigAlg = c.getSigAlgName();
					pubAlg = c.getPublicKey().getAlgorithm();
				}
			} catch (Exception e) {
				Log.e("CertManager", "failed to read certificate info.", e);
				result = 4;
			}
			
			// check certificate is already exists.
			if (result == 0) {
				// A row with the same issuer CN and serial already present gives result 3 and
				// leaves the table unchanged.
				synchronized (cmgr.dbHelper) {
					SQLiteDatabase db = cmgr.dbHelper.getReadableDatabase();
					
					Cursor c = db.query(
						"list_t",
						null,
						"issuerName = ? and serial = ?",
						new String[] {issuerName, serial},
						null, null, null
					);
					if (c.getCount() > 0)
						result = 3;	// already exists.
					c.close();
					db.close();
				}
			}
			
			if (result == 0) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("info", info);
				values.put("issuerName", issuerName);
				values.put("issuer", issuer);
				values.put("notbefore", notBefore);
				values.put("notafter", notAfter);
				values.put("version", version);
				values.put("serial", serial);
				values.put("sigAlg", sigAlg);
				values.put("pubAlg", pubAlg);
				values.put("file", file);
				// datetime records the time of adding and sets the order used by listCerts.
				long now = System.currentTimeMillis();
				values.put("datetime", now);

				synchronized (cmgr.dbHelper) {
					SQLiteDatabase db = cmgr.dbHelper.getWritableDatabase();
					long id = db.insert("list_t", null, values);
					db.close();
					if (id == -1) {
						Log.e("CertManager", "failed to insert new recored into DB.");
						result = 4;
					}
				}
			}
			
			// delete the created file if it need.
			if (result != 0)
				cmgr.context.deleteFile(file);
		}
		
		return result;
	}
}
