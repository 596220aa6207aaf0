/*
 * Hosts the filter-mode settings screen and reacts to runtime permission results. onCreate puts a
 * SettingsFragment into R.id.settings, and onStart may post a fine-location request when location
 * monitoring is switched on but not permitted; the answer comes back to
 * onRequestPermissionsResult. That method sorts each result into granted, denied with rationale,
 * or denied for good, and restarts ResidentService when needed. It then shows a rationale dialog
 * that can ask again, sends the user to the exact-alarm screen, or shows a toast. The new dialog
 * is written into the fragment's warningDialog field, so a SettingsFragment must be in
 * R.id.settings when a rationale is shown.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import jp.co.obranix.consumer.ifilter.util.Permissions;

public class ApplicationPreferencesActivity extends WrapPreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);
    // On re-creation the fragment manager restores the fragment already placed, so a new one is
    // only added on first creation.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {

    // Outside filter mode the result is ignored, and super is not called either.
    if (!FeatureFlags.isFilterMode()) {
      return;
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An empty result array comes back when the request was interrupted, so there is nothing to
    // sort.
    if (grantResults.length < 1) {
      return;
    }

    boolean locationChecked = false;
    boolean locationDisallowed = false;
    boolean locationRationaleshowd = false;
    boolean contactDisallowed = false;
    boolean contactRationaleshowd = false;
    boolean needRestartService = false;

    // n is the index shared by permissions and grantResults; it starts at -1 so the first
    // increment gives 0.
    int n = -1;
    for (String permission : permissions) {
      ++n;

      // Every granted permission except outgoing calls, phone calls and contacts marks the service
      // for restart; a granted fine location also sets locationChecked for the exact-alarm check
      // below.
      if (grantResults[n] == PackageManager.PERMISSION_GRANTED) {
        if (!Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission)
            && !Manifest.permission.CALL_PHONE.equals(permission)
            && !Manifest.permission.READ_CONTACTS.equals(permission)) {
          // サービス再起動が必要な権限
          needRestartService = true;
        }

        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
          locationChecked = true;
        }
      } else {
        // フラグの設定
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
          if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            locationRationaleshowd = true;
          } else if (Manifest.permission.READ_CONTACTS.equals(permission)) {
            contactRationaleshowd = true;
          }
        } else {
          if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            locationDisallowed = true;
          } else if (Manifest.permission.READ_CONTACTS.equals(permission)) {
            contactDisallowed = true;
          }
        }
      }
    }

    // 電話・連絡先以外の権限が許可されたらサービスを更新する
    if (needRestartService) {
      ResidentService.updateService(this, 0);
    }

    // 簡単な説明ダイアログを表示後、権限チェックを実施する場合
    if (locationRationaleshowd || contactRationaleshowd) {
      // OK asks again for every permission in this request, granted ones included, with request
      // code 1, so the answer returns to this method whatever the code.
      String[] reqPermissions = permissions;

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      // ダイアログタイトル
      alertDialogBuilder.setTitle(
          locationRationaleshowd ? R.string.alert_permission_location_title : R.string.alert_contact_permission_title);

      // ダイアログメッセージ
      StringBuilder msg = new StringBuilder(256);
      int msgResId = R.string.alert_permission_contact_message;
      // Title and message follow one choice: both flags give the combined message, otherwise the
      // one that is set. msgResId keeps that message so Cancel can repeat it as a toast.
      if (locationRationaleshowd && contactRationaleshowd) {
        msg.append(getString(R.string.alert_permission_location_miuitwo_message));
        msg.append('\n');
        msgResId = R.string.alert_permission_location_miuitwo_message;
      } else if (locationRationaleshowd) {
        msg.append(getString(R.string.alert_permission_location_message));
        msg.append('\n');
        msgResId = R.string.alert_permission_location_message;
      } else if (contactRationaleshowd) {
        msg.append(getString(R.string.alert_permission_contact_message));
        msg.append('\n');
        msgResId = R.string.alert_permission_contact_message;
      }
      // Drops the trailing newline; one branch above always ran, so msg is never empty here.
      alertDialogBuilder.setMessage(msg.substring(0, msg.length() - 1));

      // ダイアログ[OK]ボタン
      alertDialogBuilder.setPositiveButton(
          android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Log.d("debugLog", "onActivityResult: call requestPermissions 2");
              ActivityCompat.requestPermissions(ApplicationPreferencesActivity.this, reqPermissions, 1);
            }
          });

      // ダイアログ[Cancel]ボタン
      final int finalMsgResId = msgResId;
      alertDialogBuilder.setNegativeButton(
          android.R.string.cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Notifications.showToastResNow(finalMsgResId);
            }
          });
      // Not cancelable, so the user must pick OK or Cancel.
      alertDialogBuilder.setCancelable(false);
      alertDialogBuilder.create();
      // Dismisses the dialog held by the shown SettingsFragment before showing the new one, so
      // only one warning stays on screen.
      SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings);
      Dialog dialog = settingsFragment.warningDialog;
      if (dialog != null) {
        dialog.dismiss();
      }
      settingsFragment.warningDialog = alertDialogBuilder.show();
    } else {
      // Only after a fine-location grant: on Android 12 and later, if exact alarms may not be
      // scheduled, the user goes to ExactAlarmUnblockActivity and the denial toasts below are
      // skipped.
      if (locationChecked) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
          Intent intent = new Intent(this, ExactAlarmUnblockActivity.class);
          startActivity(intent);
          return;
        }
      }
      // Permissions refused for good can't be asked again, so only a toast is shown, with the
      // combined message when both were refused.
      if (locationDisallowed && contactDisallowed) {
        Notifications.showToastResNow(R.string.alert_permission_location_miuitwo_message);
      } else if (locationDisallowed) {
        Notifications.showToastResNow(R.string.alert_permission_location_message);
      } else if (contactDisallowed) {
        Notifications.showToastResNow(R.string.alert_permission_contact_message);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    if (!FeatureFlags.isFilterMode()) {
      return;
    }

    // When location monitoring is supported and switched on in preferences but fine location isn't
    // held, the request is posted to this thread's looper so it runs after onStart returns; its
    // answer reaches onRequestPermissionsResult.
    if (AppUtil.isLocationMonitoringSupported()) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationPreferencesActivity.this);
      boolean locationMonitoring = prefs.getBoolean("monitoring_location", false);
      if (locationMonitoring && !Permissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        Handler handler = new Handler();
        Runnable rn =
            new Runnable() {
              public void run() {
                ActivityCompat.requestPermissions(
                    ApplicationPreferencesActivity.this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
              }
            };
        handler.post(rn);
      }
    }
  }
}
