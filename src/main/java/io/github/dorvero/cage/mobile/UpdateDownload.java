/*
 * Fetches update metadata and APK bytes over HTTP and accepts a package only after several checks.
 * transfer is the shared download loop: it follows up to four redirects, each limited to two fixed
 * hosts over HTTPS on port 443, caps the body size and enforces an overall deadline. fetch streams
 * the APK into a temporary file while hashing it, and checks the exact length and the SHA-256.
 * verifyPackage then compares package name, version and signing certificates with the installed
 * app. The file is kept only after all checks pass, renamed to its digest.
 */
package io.github.dorvero.cage.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import branorix.AndroidUpdate;
import branorix.Branorix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.IntConsumer;

/** 下载 Android 应用更新并校验安装包。 */
final class UpdateDownload {
  static AndroidUpdate check(String currentVersion) throws Exception {
    // Metadata is capped at 4 << 20 = 4,194,304 bytes.
    byte[] metadata = read(Branorix.androidReleasesURL(), 4 << 20);
    return Branorix.selectAndroidUpdate(currentVersion, metadata);
  }

  private static byte[] read(String source, int maximum) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // A null progress callback also selects the shorter one-minute deadline.
    transfer(source, bytes, maximum, null);
    return bytes.toByteArray();
  }

  /** 重定向只允许落到 GitHub Release 的静态资源域名。 */
  private static long transfer(
      String source, OutputStream destination, long maximum, IntConsumer progress)
      throws IOException {
    URL url = new URL(source);
    // One minute for metadata, twenty when a progress callback marks an APK download;
    // elapsedRealtime ignores wall-clock changes.
    long deadline =
        SystemClock.elapsedRealtime()
            + (progress == null ? 60_000 : 20 * 60_000);
    // Five requests at most: the first plus four redirects; a fifth redirect response ends the
    // loop and fails.
    for (int redirect = 0; redirect <= 4; redirect++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are followed by hand so every Location is checked before it is requested.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "HTTP-Client");
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_MOVED_PERM
            || status == HttpURLConnection.HTTP_MOVED_TEMP
            || status == HttpURLConnection.HTTP_SEE_OTHER
            || status == 307
            || status == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException("下载地址无效。");
          // Relative Location values resolve against the current URL.
          URL next = new URL(url, location);
          if (!"https".equals(next.getProtocol())
              || next.getUserInfo() != null
              || (next.getPort() != -1 && next.getPort() != 443)
              || (!"release-assets.githubusercontent.com".equals(next.getHost())
                  && !"objects.githubusercontent.com".equals(next.getHost()))) {
            throw new IOException("更新源返回了不受信任的下载地址。");
          }
          url = next;
          continue;
        }
        if (status != HttpURLConnection.HTTP_OK) {
          throw new IOException("更新源返回 HTTP " + status + "，请稍后重试。");
        }
        // A declared length over the cap fails at once; an unknown length (-1) passes, and the
        // running count below enforces the cap.
        if (connection.getContentLengthLong() > maximum) {
          throw new IOException("更新文件超过预期大小。");
        }
        long copied = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[32 * 1024];
        try (InputStream input = connection.getInputStream()) {
          for (int read; (read = input.read(buffer)) != -1; ) {
            copied += read;
            if (copied > maximum) throw new IOException("更新文件超过预期大小。");
            // future.cancel(true) sets this flag; it is checked only after each read returns, so a
            // stalled read first waits for the 30-second read timeout.
            if (Thread.currentThread().isInterrupted()
                || SystemClock.elapsedRealtime() >= deadline) {
              throw new IOException("下载已取消或超时，请重试。");
            }
            destination.write(buffer, 0, read);
            // Percent is relative to maximum, the expected APK size: 3,000,000 of 12,000,000 bytes
            // gives 25. The callback fires only when the whole percent changes.
            int percent = (int) (copied * 100 / maximum);
            if (progress != null && percent != lastPercent) progress.accept(percent);
            lastPercent = percent;
          }
        }
        return copied;
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException("下载重定向次数过多。");
  }

  /** 下载后同时校验资产大小、SHA-256 和 Android 应用签名。 */
  static File fetch(Context context, AndroidUpdate update, IntConsumer progress)
      throws Exception {
    String sums = update.checksumsURL();
    // An empty checksums URL passes null to expectedDigest; otherwise the sums file is read with a
    // 64 KiB cap.
    String digest =
        update.expectedDigest(sums.isEmpty() ? null : read(sums, 64 * 1024));
    File directory = new File(context.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("无法创建更新目录。");
    }
    // The temporary name never matches the 64-hex pattern AppUpdate restores from saved state.
    File partial = File.createTempFile("download-", ".apk", directory);
    try {
      MessageDigest hash = MessageDigest.getInstance("SHA-256");
      try (DigestOutputStream output =
          new DigestOutputStream(new FileOutputStream(partial), hash)) {
        // The expected size is both the cap and the exact length required, so a short body fails
        // too.
        if (transfer(update.downloadURL(), output, update.size(), progress) != update.size()) {
          throw new IOException("下载不完整，请重试。");
        }
      }
      StringBuilder actual = new StringBuilder();
      // Lowercase hex with Locale.ROOT; contentEquals compares case-sensitively against the
      // expected digest.
      for (byte value : hash.digest()) {
        actual.append(String.format(Locale.ROOT, "%02x", value));
      }
      if (!digest.contentEquals(actual)) throw new IOException("安装包 SHA-256 校验失败。");
      verifyPackage(context, partial, update.version());
      // Naming the file after its digest gives the pattern AppUpdate accepts on restore.
      File ready = new File(directory, digest + ".apk");
      if (!partial.renameTo(ready)) throw new IOException("无法保存已校验的安装包。");
      return ready;
    } finally {
      // Runs on every path; after a successful rename the temporary path is gone, so this only
      // removes failed downloads.
      partial.delete();
    }
  }

  private static long code(PackageInfo info) {
    // getLongVersionCode exists from API 28; older releases read the int versionCode.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  /** 用已安装应用的 APK 签名约束候选包。 */
  static void verifyPackage(Context context, File packageFile, String version) throws Exception {
    PackageManager manager = context.getPackageManager();
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    PackageInfo next = manager.getPackageArchiveInfo(packageFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    // The archive must parse and carry the same package, exactly the announced versionName and a
    // strictly higher version code, so downgrades and same-code rebuilds are refused.
    if (next == null
        || !installed.packageName.equals(next.packageName)
        || !version.equals(next.versionName)
        || code(next) <= code(installed)) {
      throw new IOException("安装包的应用或版本不匹配。");
    }
    // The two certificate sets must be equal, in any order; an installed app reporting no
    // signatures fails instead of matching an empty set.
    if (installed.signatures == null
        || installed.signatures.length == 0
        || next.signatures == null
        || !new HashSet<>(Arrays.asList(installed.signatures))
            .equals(new HashSet<>(Arrays.asList(next.signatures)))) {
      throw new IOException("安装包签名与当前应用不一致。");
    }
  }
}
