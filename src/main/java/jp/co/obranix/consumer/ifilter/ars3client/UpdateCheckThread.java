/*
 * Looks up the rating of one URL on a worker thread and exposes the outcome through getters that a
 * caller polls until isFinished is true. The request body reports the locally held filter, common,
 * bookmark and exception versions. On a successful send, the thread copies the level, categories
 * and flag. In standard mode, a flagged result is lifted when a block-off time for its level was
 * stored within the last three minutes.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppConstants;
import app.core.AppContext;
import app.core.BookmarkSettings;
import app.core.CommonSettings;
import app.core.ConfigStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class UpdateCheckThread extends Thread {
    String url;
    String referer;
    boolean filtered;
    boolean finished;
    int ratingLevel;
    String ratingDetail;
    int blockOffState;

    public UpdateCheckThread(String referer, String url) {
        this.referer = referer;
        this.url = url;

        filtered = false;
        finished = false;
        ratingLevel = 0;
        // Values the getters return until a send succeeds. If sendRating fails, they stay like
        // this and finished stays false.
        ratingDetail = "-1";

        // Only standard mode assigns blockOffState, so in other modes it stays at Java's default
        // of 0.
        if (FeatureFlags.isStandardMode())
            blockOffState = -1;
    }

    public int getBlockOffState() {
        return blockOffState;
    }

    public int getRatingLevel() {
        return ratingLevel;
    }

    public String getRatingDetail() {
        return ratingDetail;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {

        Rating rating = new Rating();
        RatingRequest request = new RatingRequest();
        request.url = url;

        // Manage and cache modes always send a referer, using "NOREF" when none is given. Standard
        // mode leaves it unset when it is null.
        if (FeatureFlags.isManageMode() || FeatureFlags.isCacheMode())
            request.referer = (referer != null ? referer : "NOREF");
        else if (FeatureFlags.isStandardMode())
            if (referer != null)
                request.referer = referer;

        // try to update category data
        StringBuilder body = new StringBuilder();
        // Standard mode reports four version counters, while other modes report the app-category
        // filter version and the common version. Every line has the form "name:value" ending in
        // CRLF.
        if (FeatureFlags.isStandardMode()) {
            body.append(String.format("filter_version_m:%d\r\ncommon_version_m:%d\r\n", ConfigStore.commonSettings.getInt(AppConstants.FILTER_VERSION_KEY), ConfigStore.userSettings.getInt(CommonSettings.commonVersionKey)));
            body.append(String.format("bookmark_version_m:%d\r\nexcept_authority_version:%d\r\n",
                    ConfigStore.bookmarkSettings.getInt(BookmarkSettings.bookmarkVersionKey, 0), ConfigStore.sohoSettings.getInt("soho_except_authority_version", 0)));
        } else {
            body.append(String.format("app_category_filter_version_m:%d\r\ncommon_version_m:%d\r\n", ConfigStore.commonSettings.getInt(AppConstants.FILTER_VERSION_KEY), ConfigStore.userSettings.getInt(CommonSettings.commonVersionKey)));
        }
        
        boolean result = rating.sendRating(request, body.toString());
        if (result) {
            if (FeatureFlags.isStandardMode())
                blockOffState = rating.getRatingMode();

            ratingLevel = rating.getStatus(); 
            ratingDetail = rating.getCategories(); 
            filtered = rating.isFlagged();

            // A cache refresh is triggered only for results that were not flagged.
            if (!filtered)
                new Rating().refresh(false);

            if (FeatureFlags.isManageMode() || FeatureFlags.isCacheMode()) {
                finished = true;
            } else  {
                // フィルタリング対象と判定された場合のみ
                if (filtered) {
                    // A level-6 result on a special URL uses level 7 for its key. For example,
                    // level 7 gives the key "block_off_time_0007".
                    int level = ratingLevel;
                    // 特殊URLの場合はレベル7とする
                    if (ratingLevel == 6 && AppUtil.isSpecialUrl(url)) {
                        level = 7;
                    }
                    final String blockOffKey = String.format("%s_%04d", "block_off_time", level);
                    // A blockOffState of -1 means lifting is not allowed, so any stored block-off
                    // time for this level is deleted and cannot apply later.
                    if (blockOffState == -1) {
                        // 解除キーを削除
                        SharedPreferences.Editor editor = AppContext.context.getSharedPreferences("blockOff", Context.MODE_PRIVATE).edit();
                        editor.remove(blockOffKey);
                        editor.apply();
                    } else {
                        // 解除キーを参照して有効なら強制的にフィルタ解除
                        SharedPreferences prefs = AppContext.context.getSharedPreferences("blockOff", Context.MODE_PRIVATE);
                        long blockOffTime = prefs.getLong(blockOffKey, -1);
                        if (blockOffTime >= 0) {
                            // 3分以内か？
                            if (blockOffTime + (3 * 60 * 1000L) >= StrictTimeManager.getCurrentTime()) {
                                filtered = false;
                                ratingLevel = 10;
                            }
                        }
                    }
                }
                // In standard mode, finished is set whether or not the URL was flagged.
                finished = true;
            }
        }
    }
}
