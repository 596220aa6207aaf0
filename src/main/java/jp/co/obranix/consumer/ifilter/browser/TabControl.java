package jp.co.obranix.consumer.ifilter.browser;

import java.util.ArrayList;

/**
 * The open tabs in order and which of them is shown.
 */
public class TabControl {
    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private int mCurrent = -1;

    public int getTabCount() {
        return mTabs.size();
    }

    /** null when the index is out of range. */
    public Tab getTab(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    /** null when no tab is open. */
    public Tab getCurrentTab() {
        return getTab(mCurrent);
    }

    int getCurrentIndex() {
        return mCurrent;
    }

    int getTabIndex(Tab tab) {
        return mTabs.indexOf(tab);
    }

    void addTab(Tab tab) {
        mTabs.add(tab);
    }

    boolean setCurrentTab(int index) {
        if (index < 0 || index >= mTabs.size()) return false;
        mCurrent = index;
        return true;
    }

    /**
     * The current tab stays current when a tab before it goes; when the current one goes, the one
     * that takes its place (or the new last one) becomes current.
     */
    void removeTab(Tab tab) {
        int index = mTabs.indexOf(tab);
        if (index < 0) return;
        mTabs.remove(index);
        if (index < mCurrent || mCurrent >= mTabs.size()) {
            mCurrent--;
        }
    }
}
