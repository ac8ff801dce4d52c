/*
 * Runs a single-activity Android client that pairs the phone with a computer, stores the checked
 * host, opens one Branorix Client per host and shows each host's local web UI in its own WebView.
 * Home and settings screens are built in code: layout() swaps in a fresh content root, showPair()
 * stacks a bottom sheet over the home page, and enterDevice() replaces the screen with a connected
 * device's WebView. Blocking work runs on one single-thread executor. Each result is posted back
 * to the UI thread only if the generation counter still equals the value captured when the work
 * started. The connections map holds the live devices, and broadcastDevices() pushes their ids and
 * names into every WebView.
 */
package io.github.dorvero.cage.mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import branorix.Branorix;
import branorix.Client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult routes the document picker
     * result by PICK_INVITATION and the ScanActivity result by SCAN.
     */
    private static final int PICK_INVITATION = 41;
    private static final int SCAN = 42;
    /**
     * Parallel arrays: THEMES[i] is the stored key and THEME_NAMES[i] its label, so both must keep
     * the same length and order.
     */
    private static final String[] THEMES = {"system", "light", "dark"};
    private static final String[] THEME_NAMES = {"跟随系统", "浅色", "深色"};
    /**
     * One thread runs every background task in submission order, so a save, forget or close queued
     * before a connect also finishes before it; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Preferences file read under the keys "pin", "relay" and "preferred-relay", and handed to
     * HostCredentials as its backing store.
     */
    private SharedPreferences trust;
    private SharedPreferences appearance;
    private HostCredentials credentials;
    /**
     * Stays null until the key task started in onCreate finishes; pair() and connect() refuse to
     * run until then.
     */
    private DeviceKey device;
    private FrameLayout root;
    /**
     * These view fields point at the page built most recently, because each page builder reassigns
     * them; background callbacks therefore write into whatever page is currently shown.
     */
    private TextView status;
    private EditText relayField;
    private Switch customRelay;
    private EditText pinField;
    private Button connect;
    private Button forgetHost;
    private CheckBox verified;
    private TextView localPin;
    private WebView browser;
    /**
     * invitation is a temporary room invitation read from a file and used at most once by
     * connect(); imported is a durable invitation that must be checked and saved before connect()
     * accepts the host.
     */
    private Invitation invitation;
    private Invitation.Saved imported;
    /**
     * Empty until the device key is ready; the fingerprint label and the copy button check
     * isEmpty() before using it.
     */
    private String fingerprint = "";
    private MobileTheme palette;
    /**
     * Incremented when each background operation starts and by endSession(); a callback whose
     * captured attempt no longer matches is stale and returns without touching the UI.
     */
    private int generation;
    /**
     * Set and cleared only through setConnecting(); while true, pair(), connect(), closeSheet()
     * and the back key do nothing.
     */
    private boolean busy;
    /**
     * Saved across recreation by onSaveInstanceState, and read by connect() to decide whether
     * relay and pin come from the host form or from preferences.
     */
    private Page page = Page.HOME;
    /**
     * Target of label() and field(); every page builder reassigns it before calling them, so those
     * helpers append to the page being built.
     */
    private LinearLayout form;
    private FrameLayout home;
    /**
     * The sheet layer from showPair(), or null when none is shown; layout() resets it because a
     * new root discards the old layer.
     */
    private View overlay;
    private TextView inviteStatus;
    /**
     * Keyed by relay, a newline and pin. Insertion order decides the order of the device list in
     * the pair sheet and in the JavaScript snapshot.
     */
    private final Map<String, ConnectedDevice> connections = new LinkedHashMap<>();
    /**
     * True while a WebView fills the screen; it gates lifecycle forwarding to the WebView,
     * back-key handling and the page's "home" command.
     */
    private boolean viewingWorkspace;
    private ConnectedDevice activeDevice;
    /**
     * Set by connect(boolean) and consumed once: either at once for an already connected host, or
     * by createBrowser() as a page=archived query parameter.
     */
    private boolean openArchivedAfterConnect;

    /**
     * Stored under a key separate from "relay", so the relay the user prefers can differ from the
     * one kept with saved credentials.
     */
    private void rememberRelay(String url) {
        trust.edit().putString("preferred-relay", url).apply();
    }

    /**
     * Falls back to the stored "relay" value first and then to Branorix.defaultRelay() when no
     * preference was saved.
     */
    private String preferredRelay() {
        return trust.getString("preferred-relay", trust.getString("relay",
                Branorix.defaultRelay()));
    }

    /**
     * Adds a capitalised manufacturer unless the model already starts with it, ignoring case:
     * maker "acme" and model "X1" give "Acme X1", while model "ACME One" stays "ACME One".
     */
    private static String deviceModel() {
        String model = Build.MODEL.trim();
        String maker = Build.MANUFACTURER.trim();
        if (maker.isEmpty() || model.regionMatches(true, 0, maker, 0, maker.length())) return model;
        return Character.toUpperCase(maker.charAt(0)) + maker.substring(1) + " " + model;
    }

    /**
     * Throws when the custom address is not accepted by Invitation.relay; callers turn that
     * exception into a status message.
     */
    private String selectedRelay() throws Exception {
        return customRelay.isChecked() ? Invitation.relay(relayField.getText().toString())
                : Branorix.defaultRelay();
    }

    /**
     * Any value other than the default relay counts as custom and is shown in the field. The
     * default unchecks the switch, clears the field and hides it.
     */
    private void displayRelay(String value) {
        boolean custom = !Branorix.defaultRelay().equals(value);
        customRelay.setChecked(custom);
        relayField.setText(custom ? value : "");
        relayField.setVisibility(custom ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the relay on the UI thread before handing off to the worker. Branorix.pair returns
     * JSON that is parsed into Invitation.Saved, stored through credentials and remembered as the
     * preferred relay. Back on the UI thread, pending invitations are dropped and connect() runs.
     * Because page is PAIR or CODE here, connect() then takes relay and pin from preferences.
     */
    private void pair(String payload) {
        if (busy) return;
        if (device == null) {
            status.setText("设备密钥尚未就绪，请稍后重试。");
            return;
        }
        String relay = preferredRelay();
        int attempt = ++generation;
        setConnecting(true);
        status.setText("正在与电脑配对…");
        worker.execute(() -> {
            try {
                Invitation.Saved saved = new Invitation.Saved(
                        new JSONObject(Branorix.pair(payload, relay, device)));
                credentials.save(saved.relay, saved.pin, saved.lookup);
                rememberRelay(saved.relay);
                runOnUiThread(() -> {
                    // A newer operation or endSession() has advanced generation, so this result is
                    // discarded.
                    if (generation != attempt) return;
                    invitation = null;
                    imported = null;
                    setConnecting(false);
                    connect();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != attempt) return;
                    setConnecting(false);
                    status.setText("配对未完成。请确认两端使用同一中继，再用电脑上新生成的二维码或配对码重试。");
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle saved) {
        // The palette must exist before any view is built, because every builder reads its
        // colours.
        super.onCreate(saved);
        trust = getSharedPreferences("verified-host", MODE_PRIVATE);
        appearance = getSharedPreferences("appearance", MODE_PRIVATE);
        palette = MobileTheme.apply(this, themeMode());
        credentials = new HostCredentials(trust);
        // The home page is always built first, so home exists when a restored sheet page is
        // stacked over it.
        showSetup();
        if (saved != null) {
            String savedPage = saved.getString("page", Page.HOME.name());
            // "ENVIRONMENT" is not a Page constant, and Page.valueOf throws on unknown names, so
            // that saved name is mapped to HOME first.
            Page restored = "ENVIRONMENT".equals(savedPage)
                    ? Page.HOME : Page.valueOf(savedPage);
            if (restored == Page.PAIR || restored == Page.CODE) {
                showPair(restored == Page.CODE);
            }
            if (restored == Page.SETTINGS) showSettings(false);
            if (restored == Page.HOST || restored == Page.RELAY) showAdvanced(restored);
        }

        // Creating the key and its fingerprint runs off the UI thread. The callback checks
        // isDestroyed(), and it fills localPin only if the host page is showing.
        worker.execute(() -> {
            try {
                DeviceKey next = new DeviceKey();
                String print = Branorix.fingerprint(next);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    device = next;
                    fingerprint = print;
                    if (localPin != null) localPin.setText(print);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) status.setText("无法使用 Android Keystore 设备密钥。");
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the page name survives recreation; form contents, invitations and open connections
        // are not saved.
        state.putString("page", page.name());
    }

    private int dp(int value) {
        // Converts density-independent units to pixels; at density 2.75, dp(48) = round(132.0) =
        // 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String themeMode() {
        return appearance.getString("theme", "system");
    }

    private void insets(View view) {
        // Pads the view by the system window insets and consumes them, so descendants do not pad
        // again. requestApplyInsets() asks for a fresh pass for a newly attached view.
        view.setOnApplyWindowInsetsListener((target, incoming) -> {
            target.setPadding(incoming.getSystemWindowInsetLeft(),
                    incoming.getSystemWindowInsetTop(), incoming.getSystemWindowInsetRight(),
                    incoming.getSystemWindowInsetBottom());
            return incoming.consumeSystemWindowInsets();
        });
        view.requestApplyInsets();
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private GradientDrawable surface(int color, int radius, boolean bordered) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        if (bordered) value.setStroke(dp(1), palette.line);
        return value;
    }

    /**
     * The ripple is a faint white on dark palettes and a faint black otherwise, drawn over the
     * rounded surface.
     */
    private Drawable pressable(int color, int radius, boolean bordered) {
        return new RippleDrawable(
                ColorStateList.valueOf(palette.dark ? 0x14FFFFFF : 0x0D000000),
                surface(color, radius, bordered), null);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private TextView label(String value, int size) {
        // Muted text appended to the current form, so it must be called after form is set for the
        // page.
        TextView view = text(value, size, palette.muted);
        view.setPadding(0, dp(12), 0, dp(3));
        form.addView(view);
        return view;
    }

    /**
     * Full-width button of 52dp with an 8dp top margin. Primary buttons use the action colour with
     * onAction text; others use the soft colour with ink text.
     */
    private Button button(LinearLayout parent, String value, boolean primary,
                          View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(16);
        view.setTextColor(primary ? palette.onAction : palette.ink);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setStateListAnimator(null);
        view.setBackground(pressable(primary ? palette.action : palette.soft, 14, false));
        view.setOnClickListener(click);
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        layout.topMargin = dp(8);
        parent.addView(view, layout);
        return view;
    }

    private ImageButton icon(String name, String description, View.OnClickListener click) {
        ImageButton view = new ImageButton(this);
        // The drawable is looked up by name at runtime, with a "cage_" prefix.
        view.setImageResource(getResources().getIdentifier("cage_" + name,
                "drawable", getPackageName()));
        view.setContentDescription(description);
        view.setColorFilter(palette.ink);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setBackground(pressable(palette.soft, 24, false));
        view.setOnClickListener(click);
        return view;
    }

    /**
     * A horizontal layout made to act as one button. Click handling and the content description
     * sit on the container, the inner label is hidden from accessibility so it is not read twice,
     * and the delegate reports the Button class.
     */
    private View connectComputerButton(View.OnClickListener click) {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.HORIZONTAL);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(16), 0, dp(16), 0);
        value.setBackground(pressable(palette.action, 14, false));
        value.setFocusable(true);
        value.setContentDescription("连接电脑");
        value.setOnClickListener(click);
        value.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view,
                                                           AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(view, node);
                node.setClassName(Button.class.getName());
            }
        });
        ImageView computer = image("cage_computer");
        computer.setColorFilter(palette.onAction);
        value.addView(computer, dp(22), dp(22));
        TextView labelView = text("连接电脑", 16, palette.onAction);
        labelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layout.setMarginStart(dp(10));
        value.addView(labelView, layout);
        return value;
    }

    /**
     * Single-line input with suggestions off, appended to the current form; the label text becomes
     * the hint.
     */
    private EditText field(String labelText, String value) {
        EditText view = new EditText(this);
        view.setSingleLine();
        view.setTextSize(16);
        view.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        view.setHint(labelText);
        view.setText(value);
        form.addView(view);
        return view;
    }

    private void statusView() {
        // Each page builder calls this last, so status sits at the bottom. The polite live region
        // makes screen readers announce new messages.
        status = label("", 14);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setMinHeight(dp(22));
    }

    /**
     * Replaces the whole content view, which drops the previous page and any sheet. Clearing
     * localPin stops the key callback in onCreate from writing to a detached label.
     */
    private void layout(Page next) {
        page = next;
        overlay = null;
        root = new FrameLayout(this);
        root.setBackgroundColor(palette.bg);
        setContentView(root);
        insets(root);
        localPin = null;
    }

    private ImageView image(String name) {
        ImageView value = new ImageView(this);
        value.setImageResource(getResources().getIdentifier(name, "drawable",
                getPackageName()));
        value.setScaleType(ImageView.ScaleType.FIT_CENTER);
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    private void showSetup() {
        viewingWorkspace = false;
        // The active WebView leaves the screen here, so it is paused; enterDevice() resumes it.
        if (browser != null) browser.onPause();
        layout(Page.HOME);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, MATCH_PARENT, MATCH_PARENT);
        FrameLayout content = new FrameLayout(this);
        content.setMinimumHeight(dp(440));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        home = content;
        FrameLayout.LayoutParams settings = new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.TOP | Gravity.RIGHT);
        settings.setMargins(dp(18), dp(12), dp(18), 0);
        content.addView(icon("gear", "设置", view -> showSettings(false)), settings);
        form = column();
        form.setGravity(Gravity.CENTER);
        // Keeps the home column in a local variable, because form is reassigned when a sheet or
        // settings page is built and the layout listener below must keep targeting this column.
        LinearLayout column = form;
        form.setPadding(0, dp(32), 0, 0);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                dp(276), WRAP_CONTENT, Gravity.CENTER);
        layout.leftMargin = dp(24);
        layout.rightMargin = dp(24);
        content.addView(form, layout);

        ImageView mark = image("cage_icon");
        mark.setBackground(surface(palette.panel, 18, false));
        mark.setClipToOutline(true);
        form.addView(mark, dp(120), dp(120));
        TextView title = text("Cage", 38, palette.ink);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(52));
        form.addView(title);
        LinearLayout.LayoutParams connectLayout =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        connectLayout.topMargin = dp(8);
        form.addView(connectComputerButton(view -> showPair(false)), connectLayout);
        statusView();
        // Reflows the home column on size changes. At density 1, a 300px wide, 600px tall content
        // gives width min(276, 300 - 48) = 252. Reserved space is 600 × 0.075 = 45, clamped to
        // 28–60, so the title's bottom padding is 32 + 45 - 8 = 69.
        content.addOnLayoutChangeListener((changed, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top;
            // Returns early when the size is unchanged, because setLayoutParams requests another
            // layout pass.
            if (height == oldBottom - oldTop && right - left == oldRight - oldLeft) return;
            layout.width = Math.min(dp(276), Math.max(0, right - left - dp(48)));
            column.setLayoutParams(layout);
            int reserved = Math.min(dp(60), Math.max(dp(28),
                    Math.round(height * 0.075f)));
            title.setPadding(0, dp(8), 0, dp(32) + reserved - dp(8));
        });
    }

    private void closeSheet() {
        // Ignored while an operation runs, so the sheet and its status stay until the pending work
        // reports back.
        if (busy) return;
        showSetup();
    }

    private void showPair(boolean code) {
        // Only the first open, with no sheet up yet, animates. Switching between the two sheets
        // replaces the layer without animating.
        boolean firstOpen = overlay == null;
        if (overlay != null) root.removeView(overlay);
        page = code ? Page.CODE : Page.PAIR;
        // While the sheet is up, home is hidden from accessibility and cannot take focus.
        // showSetup() rebuilds home, so nothing has to undo this.
        home.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        FrameLayout layer = new FrameLayout(this);
        overlay = layer;
        root.addView(layer, MATCH_PARENT, MATCH_PARENT);
        View scrim = new View(this);
        // Translucent black backdrop; tapping it closes the sheet.
        scrim.setBackgroundColor(0x64000000);
        scrim.setOnClickListener(view -> closeSheet());
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrim.setFocusable(false);
        layer.addView(scrim, MATCH_PARENT, MATCH_PARENT);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setBackground(surface(palette.panel, 26, false));
        // Clickable so touches on the sheet are consumed there and do not reach the scrim
        // underneath, which would close it.
        scroll.setClickable(true);
        // Width is the screen width capped at 500dp, then reduced by the 16dp of side margins and
        // capped again: a 400dp screen gives 384dp, and an 800dp screen gives 484dp.
        FrameLayout.LayoutParams sheetLayout =
                new FrameLayout.LayoutParams(Math.min(
                        getResources().getDisplayMetrics().widthPixels, dp(500)),
                        WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sheetLayout.setMargins(dp(8), dp(12), dp(8), dp(8));
        sheetLayout.width = Math.min(sheetLayout.width - dp(16), dp(500));
        layer.addView(scroll, sheetLayout);
        form = column();
        form.setPadding(dp(20), dp(14), dp(20), dp(14));
        scroll.addView(form);
        FrameLayout heading = new FrameLayout(this);
        form.addView(heading, MATCH_PARENT, dp(48));
        TextView title = text(code ? "配对码" : "连接电脑", 24, palette.ink);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.addView(title, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT));
        // The first sheet offers scanning or a code. The code sheet takes pasted text and can
        // switch back.
        if (!code) {
            form.addView(image("pair_devices"), MATCH_PARENT, dp(112));
            label("在电脑的「设置 → 远程连接」中生成配对二维码或配对码。", 14);
            button(form, "扫码连接", true, view -> startActivityForResult(
                    new Intent(this, ScanActivity.class), SCAN));
            button(form, "使用配对码", false, view -> showPair(true));
        } else {
            label("粘贴电脑上复制的一次性配对码。", 15);
            EditText codeField = field("一次性配对码", "");
            button(form, "连接电脑", true, view -> {
                String payload = codeField.getText().toString().trim();
                if (payload.isEmpty()) {
                    status.setText("请粘贴配对码。");
                    return;
                }
                // The one-time code is cleared from the field and the keyboard is hidden before
                // pairing starts.
                codeField.setText("");
                InputMethodManager input =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
                pair(payload);
            });
            button(form, "返回配对方式", false, view -> showPair(false));
        }
        // Connected devices are listed only on the first sheet; a tap opens a device and a long
        // press asks to disconnect it.
        if (!code && !connections.isEmpty()) {
            label("已连接的设备", 15);
            label("长按设备可取消连接", 14);
            for (ConnectedDevice connection : connections.values()) {
                Button row = button(form,
                        connection.name + "  ·  进入", false,
                        view -> enterDevice(connection));
                row.setOnLongClickListener(view -> {
                    confirmDisconnect(connection);
                    return true;
                });
            }
        }
        // Reconnecting is offered only when credentials report a saved host.
        if (credentials.saved() && !code) {
            button(form, "重新连接已配对电脑", false, view -> connect());
        }
        statusView();
        // Moves focus into the sheet, away from the blocked home content.
        form.setFocusableInTouchMode(true);
        form.requestFocus();
        // Animates only on first open and only when system animations are on. The pre-draw
        // listener waits until the sheet has a measured height, removes itself, and skips the
        // slide if another sheet replaced this layer first. The sheet then starts below the screen
        // by its height plus its bottom margin.
        if (firstOpen && ValueAnimator.areAnimatorsEnabled()) {
            scrim.setAlpha(0f);
            scroll.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (overlay != layer) return true;
                    scroll.setTranslationY(scroll.getHeight() + sheetLayout.bottomMargin);
                    scroll.animate().translationY(0).setDuration(300)
                            .setInterpolator(new PathInterpolator(.2f, 0f, 0f, 1f)).start();
                    scrim.animate().alpha(1).setDuration(200).start();
                    return true;
                }
            });
        }
    }

    /**
     * Each settings page gets a fresh root with a scrolling form, a back icon that runs the given
     * Runnable, and a large headline.
     */
    private void settingsPage(Page next, String title, Runnable back) {
        layout(next);
        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, MATCH_PARENT, MATCH_PARENT);
        form = column();
        form.setPadding(dp(22), dp(14), dp(22), dp(28));
        form.setFocusableInTouchMode(true);
        scroll.addView(form);
        form.addView(icon("back", "返回", view -> back.run()), dp(48), dp(48));
        TextView headline = text(title, 32, palette.ink);
        headline.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        headline.setPadding(0, dp(26), 0, dp(18));
        form.addView(headline);
    }

    /**
     * A left-aligned, bordered panel button used for settings entries.
     */
    private Button row(String value, View.OnClickListener click) {
        Button view = button(form, value, false, click);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        view.setPadding(dp(20), 0, dp(16), 0);
        view.setBackground(pressable(palette.panel, 14, true));
        return view;
    }

    private void showSettings(boolean focusTheme) {
        settingsPage(Page.SETTINGS, "设置", this::showSetup);
        label("外观", 14);
        // indexOf returns -1 for an unknown stored theme; Math.max(0, ...) then shows the first
        // label, and no choice gets a check mark.
        int selection = java.util.Arrays.asList(THEMES).indexOf(themeMode());
        LinearLayout choices = column();
        String detail = "主题   ·   " + THEME_NAMES[Math.max(0, selection)];
        // Toggles the hidden list of theme choices and flips the arrow on the header text.
        Button top = row(detail + "   ▾", view -> {
            boolean opened = choices.getVisibility() != View.VISIBLE;
            choices.setVisibility(opened ? View.VISIBLE : View.GONE);
            ((Button) view).setText(detail + (opened ? "   ▴" : "   ▾"));
        });
        form.addView(choices);
        choices.setVisibility(View.GONE);
        for (int i = 0; i < THEMES.length; i++) {
            String mode = THEMES[i];
            Button choice = button(choices,
                    (i == selection ? "✓   " : "") + THEME_NAMES[i], false, view -> {
                // Saves the choice, reapplies the palette and rebuilds the page. When the tap came
                // from a non-touch input, focus goes back to the theme header.
                appearance.edit().putString("theme", mode).apply();
                palette = MobileTheme.apply(this, mode);
                showSettings(!view.isInTouchMode());
            });
            choice.setSelected(i == selection);
        }
        label("远程连接", 14);
        row("已归档会话", view -> openArchivedSessions());
        row("中继设置", view -> showAdvanced(Page.RELAY));
        row("主机与指纹", view -> showAdvanced(Page.HOST));
        statusView();
        if (focusTheme) top.requestFocus();
    }

    /**
     * Builds either the relay page or the host page. Both share the custom-relay switch and field,
     * and the host page adds fingerprints, saving, forgetting, importing and connecting.
     */
    private void showAdvanced(Page next) {
        boolean host = next == Page.HOST;
        settingsPage(next, host ? "主机与指纹" : "中继设置",
                () -> showSettings(false));
        // Created on both pages because the switch listener unchecks it, even though only the host
        // page adds it to the form.
        verified = new CheckBox(this);
        customRelay = new Switch(this);
        customRelay.setText("使用自建中继");
        form.addView(customRelay, MATCH_PARENT, dp(48));
        relayField = field("自建 VPS 的 HTTPS 地址", "");
        // The listener is attached before displayRelay() runs, so setting the initial relay also
        // sets the field's visibility.
        customRelay.setOnCheckedChangeListener((view, enabled) -> {
            relayField.setVisibility(enabled ? View.VISIBLE : View.GONE);
            verified.setChecked(false);
        });
        // An imported durable invitation pre-fills the relay only on the host page; otherwise the
        // preferred relay is shown.
        String initialRelay = imported != null && host
                ? imported.relay : preferredRelay();
        displayRelay(initialRelay);

        if (!host) {
            label("关闭自建中继后，使用 Cage 官方中继。", 14);
            // The relay page only updates the preferred relay; an invalid custom address leaves
            // the old value in place.
            button(form, "保存中继设置", true, view -> {
                try {
                    rememberRelay(selectedRelay());
                    status.setText("中继设置已保存。");
                } catch (Exception wrong) {
                    status.setText("请填写有效的 HTTPS 地址。");
                }
            });
            statusView();
            return;
        }

        label("这台手机的指纹", 15);
        // Kept in localPin so the key callback in onCreate can fill in the fingerprint if the key
        // finishes after this page is built.
        localPin = label(fingerprint.isEmpty()
                ? "正在读取设备密钥…" : fingerprint, 14);
        localPin.setTypeface(Typeface.MONOSPACE);
        localPin.setTextIsSelectable(true);
        button(form, "复制手机指纹", false, view -> {
            if (fingerprint.isEmpty()) return;
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Cage 手机指纹", fingerprint));
            status.setText("手机指纹已复制，请在电脑上核对并信任。");
        });

        label("电脑指纹", 15);
        pinField = field("sha256:…", imported != null
                ? imported.pin : trust.getString("pin", ""));
        verified.setText("我已与电脑上独立显示的指纹核对");
        form.addView(verified);
        // Any edit to the pin or relay field unchecks the confirmation, so a confirmed fingerprint
        // always refers to the text now shown.
        TextWatcher discard = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) { }

            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) {
                verified.setChecked(false);
            }

            @Override public void afterTextChanged(Editable value) { }
        };
        pinField.addTextChangedListener(discard);
        relayField.addTextChangedListener(discard);
        button(form, "保存已核对的主机", true, view -> saveVerified());
        forgetHost = button(form, "忘记主机", false, view -> new AlertDialog.Builder(this)
                .setMessage("移除这台电脑的地址、指纹和重连凭据？")
                .setNegativeButton("取消", null)
                .setPositiveButton("忘记主机", (dialog, which) -> forget())
                .show());
        // The forget button appears only when a "pin" entry exists in preferences.
        forgetHost.setVisibility(trust.contains("pin") ? View.VISIBLE : View.GONE);
        // The hint follows a priority: an imported durable file, then a temporary invitation, then
        // saved credentials, then the default prompt.
        inviteStatus = label(imported != null
                        ? "请与电脑独立显示的指纹核对，再保存主机。"
                        : invitation != null ? "已导入本次临时邀请。"
                        : credentials.saved()
                        ? "这台电脑已保存，可以直接重新连接。"
                        : "导入电脑生成的连接文件或临时邀请。",
                14);
        // Any document type may be picked; onActivityResult accepts only content URIs.
        button(form, "导入连接文件", false, view -> {
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            startActivityForResult(request, PICK_INVITATION);
        });
        connect = button(form, credentials.saved() ? "重新连接" : "连接工作台", false,
                view -> connect());
        statusView();
    }

    /**
     * Checks run in order: the confirmation box, the format of relay and pin, then an exact match
     * against any imported file. Only then is the host saved on the worker. The lookup value from
     * an imported file is passed along; a hand-typed host saves null. It reads host page views, so
     * it is only reachable from that page.
     */
    private void saveVerified() {
        if (!verified.isChecked()) {
            status.setText("请先在电脑上核对指纹。");
            return;
        }
        final String relay;
        final String pin;
        try {
            relay = selectedRelay();
            pin = Invitation.pin(pinField.getText().toString());
        } catch (Exception wrong) {
            status.setText("中继地址或电脑指纹格式无效。");
            return;
        }
        Invitation.Saved expected = imported;
        if (expected != null && (!expected.relay.equals(relay)
                || !expected.pin.equals(pin))) {
            status.setText("填写内容与导入的连接文件不一致，请重新核对。");
            return;
        }
        int attempt = ++generation;
        setConnecting(true);
        worker.execute(() -> {
            try {
                credentials.save(relay, pin, expected == null
                        ? null : expected.lookup);
                rememberRelay(relay);
                runOnUiThread(() -> {
                    if (generation != attempt) return;
                    imported = null;
                    verified.setChecked(false);
                    setConnecting(false);
                    forgetHost.setVisibility(View.VISIBLE);
                    // The button says reconnect only when credentials are saved and no temporary
                    // invitation is waiting.
                    connect.setText(credentials.saved() && invitation == null
                            ? "重新连接" : "连接工作台");
                    if (credentials.saved() && invitation == null) {
                        inviteStatus.setText("这台电脑已保存，可以直接重新连接。");
                    }
                    status.setText(credentials.saved()
                            ? "已保存这台电脑，可以重新连接。"
                            : "已保存主机指纹。");
                });
            } catch (Exception unavailable) {
                runOnUiThread(() -> {
                    if (generation != attempt) return;
                    setConnecting(false);
                    status.setText("无法安全保存主机，请解锁手机后重试。");
                });
            }
        });
    }

    /**
     * Removes stored credentials on the worker, then rebuilds the host page with invitations
     * cleared.
     */
    private void forget() {
        int attempt = ++generation;
        setConnecting(true);
        worker.execute(() -> {
            try {
                credentials.forget();
                runOnUiThread(() -> {
                    if (generation != attempt) return;
                    invitation = null;
                    imported = null;
                    setConnecting(false);
                    showAdvanced(Page.HOST);
                    status.setText("已忘记主机。");
                });
            } catch (Exception unavailable) {
                runOnUiThread(() -> {
                    if (generation != attempt) return;
                    setConnecting(false);
                    status.setText("移除未完成，请重试。");
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent value) {
        super.onActivityResult(request, result, value);
        // A successful scan pairs with the returned "code" extra; a cancelled scan shows its
        // "error" extra when present.
        if (request == SCAN) {
            if (result == RESULT_OK && value != null) {
                pair(value.getStringExtra("code"));
            } else if (value != null && value.hasExtra("error")) {
                status.setText(value.getStringExtra("error"));
            }
            return;
        }
        if (request != PICK_INVITATION || result != RESULT_OK
                || value == null || value.getData() == null) return;
        Uri uri = value.getData();
        // Only content URIs from a document provider are read.
        if (!"content".equals(uri.getScheme())) {
            status.setText("请选择设备文件应用中的邀请。");
            return;
        }
        int attempt = ++generation;
        // Pending invitations and the confirmation are cleared before reading, so a failed import
        // leaves nothing half-applied.
        invitation = null;
        imported = null;
        verified.setChecked(false);
        setConnecting(true);
        worker.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                JSONObject document = Invitation.read(input);
                // A document with a "version" field is read as a durable saved invitation;
                // anything else is parsed as a temporary room invitation.
                Invitation.Saved durable = document.has("version")
                        ? new Invitation.Saved(document) : null;
                Invitation created = durable == null
                        ? Invitation.room(document) : null;
                runOnUiThread(() -> {
                    if (attempt != generation) return;
                    setConnecting(false);
                    invitation = created;
                    imported = durable;
                    status.setText("");
                    if (durable != null) {
                        // Fills the host form from the durable file, then unchecks the box again,
                        // because the user must still compare fingerprints.
                        displayRelay(durable.relay);
                        pinField.setText(durable.pin);
                        verified.setChecked(false);
                        inviteStatus.setText("请与电脑独立显示的指纹核对，再保存主机。");
                    } else {
                        inviteStatus.setText("已导入本次临时邀请。");
                    }
                    connect.setText("连接工作台");
                });
            } catch (Exception invalid) {
                runOnUiThread(() -> {
                    if (attempt != generation) return;
                    setConnecting(false);
                    inviteStatus.setText("文件无效或临时邀请已过期，请重新导入。");
                });
            }
        });
    }

    private void connect() {
        connect(false);
    }

    /**
     * On the host page, relay and pin come from the form; elsewhere they come from preferences. An
     * imported file not yet saved, or values that credentials do not match, stop the attempt. A
     * host already in connections is re-entered instead of opening a second client. A temporary
     * invitation is used only from the host page, must not have expired, and is cleared before the
     * attempt, so it is used once even if the attempt fails.
     */
    private void connect(boolean archived) {
        if (busy) return;
        openArchivedAfterConnect = archived;
        final String relay;
        final String pin;
        try {
            relay = page == Page.HOST ? selectedRelay() : trust.getString("relay",
                    preferredRelay());
            pin = Invitation.pin(page == Page.HOST
                    ? pinField.getText().toString() : trust.getString("pin", ""));
        } catch (Exception wrong) {
            status.setText("请在「设置 → 主机与指纹」保存电脑指纹。");
            return;
        }
        if ((page == Page.HOST && imported != null)
                || !credentials.matches(relay, pin)) {
            status.setText("请先核对并保存这台主机。");
            return;
        }
        // Relay R and pin P give the key "R\nP", the same key used by the connections map and
        // disconnectDevice().
        String hostKey = relay + "\n" + pin;
        ConnectedDevice existing = connections.get(hostKey);
        if (existing != null) {
            enterDevice(existing);
            if (openArchivedAfterConnect) {
                openArchivedAfterConnect = false;
                // An already connected host is asked through a window event to open its archived
                // sessions.
                browser.evaluateJavascript(
                        "window.dispatchEvent(new Event('cage-open-archives'))", null);
            }
            return;
        }
        if (device == null) {
            status.setText("设备密钥尚未就绪。");
            return;
        }
        Invitation local = page == Page.HOST ? invitation : null;
        if (local == null && !credentials.saved()) {
            status.setText("请导入连接文件或有效的临时邀请。");
            return;
        }
        if (local != null && !local.expiry.isAfter(Instant.now())) {
            invitation = null;
            status.setText("临时邀请已过期，请重新连接或导入新邀请。");
            return;
        }
        invitation = null;
        if (local != null) inviteStatus.setText("本次邀请已用于连接。");
        int attempt = ++generation;
        setConnecting(true);
        status.setText("正在验证电脑并连接…");

        worker.execute(() -> {
            Client opened = null;
            try {
                // The bundled UI is copied on each attempt, and its path is passed to startUI.
                String path = extractUI();
                // Saved hosts open through their stored lookup; a temporary invitation uses its
                // room and token. Only saved hosts report the device model.
                Client client = local == null
                        ? Branorix.openSaved(relay, credentials.lookup(relay, pin),
                        pin, device)
                        : Branorix.open(relay, local.room, local.token, pin, device);
                opened = client;
                if (local == null) client.reportDevice("android", deviceModel());
                Uri uri = Uri.parse(client.startUI(path));
                if (!"http".equals(uri.getScheme())
                        || !"127.0.0.1".equals(uri.getHost())
                        || uri.getPort() < 1 || uri.getUserInfo() != null) {
                    throw new IOException();
                }
                runOnUiThread(() -> {
                    // A stale or destroyed attempt still closes the client it opened, so no
                    // connection is left open with no owner.
                    if (attempt != generation || isDestroyed()) {
                        close(client);
                        return;
                    }
                    setConnecting(false);
                    // The default name is numbered from the current map size plus one, so the
                    // third connection gets 3.
                    ConnectedDevice connection = new ConnectedDevice(hostKey, client,
                            uri, "电脑 " + (connections.size() + 1));
                    connections.put(connection.hostKey, connection);
                    createBrowser(connection);
                    enterDevice(connection);
                    broadcastDevices();
                });
            } catch (Exception unavailable) {
                // opened is still null if opening failed, and close() ignores null.
                close(opened);
                runOnUiThread(() -> {
                    if (attempt != generation) return;
                    setConnecting(false);
                    if (page == Page.HOST) {
                        connect.setText(credentials.saved()
                                ? "重新连接" : "连接工作台");
                    }
                    status.setText(local == null
                            ? "连接未完成。请确认电脑上的连接服务正在运行，再点重新连接。"
                            + "若已更换凭据，请导入新的连接文件。"
                            : "连接未完成。请核对双方指纹与网络，再导入新邀请。");
                });
            }
        });
    }

    /**
     * Disables or re-enables every action on the current page root; pages built while an operation
     * runs are not affected.
     */
    private void setConnecting(boolean active) {
        busy = active;
        enableActions(root, !active);
    }

    /**
     * Walks the tree recursively and toggles only leaf views that are clickable or editable; a
     * ViewGroup is never disabled itself, only its descendants.
     */
    private static void enableActions(View value, boolean enabled) {
        if (value instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) value;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableActions(group.getChildAt(i), enabled);
            }
        } else if (value.isClickable() || value instanceof EditText) {
            value.setEnabled(enabled);
        }
    }

    private String extractUI() throws IOException {
        // Copies into the same cache folder each time, overwriting the files already there.
        File target = new File(getCacheDir(), "cage-mobile-ui");
        copyAssets(getAssets(), "mobile-ui", target);
        return target.getAbsolutePath();
    }

    /**
     * AssetManager.list returns an empty array for a file, so an empty listing is copied as a file
     * through a 16 KiB buffer. A non-empty listing is treated as a directory, which is created and
     * then filled recursively. A null listing throws.
     */
    private static void copyAssets(AssetManager assets, String from, File to)
            throws IOException {
        String[] children = assets.list(from);
        if (children == null) throw new IOException("missing bundled assets");
        if (children.length == 0) {
            try (InputStream input = assets.open(from);
                 OutputStream output = new FileOutputStream(to)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            return;
        }
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException("asset storage unavailable");
        }
        for (String child : children) {
            copyAssets(assets, from + "/" + child, new File(to, child));
        }
    }

    private static boolean allowed(Uri value, int port) {
        return "http".equals(value.getScheme()) && "127.0.0.1".equals(value.getHost())
                && value.getPort() == port && value.getUserInfo() == null;
    }

    /**
     * Produces {"current": id, "devices": [{"id", "name"}, ...]} in map order, with the target
     * marked as current. The checked JSONException is rethrown unchecked.
     */
    private JSONObject deviceSnapshot(ConnectedDevice target) {
        JSONObject snapshot = new JSONObject();
        JSONArray devices = new JSONArray();
        try {
            for (ConnectedDevice candidate : connections.values()) {
                JSONObject value = new JSONObject();
                value.put("id", candidate.id);
                value.put("name", candidate.name);
                devices.put(value);
            }
            snapshot.put("current", target.id);
            snapshot.put("devices", devices);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return snapshot;
    }

    /**
     * Sets a window global and then dispatches a "cage-devices" event, so page code can either
     * read the value at load or listen for updates.
     */
    private String deviceScript(ConnectedDevice target) {
        return "window.__cageDevices=" + deviceSnapshot(target).toString()
                + ";window.dispatchEvent(new CustomEvent('cage-devices',"
                + "{detail:window.__cageDevices}));";
    }

    /**
     * For each connection, the old document-start script is removed and a new one is registered,
     * so later page loads see the current list. The page already loaded is updated at once when
     * its URL passes allowed().
     */
    private void broadcastDevices() {
        for (ConnectedDevice connection : connections.values()) {
            if (connection.script != null) connection.script.remove();
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT)) {
                connection.script = WebViewCompat.addDocumentStartJavaScript(
                        connection.view, deviceScript(connection),
                        Collections.singleton("http://127.0.0.1:"
                                + connection.launch.getPort()));
            }
            if (connection.view.getUrl() != null
                    && allowed(Uri.parse(connection.view.getUrl()),
                    connection.launch.getPort())) {
                connection.view.evaluateJavascript(deviceScript(connection), null);
            }
        }
    }

    private void deviceCommand(ConnectedDevice sender, String payload) {
        // Messages from a device that was disconnected, or that arrive after destruction, are
        // ignored.
        if (!connections.containsValue(sender) || isDestroyed()) return;
        try {
            JSONObject command = new JSONObject(payload);
            String action = command.optString("action");
            if ("name".equals(action)) {
                String value = command.optString("name").trim();
                // A rename is accepted from any connected device when the trimmed name has 1 to
                // 120 characters and differs from the current one; every page is then updated.
                if (!value.isEmpty() && value.length() <= 120
                        && !value.equals(sender.name)) {
                    sender.name = value;
                    broadcastDevices();
                }
                return;
            }
            // Navigating home is honoured only from the device whose WebView is on screen.
            if (!viewingWorkspace || sender != activeDevice) return;
            if ("home".equals(action)) showSetup();
        } catch (JSONException ignored) {
        }
    }

    private void createBrowser(ConnectedDevice connection) {
        WebView value = new WebView(this);
        connection.view = value;
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = value.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setUserAgentString(settings.getUserAgentString() + " BranoRix/1");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(value, false);
        int port = connection.launch.getPort();
        Set<String> launchOrigin = Collections.singleton("http://127.0.0.1:" + port);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(value, "CageDevices", launchOrigin,
                    (webView, message, origin, frame, reply) -> {
                // Accepts only string messages from the main frame, and only when both the message
                // origin and the WebView's current URL pass allowed().
                if (message.getType() == WebMessageCompat.TYPE_STRING && frame
                        && allowed(origin, port) && webView.getUrl() != null
                        && allowed(Uri.parse(webView.getUrl()), port)) {
                    runOnUiThread(() -> deviceCommand(connection, message.getData()));
                }
            });
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            connection.script = WebViewCompat.addDocumentStartJavaScript(
                    value, deviceScript(connection), launchOrigin);
        }
        value.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Runs the device script again after each allowed page load, which also covers
                // WebViews without document-start script support.
                if (allowed(Uri.parse(url), port)) {
                    webView.evaluateJavascript(deviceScript(connection), null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                String value = request.getUrl().toString();
                // The special home link is honoured only for a main-frame navigation started by a
                // user gesture from an allowed page. showSetup() is posted rather than called
                // inside the WebView callback.
                if (request.isForMainFrame() && request.hasGesture()
                        && view.getUrl() != null
                        && allowed(Uri.parse(view.getUrl()), port)
                        && value.equals("cage://home")) {
                    view.post(MainActivity.this::showSetup);
                    return true;
                }
                // Returning true cancels the navigation, so every URL outside the launch origin is
                // blocked.
                return !allowed(request.getUrl(), port);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Allowed requests return null and load normally; every other request gets an
                // empty 403 response.
                if (allowed(request.getUrl(), port)) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403,
                        "Forbidden", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        Uri target = connection.launch;
        // The archived flag is consumed here, so only this first load opens the archived page.
        if (openArchivedAfterConnect) {
            target = target.buildUpon().appendQueryParameter("page", "archived").build();
            openArchivedAfterConnect = false;
        }
        value.loadUrl(target.toString());
    }

    /**
     * Uses the active device when it is still connected; otherwise connect(true) either reaches an
     * existing host or loads the archived page on a new connection.
     */
    private void openArchivedSessions() {
        if (activeDevice != null && connections.containsValue(activeDevice)) {
            enterDevice(activeDevice);
            browser.evaluateJavascript(
                    "window.dispatchEvent(new Event('cage-open-archives'))", null);
        } else {
            connect(true);
        }
    }

    private void enterDevice(ConnectedDevice target) {
        if (!connections.containsValue(target)) return;
        // A previously shown WebView for another device is paused before the switch.
        if (browser != null && browser != target.view) browser.onPause();
        activeDevice = target;
        browser = target.view;
        viewingWorkspace = true;
        LinearLayout content = column();
        // A view can have only one parent, so the WebView is detached from its old container
        // before it is added to the new one.
        if (browser.getParent() instanceof ViewGroup) {
            ((ViewGroup) browser.getParent()).removeView(browser);
        }
        // Weight 1 with zero height lets the WebView fill the column.
        content.addView(browser, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(content);
        insets(content);
        browser.onResume();
        // Updates every page so this device is marked as current.
        broadcastDevices();
    }

    /**
     * A bottom dialog with a transparent window. The window width is set both before and after
     * show().
     */
    private void confirmDisconnect(ConnectedDevice connection) {
        Dialog dialog = new Dialog(this);
        LinearLayout value = column();
        value.setPadding(dp(22), dp(18), dp(22), dp(22));
        value.setBackground(surface(palette.panel, 26, false));
        TextView heading = text("取消与“" + connection.name + "”的连接？",
                20, palette.ink);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.addView(heading);
        TextView detail = text("设备将从当前连接列表移除，已保存的配对信息仍然保留。",
                14, palette.muted);
        detail.setPadding(0, dp(12), 0, dp(12));
        value.addView(detail);
        button(value, "取消连接", true, view -> {
            dialog.dismiss();
            disconnectDevice(connection);
        });
        button(value, "继续连接", false, view -> dialog.dismiss());
        dialog.setContentView(value);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
        dialog.show();
        if (window != null) window.setLayout(MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Accepts null and swallows exceptions from close(), so cleanup paths never throw.
     */
    private static void close(Client client) {
        if (client != null) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void disconnectDevice(ConnectedDevice connection) {
        // Returns early if the connection is already gone, so a repeated request does nothing.
        if (connections.remove(connection.hostKey) == null) return;
        if (connection.script != null) connection.script.remove();
        connection.view.stopLoading();
        if (connection.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) connection.view.getParent()).removeView(connection.view);
        }
        connection.view.destroy();
        // The client is closed on the worker, after any work already queued.
        worker.execute(() -> close(connection.client));
        // Removing the visible device returns to home; removing a background device leaves the
        // screen as it is.
        if (activeDevice == connection) {
            browser = null;
            activeDevice = null;
            if (viewingWorkspace) showSetup();
        }
        // An open pair sheet is rebuilt so its device list drops the removed entry.
        if (page == Page.PAIR) showPair(false);
        broadcastDevices();
    }

    /**
     * Advancing generation makes every pending callback stale. Each connection's script is
     * removed, its WebView destroyed and its client closed on the worker, then the map is cleared.
     */
    private void endSession() {
        generation++;
        invitation = null;
        for (ConnectedDevice connection : new ArrayList<>(connections.values())) {
            if (connection.script != null) connection.script.remove();
            connection.view.stopLoading();
            connection.view.destroy();
            worker.execute(() -> close(connection.client));
        }
        connections.clear();
        browser = null;
        activeDevice = null;
    }

    @Override
    protected void onPause() {
        // Only a WebView that is on screen is forwarded lifecycle calls.
        if (viewingWorkspace && browser != null) browser.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewingWorkspace && browser != null) browser.onResume();
    }

    @Override
    public void onBackPressed() {
        if (busy) return;
        // Back goes through WebView history first, then leaves the workspace, then returns from
        // the code sheet to the first sheet, and from relay or host to settings. Any other page
        // goes home, and only home leaves the activity.
        if (viewingWorkspace && browser != null && browser.canGoBack()) browser.goBack();
        else if (viewingWorkspace) showSetup();
        else if (page == Page.CODE) showPair(false);
        else if (page == Page.RELAY || page == Page.HOST) showSettings(false);
        else if (page != Page.HOME) showSetup();
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // endSession() runs first, so its close tasks are queued before shutdown(). shutdown()
        // still runs tasks already queued but accepts no new ones.
        endSession();
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Constant names are stored in the saved instance state, and Page.valueOf reads them back, so
     * renaming a constant breaks restoring that page.
     */
    private enum Page { HOME, SETTINGS, HOST, RELAY, PAIR, CODE }

    private static final class ConnectedDevice {
        /**
         * The page sees only this random id; hostKey, which contains the relay and pin, never
         * enters the JavaScript snapshot.
         */
        final String id = UUID.randomUUID().toString();
        final String hostKey;
        final Client client;
        final Uri launch;
        String name;
        /**
         * Assigned by createBrowser() after construction; script may stay null when document-start
         * scripts are unsupported.
         */
        WebView view;
        ScriptHandler script;

        ConnectedDevice(String hostKey, Client client, Uri launch, String name) {
            this.hostKey = hostKey;
            this.client = client;
            this.launch = launch;
            this.name = name;
        }
    }
}
