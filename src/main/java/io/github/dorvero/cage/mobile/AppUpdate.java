/*
 * Runs the in-app update flow for one Activity. Resume triggers a throttled background check, an
 * offered update can be downloaded, and a verified APK is handed to the system installer through a
 * FileProvider URI. Network work runs on a single worker thread. Each result comes back to the UI
 * thread through deliver, which holds the latest one in deferred while the activity is paused and
 * replays it on resume. The host must forward saveState, pause, resume and close, and pass
 * activity results to onResult. ready names the verified APK and survives activity recreation
 * through the saved Bundle.
 */
package io.github.dorvero.cage.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import branorix.AndroidUpdate;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** 管理 Android 应用内更新状态、显示和清理。 */
final class AppUpdate {
  /**
   * Minimum gap between automatic checks, and also the age at which a downloaded APK is forgotten
   * on resume.
   */
  private static final long INTERVAL = TimeUnit.HOURS.toMillis(12);
  /**
   * Request codes for the unknown-sources settings screen and for the installer; onResult
   * dispatches on them.
   */
  private static final int ALLOW_INSTALL = 43;
  private static final int INSTALL = 44;
  private final Activity activity;
  private final SharedPreferences preferences;
  /**
   * One thread runs checks and downloads in order, so a download queued behind a running check
   * waits for it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * versionName of the installed package; the literal "development" turns checking off.
   */
  private final String current;
  /**
   * Verified APK waiting to be installed, with the version it carries; cleared when stale, missing
   * or installed.
   */
  private File ready;
  private String readyVersion;
  private AlertDialog prompt;
  private ProgressDialog progress;
  /**
   * Holds at most one UI action while paused; a newer delivery replaces an older one.
   */
  private Runnable deferred;
  /**
   * True from scheduling until the check result is delivered, so repeated calls do not queue a
   * second check.
   */
  private boolean checking;
  /**
   * Set by a user request so the outcome is reported even when nothing new is found.
   */
  private boolean manual;
  private boolean resumed;

  AppUpdate(Activity activity, Bundle state) {
    this.activity = activity;
    preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    try {
      current =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException error) {
      throw new IllegalStateException(error);
    }
    // A restored name is accepted only as 64 lowercase hex characters plus .apk, the name fetch
    // gives verified files, so it cannot carry path separators.
    if (state != null && state.getString("update-apk", "").matches("[a-f0-9]{64}\\.apk")) {
      ready = new File(new File(activity.getCacheDir(), "updates"), state.getString("update-apk"));
      readyVersion = state.getString("update-version");
    }
  }

  String currentVersion() {
    return "development".equals(current) ? "开发版" : current;
  }

  void saveState(Bundle state) {
    // Nothing is saved without a ready file, so a recreated activity starts without one.
    if (ready != null) {
      state.putString("update-apk", ready.getName());
      state.putString("update-version", readyVersion);
    }
  }

  void pause() {
    resumed = false;
  }

  void resume() {
    resumed = true;
    // The APK is dropped if its version is already installed, if the file is gone, or if it is 12
    // hours old or more. For example, a file written 13 hours ago is forgotten and a fresh check
    // follows.
    if (ready != null
        && (current.equals(readyVersion)
            || !ready.isFile()
            || System.currentTimeMillis() - ready.lastModified() >= INTERVAL)) {
      ready = null;
    }
    // A result delivered while paused takes priority; otherwise an automatic check runs only when
    // no update is pending.
    if (deferred != null) {
      Runnable next = deferred;
      deferred = null;
      next.run();
    } else if (ready == null) {
      check(false);
    }
  }

  /**
   * Entry point for both automatic checks from resume and user requests; the order of the guards
   * below matters.
   */
  void check(boolean userInitiated) {
    if ("development".equals(current)) {
      if (userInitiated) message("本地开发版请通过构建工具更新。");
      return;
    }
    // Requests are ignored while a download dialog or any prompt is showing, so dialogs never
    // stack.
    if (progress != null || (prompt != null && prompt.isShowing())) return;
    // A user request reuses an APK that is still on disk instead of going to the network.
    if (userInitiated && ready != null && ready.isFile()) {
      offerInstall();
      return;
    }
    if (userInitiated) {
      manual = true;
      message("正在检查更新…");
    }
    // A user request during a running check only sets manual, so the running check reports its
    // outcome.
    if (checking) return;
    long now = System.currentTimeMillis();
    long last = preferences.getLong("checked-at", 0);
    // Automatic checks are throttled by the stored time. With a check 3 hours ago, 3h < 12h and it
    // returns. A negative difference (stored time in the future) is not treated as recent, so a
    // clock moved backwards does not block checks.
    if (!userInitiated && now - last >= 0 && now - last < INTERVAL) return;
    // The time is stored before the network call, so a failed check also waits a full interval
    // before the next automatic try.
    preferences.edit().putLong("checked-at", now).apply();
    checking = true;
    worker.execute(
        () -> {
          try {
            File[] files = new File(activity.getCacheDir(), "updates").listFiles();
            if (files != null) {
              for (File file : files) {
                // Cache files more than one day older than the check start are deleted, including
                // leftovers of older downloads.
                if (now - file.lastModified() > TimeUnit.DAYS.toMillis(1)) file.delete();
              }
            }
            AndroidUpdate update = UpdateDownload.check(current);
            deliver(
                () -> {
                  checking = false;
                  // manual is read and reset on the UI thread so later automatic checks stay
                  // silent.
                  boolean visible = manual;
                  manual = false;
                  // A null result counts as already up to date.
                  if (update == null) {
                    if (visible) message("已是当前通道的最新版本。");
                    return;
                  }
                  prompt =
                      new AlertDialog.Builder(activity)
                          .setTitle("发现新版本 " + update.version())
                          .setMessage("当前版本 " + current + "。下载后由 Android 确认安装。")
                          .setNegativeButton("稍后", null)
                          .setPositiveButton("下载更新", (dialog, which) -> download(update))
                          .show();
                });
          } catch (Exception error) {
            deliver(
                () -> {
                  checking = false;
                  if (manual) failure("检查更新失败", error);
                  manual = false;
                });
          }
        });
  }

  /**
   * The dialog object doubles as a token: callbacks act only while progress still points at it.
   */
  private void download(AndroidUpdate update) {
    ProgressDialog dialog = new ProgressDialog(activity);
    progress = dialog;
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setTitle("正在下载 " + update.version());
    progress.setMax(100);
    progress.setCanceledOnTouchOutside(false);
    Future<?> future =
        worker.submit(
            () -> {
              try {
                File next =
                    UpdateDownload.fetch(
                        activity,
                        update,
                        percent ->
                            activity.runOnUiThread(
                                () -> {
                                  // Progress arriving after cancellation or after a newer download
                                  // started is ignored.
                                  if (progress == dialog) dialog.setProgress(percent);
                                }));
                deliver(
                    () -> {
                      if (progress != dialog) return;
                      finishDownload();
                      ready = next;
                      readyVersion = update.version();
                      // install may first ask for permission to install unknown apps.
                      install();
                    });
              } catch (Exception error) {
                deliver(
                    () -> {
                      if (progress != dialog) return;
                      finishDownload();
                      failure("更新下载失败", error);
                    });
              }
            });
    // Cancelling interrupts the worker; transfer sees the flag and throws, and that failure is
    // dropped because progress is already null.
    dialog.setOnCancelListener(
        cancelled -> {
          future.cancel(true);
          progress = null;
        });
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (cancelledDialog, which) -> dialog.cancel());
    dialog.show();
  }

  private void finishDownload() {
    if (progress != null) {
      progress.dismiss();
      progress = null;
    }
  }

  private void offerInstall() {
    prompt =
        new AlertDialog.Builder(activity)
            .setTitle("安装 " + readyVersion)
            .setMessage("更新已下载并校验完成。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("继续安装", (dialog, which) -> install())
            .show();
  }

  private void install() {
    // The file can vanish through cache clearing or the one-day cleanup, so the user is asked to
    // check again.
    if (ready == null || !ready.isFile()) {
      ready = null;
      message("更新文件已清理，请重新检查更新。");
      return;
    }
    try {
      // Without install permission the user is sent to settings, and onResult resumes installing
      // when ALLOW_INSTALL returns.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        prompt =
            new AlertDialog.Builder(activity)
                .setTitle("允许安装应用更新")
                .setMessage("在系统设置中开启「允许来自此来源的应用」，返回后即可确认安装。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("打开设置", (dialog, which) -> openPermissionSettings())
                .show();
        return;
      }
      // The authority, the package name plus ".updates", must match the app's declared
      // FileProvider; the read grant lets the installer open the cached file.
      Uri uri =
          FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".updates", ready);
      Intent intent =
          new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              .putExtra(Intent.EXTRA_RETURN_RESULT, true);
      activity.startActivityForResult(intent, INSTALL);
    } catch (RuntimeException error) {
      message("无法打开系统安装器，请在官网下载更新。");
    }
  }

  private void openPermissionSettings() {
    try {
      activity.startActivityForResult(
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())),
          ALLOW_INSTALL);
    } catch (RuntimeException error) {
      message("请在系统设置中允许 Cage 安装未知应用，再到「检查更新」继续。");
    }
  }

  /**
   * Returns true for this class's request codes, false for any other so the activity can handle
   * those.
   */
  boolean onResult(int request, int result) {
    if (request == ALLOW_INSTALL) {
      if (activity.getPackageManager().canRequestPackageInstalls()) {
        install();
      } else {
        message("安装权限未开启，可稍后从「检查更新」继续。");
      }
      return true;
    }
    if (request == INSTALL) {
      if (result == Activity.RESULT_OK) {
        // Only a successful install deletes the APK; any other result keeps it so a user request
        // can offer it again.
        if (ready != null) ready.delete();
        ready = null;
      } else {
        message("更新尚未安装，可稍后从「检查更新」重试。");
      }
      return true;
    }
    return false;
  }

  /** 界面未处于前台时暂存结果，待 resume 时再执行。 */
  private void deliver(Runnable action) {
    activity.runOnUiThread(
        () -> {
          // Results arriving while the activity is finishing or destroyed are dropped.
          if (activity.isDestroyed() || activity.isFinishing()) return;
          if (resumed) action.run();
          else deferred = action;
        });
  }

  private void message(String text) {
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
  }

  private void failure(String title, Exception error) {
    String text = error.getMessage();
    // Only texts that start with a Han character and run to at most 101 characters are shown, such
    // as those thrown by UpdateDownload; any other or null message becomes a generic network hint.
    if (text == null || !text.matches("[\\p{IsHan}].{0,100}")) {
      text = "请检查网络连接后重试。";
    }
    prompt =
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("知道了", null)
            .show();
  }

  /**
   * Interrupts any transfer and closes dialogs; must be the last call, as the stopped executor
   * rejects new tasks.
   */
  void close() {
    worker.shutdownNow();
    if (prompt != null) prompt.dismiss();
    finishDownload();
    deferred = null;
  }
}
