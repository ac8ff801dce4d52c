/*
 * The phone's stand-in: launches MainActivity under Robolectric and reads typed commands on
 * standard input, printing what the screen shows after each. Between commands it runs the main
 * looper and waits for the app's background work. Commands: screen, tap TEXT, hold TEXT,
 * type HINT TEXT, back, rotate, restart, clipboard, camera allow|deny|broken, scan TEXT,
 * pick FILE, post JSON, web, quit.
 */
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.github.dorvero.cage.mobile.MainActivity;
import io.github.dorvero.cage.mobile.ScanActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public ActivityController<MainActivity> main;
    private ActivityController<ScanActivity> scan;
    private ShadowActivity.IntentForResult picking;
    private int scanRequest;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Request.method(Phone.class, "start"))
                .wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        launch();
        System.out.println(run("screen"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in,
                StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                System.out.println(run(line.trim()));
            } catch (Exception failed) {
                System.out.println("错误: " + failed);
            }
        }
        main.pause().stop().destroy();
    }

    public Phone launch() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return this;
    }

    /** Runs one command and returns what the screen shows after it. */
    public String run(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "screen": break;
            case "tap": target(rest).performClick(); break;
            case "hold": target(rest).performLongClick(); break;
            case "type": {
                // A hint may hold spaces, so the field is the one whose hint starts the line.
                for (View view : views()) {
                    String hint = String.valueOf(view instanceof EditText
                            ? ((EditText) view).getHint() : null);
                    if (view instanceof EditText && (rest + " ").startsWith(hint + " ")) {
                        ((EditText) view).setText(rest.substring(
                                Math.min(rest.length(), hint.length() + 1)));
                    }
                }
                break;
            }
            case "back": top().onBackPressed(); break;
            case "rotate": {
                if (scan == null) {
                    main.recreate();
                    break;
                }
                // As on Android, a scanner that asks again while its first prompt is still up is
                // answered at once with empty results.
                boolean asked = shadowOf(scan.get()).getLastRequestedPermission() != null;
                scan.recreate();
                if (asked && shadowOf(scan.get()).getLastRequestedPermission() != null) {
                    scan.get().onRequestPermissionsResult(1, new String[0], new int[0]);
                }
                break;
            }
            case "restart":
                main.pause().stop().destroy();
                settle();
                main = Robolectric.buildActivity(MainActivity.class).setup();
                break;
            case "clipboard":
                ClipboardManager clipboard = (ClipboardManager) main.get()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
            case "camera":
                if (rest.equals("broken")) {
                    Device.cameraBroken = true;
                    break;
                }
                Device.cameraBroken = false;
                boolean allow = rest.equals("allow");
                if (allow) {
                    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                            android.Manifest.permission.CAMERA);
                }
                if (scan != null) {
                    scan.get().onRequestPermissionsResult(1,
                            new String[] {android.Manifest.permission.CAMERA},
                            new int[] {allow ? PackageManager.PERMISSION_GRANTED
                                    : PackageManager.PERMISSION_DENIED});
                }
                break;
            case "scan": {
                Camera camera = openCamera();
                Camera.Size size = camera.getParameters().getPreviewSize();
                BitMatrix code = new QRCodeWriter().encode(rest, BarcodeFormat.QR_CODE,
                        size.height, size.height);
                // A real preview delivers a camera image, while this stub builds an NV21-sized
                // frame by hand: the first width*height bytes are luma, with the code drawn black
                // on white, and the rest stay at neutral 128. For a 640 by 480 preview, the frame
                // is 460800 bytes and a 480-wide code starts at column 80, so it sits centred.
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                Arrays.fill(frame, (byte) 128);
                for (int y = 0; y < size.height; y++) {
                    for (int x = 0; x < size.width; x++) {
                        int column = x - (size.width - code.getWidth()) / 2;
                        boolean dark = column >= 0 && column < code.getWidth()
                                && code.get(column, y);
                        frame[y * size.width + x] = (byte) (dark ? 0 : 255);
                    }
                }
                ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
                break;
            }
            case "pick": {
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/"
                        + Uri.encode(rest));
                shadowOf(main.get().getContentResolver()).registerInputStream(uri,
                        new FileInputStream(rest));
                shadowOf(main.get()).callOnActivityResult(picking.requestCode,
                        Activity.RESULT_OK, new Intent().setData(uri));
                picking = null;
                break;
            }
            case "post": {
                WebView view = workspace();
                Device.LISTENERS.get(view).onPostMessage(view, new WebMessageCompat(rest),
                        Device.origin(view.getUrl()), true, null);
                break;
            }
            case "web": {
                WebView view = workspace();
                settle();
                String page;
                try (java.io.InputStream input = new URL(view.getUrl()).openStream()) {
                    page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
                return "地址: " + view.getUrl() + "\n脚本: "
                        + ((ShadowWebView) Shadow.extract(view)).getLastEvaluatedJavascript()
                        + "\n页面:\n" + page;
            }
            default: return "命令: screen, tap, hold, type, back, rotate, restart, clipboard, "
                    + "camera, scan, pick, post, web, quit";
        }
        settle();
        return screen();
    }

    private Camera openCamera() throws Exception {
        Field field = ScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scan.get());
    }

    public WebView workspace() {
        for (View view : all(main.get().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof WebView) return (WebView) view;
        }
        throw new IllegalStateException("没有打开的工作台");
    }

    private Activity top() {
        return scan != null ? scan.get() : main.get();
    }

    /** Runs the main looper and the app's worker until both are idle. */
    public void settle() {
        for (int round = 0; round < 6; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Field field = MainActivity.class.getDeclaredField("worker");
                field.setAccessible(true);
                ((ExecutorService) field.get(main.get())).submit(() -> { }).get();
            } catch (Exception finished) {
                // A destroyed activity's worker takes no more work.
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (scan == null) {
                ShadowActivity.IntentForResult next = shadowOf(main.get())
                        .getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null) {
                    scan = Robolectric.buildActivity(ScanActivity.class, next.intent).setup();
                    scanRequest = next.requestCode;
                } else if (next != null) {
                    picking = next;
                }
            } else if (scan.get().isFinishing()) {
                ShadowActivity result = shadowOf(scan.get());
                ActivityController<ScanActivity> done = scan;
                scan = null;
                done.pause().stop().destroy();
                shadowOf(main.get()).callOnActivityResult(scanRequest, result.getResultCode(),
                        result.getResultIntent());
            }
        }
    }

    private List<View> views() {
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (scan == null && dialog != null && dialog.isShowing()) {
            return all(dialog.getWindow().getDecorView(), found);
        }
        return all(top().getWindow().getDecorView(), found);
    }

    private static List<View> all(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The last view showing TEXT, so a sheet's button wins over the page beneath it. */
    private View target(String text) {
        View found = null;
        for (View view : views()) {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
            if (text.contentEquals(String.valueOf(label))
                    || text.contentEquals(String.valueOf(view.getContentDescription()))) {
                found = view;
            }
        }
        if (found == null) throw new IllegalArgumentException("屏幕上没有「" + text + "」");
        while (!found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found;
    }

    /** The texts of the visible views in order, one per line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (main.get().isFinishing()) return "(应用已退出)";
        for (View view : views()) {
            String line = null;
            if (view instanceof EditText) {
                line = "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]";
            } else if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                        + ((CompoundButton) view).getText();
            } else if (view instanceof TextView) {
                if (((TextView) view).getText().length() > 0) {
                    line = (view.isClickable() ? "<" + ((TextView) view).getText() + ">"
                            : ((TextView) view).getText().toString());
                }
            } else if (view instanceof WebView) {
                line = "(工作台 " + ((WebView) view).getUrl() + ")";
            } else if (view.getContentDescription() != null) {
                line = "<" + view.getContentDescription() + ">";
            }
            if (line != null) out.append(line).append('\n');
        }
        return out.toString();
    }
}
