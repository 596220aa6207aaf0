/*
 * Maps numeric block reasons and categories to display text. Two comma-separated asset tables are
 * loaded once into static SparseArrays, and unknown keys fall back to a default string. Each load
 * method must run before its getter can return text from the file; until then every lookup gives
 * the default. Category 18 gets special treatment in some editions, and 18 is also the reason
 * UrlPolicy reports for time-limit blocks.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.core.AppContext;
import app.core.AppConstants;
import app.core.ConfigStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;

public class BlockReasons {
	private static SparseArray<String> blockReasonTexts = new SparseArray<String>(100);
	private static SparseArray<String> categoryNames = new SparseArray<String>(40);


	public static String getCategoryName(int category) {
		String name = categoryNames.get(category);
		return name == null ? AppContext.context.getString(R.string.default_block_reason) : name;
	}

	/**
	 * Cable and operator editions check for a special category first and show the white-list
	 * template instead of the table text.
	 */
	public static String getBlockReasonText(int category) {
		if (FeatureFlags.isCableEdition() || FeatureFlags.isOperatorEdition()){
			if (isSpecialCategory(category)){
				return AppContext.context.getString(R.string.block_template_white_list_text);
			}
		}

		String text = blockReasonTexts.get(category);
		if (text == null) {
			text = AppContext.context.getString(R.string.default_block_reason);
		}

		return text;
	}

	// 特殊カテゴリ
	public static boolean isSpecialCategory(int category) {
		// Category 18 counts as special only in operator edition or when the filter mode setting
		// is 2.
		if (category == 18 && (FeatureFlags.isOperatorEdition() || ConfigStore.settings.getInt(AppConstants.KEY_FILTER_MODE) == 2)) {
			return true;
		} else {
			return false;
		}
	}

	// アプリ共通カテゴリ名の読み込み
	public static synchronized void loadCategoryNames() {
		// Loads only once, since a table with any entries returns early. A read that fails partway
		// keeps its partial entries for good, while an empty file leaves the table empty, so the
		// next call tries again.
		if (! FeatureFlags.isCategoryEnabled() || categoryNames.size() >= 1) return;

		BufferedReader br = null;
		AssetManager assets = AppContext.context.getAssets();
		try {
			InputStream is = assets.open("app_category.dat");
			br = new BufferedReader(new InputStreamReader(is));

			String line;
			while((line = br.readLine())!=null) {
				// Splits at the first comma, so "5,a,b" gives key 5 and value "a,b". A line with
				// no comma or a non-numeric key throws an unchecked exception, which the
				// IOException handler does not catch.
				int key = Integer.parseInt(line.substring(0, line.indexOf(",")));
				String  value = line.substring(line.indexOf(",") + 1, line.length());
				categoryNames.put(key, value);
			}
		} catch (IOException e) {
			Log.e("BlockReason", "読込に失敗");
		} finally {
			if(br != null){
				try{
					br.close();
				}catch (IOException e){
					e.printStackTrace();
					// If close fails, the method returns here, before the category 32 entry below
					// is added.
					return;
				}
			}
		}
		if (FeatureFlags.hasNoneCategory()) {
			// Put in after the file is read, so it replaces any entry for 32 that came from the
			// file.
			categoryNames.put(32, "該当なし");
		}
	}

	// ブロック理由本文の読み込み
	public static synchronized void loadBlockReasonTexts() {
		if (blockReasonTexts.size() >= 1) return;

		BufferedReader br = null;
		AssetManager assets = AppContext.context.getAssets();
		try {
			InputStream is = assets.open("block_reason.dat");
			br = new BufferedReader(new InputStreamReader(is));

			String line;
			while((line = br.readLine())!=null) {
				int key = Integer.parseInt(line.substring(0, line.indexOf(",")));
				String  value = line.substring(line.indexOf(",") + 1, line.length());
				blockReasonTexts.put(key, value);
			}
		} catch (IOException e) {
			Log.e("BlockReason", "read failed");
		} finally {
			if(br != null){
				try{
					br.close();
				}catch (IOException e){
					e.printStackTrace();
					return;
				}
			}
		}
	}
}
