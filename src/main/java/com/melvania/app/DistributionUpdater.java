/*
 * Looks for a newer Android build in a release feed and, with the user's consent, downloads it,
 * verifies it and passes it to the system installer. check and download do their network work on
 * the activity's io executor and post dialogs back with runOnUiThread. The busy flag lets only one
 * check or download worker run at a time. A file that passes the hash, package, build and signer
 * checks is stored in ready, which install reads. When the install permission is missing,
 * waitingPermission records that a later resume call should offer the install once permission is
 * granted.
 */
package com.melvania.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class DistributionUpdater {
    final MainActivity activity;
    /**
     * Set on the calling thread and cleared in the worker's finally, so another check or download
     * is ignored until that worker ends.
     */
    boolean busy = false;
    boolean waitingPermission = false;
    /**
     * The verified APK in the cache directory; it is assigned only after download's hash check and
     * verify both pass.
     */
    File ready;

    DistributionUpdater(MainActivity a) {activity = a;}

    void check() {
        if (busy) return;
        busy = true;
        activity.io.execute(() -> {
            try {
                // Any exception in this block, such as a network or JSON error, is swallowed
                // below, so a failed check shows nothing and only clears busy.
                JSONObject root = new JSONObject(activity.getText("https://mapleink.example/api/public/app-releases", 65_536));
                // Any schema other than 1 ends the check silently; a missing field reads as 0
                // through optInt.
                if (root.optInt("schemaVersion") != 1) return;
                JSONObject release = root.getJSONObject("releases").optJSONObject("android");
                // A release is offered only when its build is above VERSION_CODE. A missing build
                // reads as 0 and is skipped; build 204 passes against 203, while 203 does not.
                if (release == null || release.optLong("build") <= BuildConfig.VERSION_CODE) return;
                Uri download = Uri.parse(release.getString("url"));
                // The URL must pass MainActivity.trusted, have a path under /downloads/ ending in
                // .apk, and carry no query or fragment, and sha256 must be 64 hex digits; any
                // failure returns without a prompt.
                if (!MainActivity.trusted(download.toString()) || !download.getPath().startsWith("/downloads/") || !download.getPath().endsWith(".apk") || download.getQuery() != null || download.getFragment() != null
                        || !release.optString("sha256").matches("[a-fA-F0-9]{64}")) return;
                activity.runOnUiThread(() -> {
                    // The worker can finish after the user has left, so no dialog is built on a
                    // finishing or destroyed activity.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Maple Ink Studio " + release.optString("version"))
                            .setMessage("An update is available. Save unfinished work first.\n\n" + release.optString("notes"))
                            .setPositiveButton("Update", (d, w) -> download(release))
                            .setNegativeButton("Not now", null)
                            .show();
                });
            } catch (Exception ignored) {
            } finally { busy = false; }
        });
    }

    void download(JSONObject release) {
        // Ignored while another check or download worker still holds the flag.
        if (busy) return;
        busy = true;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Downloading and verifying update…");
        // The dialog cannot be cancelled, so it stays up until the worker posts a dismiss.
        progress.setCancelable(false);
        progress.show();
        activity.io.execute(() -> {
            // Uses a fixed name, so each download overwrites the last; the content URI in install
            // names this same release.apk.
            File apk = new File(activity.getCacheDir(), "release.apk");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(release.getString("url")).openConnection();
                // Redirects are not followed, so any 3xx reply fails the 200 check below instead
                // of fetching from another location.
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(20000);
                try {
                    if (c.getResponseCode() != 200) throw new IOException("Download failed");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                        byte[] b = new byte[8192]; int n;
                        while ((n = in.read(b)) != -1) {
                            total += n;
                            // The limit is checked before each write, so the file never exceeds 64
                            // MiB (67,108,864 bytes); a larger stream aborts, and the catch
                            // deletes the partial file.
                            if (total > 64L * 1024L * 1024L) throw new IOException("Update too large");
                            out.write(b, 0, n);
                            digest.update(b, 0, n);
                        }
                    }
                    StringBuilder hex = new StringBuilder();
                    // Masking with 0xff and %02x gives two lowercase digits per byte, 64 in all;
                    // the comparison ignores case, so an uppercase hash in the feed still matches.
                    for (byte x : digest.digest()) hex.append(String.format("%02x", x & 0xff));
                    if (!hex.toString().equalsIgnoreCase(release.getString("sha256"))) throw new IOException("Checksum mismatch");
                } finally { c.disconnect(); }
                // Runs only after the hash matched and the connection closed, checking the file's
                // own package name, build and signer.
                verify(apk, release.getLong("build"));
                ready = apk;
                // Installation starts right away on the UI thread, unless the activity was
                // destroyed in the meantime.
                activity.runOnUiThread(() -> { if (activity.isDestroyed()) return; progress.dismiss(); install(); });
            } catch (Exception error) {
                // Any failure in the download, hashing or verify removes the partial or rejected
                // file before the user is told the current app is unchanged.
                apk.delete();
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) progress.dismiss();
                    activity.toast("Update could not be verified or installed. Your current app is unchanged.");
                });
            } finally { busy = false; }
        });
    }

    // Accepts only an APK of this package with the announced newer build and the same single signer.
    void verify(File apk, long expectedBuild) throws Exception {
        PackageManager pm = activity.getPackageManager();
        // From API 28, signers come through signingInfo and older releases use the signatures
        // array, so the flag and the reads below switch on the same version test.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo d = pm.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo i = pm.getPackageInfo(activity.getPackageName(), flags);
        if (d == null || !activity.getPackageName().equals(d.packageName)) throw new IOException("Wrong app");
        // API 28 and later expose the full long version code; older releases only have the int
        // versionCode.
        long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? d.getLongVersionCode() : d.versionCode;
        // The archive's build must equal the build announced in the feed and must still exceed the
        // running VERSION_CODE.
        if (build != expectedBuild || build <= BuildConfig.VERSION_CODE) throw new IOException("Wrong build");
        Signature[] ds = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? d.signingInfo.getApkContentsSigners() : d.signatures;
        Signature[] is = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.signingInfo.getApkContentsSigners() : i.signatures;
        // Each side must report exactly one signer, compared byte for byte; an APK with no signers
        // or several is rejected as Wrong signer.
        if (ds == null || is == null || ds.length != is.length || ds.length != 1 || !Arrays.equals(ds[0].toByteArray(), is[0].toByteArray())) throw new IOException("Wrong signer");
    }

    void install() {
        // Returns quietly when nothing has been verified or the cached file has since been
        // deleted.
        if (ready == null || !ready.isFile()) return;
        try {
            // From API 26 the app needs the per-app permission to install packages; without it the
            // user is offered the settings screen and install stops here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                waitingPermission = true;
                new AlertDialog.Builder(activity).setTitle("Allow this app to install its update")
                        .setMessage("Android will ask you to allow installation from Maple Ink Studio. You can cancel and keep the current version.")
                        .setPositiveButton("Open settings", (d, w) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
                        .setNegativeButton("Cancel", (d, w) -> waitingPermission = false).show();
                return;
            }
            // The authority is the package name plus .updates and the path is release.apk,
            // matching the file download wrote; the read grant lets the installer open it.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/release.apk"), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception error) { activity.toast("Android could not open the installer. Download the update from mapleink.example/apps."); }
    }

    void resume() {
        // Prompts only if install earlier sent the user toward settings and the permission is now
        // granted; the flag is cleared first, so the prompt appears once.
        if (waitingPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = false;
            new AlertDialog.Builder(activity).setMessage("Install the verified Maple Ink Studio update now?")
                    .setPositiveButton("Install", (d, w) -> install()).setNegativeButton("Later", null).show();
        }
    }

    void result(int req, int result) {}
}
