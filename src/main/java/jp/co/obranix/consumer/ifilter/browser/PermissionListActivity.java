/*
 * Shows the BlockRule entries returned by AppWatcher.getAppInfos(true) as a list. The user can
 * revoke one entry through a confirmation dialog or all entries from the options menu. The list is
 * loaded in onCreate, dropped in onPause and reloaded in onResume, and the adapter reports zero
 * rows while it is null. One cached view inflated from the item layout serves as the dialog's
 * custom title and is filled by the same setItemToView helper the adapter uses for rows. At most
 * one delete dialog is open at a time, because every way of closing it clears mDeleteDialog so the
 * next tap can open another.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockRule;

/**
 * パーミッションを許可したアプリ一覧.
 */
public class PermissionListActivity extends ListActivity {
    private PackageManager		mPackageManager;
    private LayoutInflater		mInflater;
    /**
     * Non-null only while a delete confirmation is open or the activity has not yet paused;
     * onListItemClick ignores taps while it is set.
     */
    private AlertDialog			mDeleteDialog;
    private ItemListAdapter		mAdapter;
    /**
     * Null between onPause and onResume, which is why the adapter and the menu check it before
     * use.
     */
    private ArrayList<BlockRule> mList;
    private AppWatcher			mAppWatcher;
    /**
     * Header view reused for every delete dialog instead of being inflated per dialog.
     */
    private View				mCustomTitle;


    /**
     * A view can belong to only one parent, and Android throws IllegalStateException when a view
     * that still has a parent is added elsewhere. The cached view is therefore detached from the
     * previous dialog's layout before it is refilled with the tapped item.
     */
    private View getCustomTitle(final BlockRule item) {
        if (mCustomTitle == null) {
            mCustomTitle = mInflater.inflate(R.layout.list_permission_item, null);
        } else if (mCustomTitle.getParent() != null) {
            ((ViewGroup) mCustomTitle.getParent()).removeView(mCustomTitle);
        }
        setItemToView(mCustomTitle, item);
        return mCustomTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageManager = getPackageManager();
        mAppWatcher = AppWatcher.getInstance();
        mList = mAppWatcher.getAppInfos(true);
        mInflater = LayoutInflater.from(this);
        mAdapter = new ItemListAdapter();
        setListAdapter(mAdapter);
        // The empty-state layout is added as a ViewStub covering the screen. The ListView shows it
        // whenever the adapter count is zero, and making a ViewStub visible inflates list_empty in
        // its place. This happens after delete-all or while mList is null.
        ViewStub stub = new ViewStub(this, R.layout.list_empty);
        addContentView(stub, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getListView().setEmptyView(stub);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.permission_list_options_menu, menu);
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item is captured once per dialog, so the OK handler acts on the row that was tapped
        // even if the list changes later.
        if (mDeleteDialog == null) {
            final BlockRule item = mList.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            mDeleteDialog = builder.setCustomTitle(getCustomTitle(item))
                    .setMessage(R.string.delete_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The permission is cleared for this package first. The same object is
                            // then removed from mList by equality rather than by position, and the
                            // rows are redrawn.
                            mAppWatcher.setPermissionsAllowed(item.packageName, false);
                            mList.remove(item);
                            mAdapter.notifyDataSetChanged();
                            mDeleteDialog = null;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDeleteDialog = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mDeleteDialog = null;
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_all) {
            // Delete-all passes a null package name, then empties the local list without reloading
            // it.
            mAppWatcher.setPermissionsAllowed(null, false);
            mList.clear();
            mAdapter.notifyDataSetChanged();
        }
        // Returns true for every menu item, including unknown ones, so each selection is treated
        // as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed so it does not outlive the pause. The title view is dropped
        // because it may still be attached to that dialog, and nulling mList makes onResume load
        // fresh data.
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
        mCustomTitle = null;
        mList = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.delete_all);
        // Delete-all is disabled when the list is empty or not loaded.
        item.setEnabled(mList != null && mList.size() > 0);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only after onPause has cleared the list; the first resume after onCreate keeps
        // the list built there.
        if (mList == null) {
            mList = mAppWatcher.getAppInfos(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    void setItemToView(View view, BlockRule info) {
        // If the icon lookup fails, for example for a package that is no longer installed, the
        // reused view's icon is cleared and the names are still set.
        try {
            Drawable icon = mPackageManager.getApplicationIcon(info.packageName);
            ImageView appIcon = view.findViewById(R.id.app_icon);
            appIcon.setImageDrawable(icon);
        } catch (Exception ignored) {
            ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(null);
        }
        // item_text receives the rule's class name and item_info its package name.
        TextView className = view.findViewById(R.id.item_text);
        className.setText(info.className);
        TextView packageName = view.findViewById(R.id.item_info);
        packageName.setText(info.packageName);
    }

    /**
     * リストアイテムアダプタ.
     */
    private class ItemListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returning 0 while mList is null makes the ListView show the empty view and never
            // call getView with a missing list.
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift after a deletion.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlockRule info = mList.get(position);
            View view;
            // A recycled convertView comes from this same layout, so it is refilled rather than
            // inflated again.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_permission_item, null);
            } else {
                view = convertView;
            }
            setItemToView(view, info);
            return view;
        }
    }

}
