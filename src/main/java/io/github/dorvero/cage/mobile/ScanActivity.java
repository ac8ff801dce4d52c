/*
 * Shows a full-screen camera preview under a dimmed finder overlay, decodes QR codes from each
 * preview frame, and returns the first text that starts with "CAGE1:" and is at most 4096
 * characters long as the "code" extra with RESULT_OK. Permission denial or camera failure ends the
 * activity with RESULT_CANCELED and an "error" extra. The camera is opened only through start(),
 * which is called from onResume, the surface callbacks and a granted permission, and which
 * proceeds only once every one of its conditions holds, so whichever of these comes last opens it.
 * stop() releases the camera on pause or surface loss, and the inner Finder view draws the frame
 * and a sweeping scan line.
 */
package io.github.dorvero.cage.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  /**
   * Request code that onRequestPermissionsResult checks so it ignores results from any other
   * request.
   */
  private static final int PERMISSION = 1;
  /**
   * One reader serves every frame; onPreviewFrame resets it after each attempt.
   */
  private final QRCodeReader reader = new QRCodeReader();
  private SurfaceView preview;
  private Finder finder;
  private TextView message;
  /**
   * Set only between onResume and onPause, so surface callbacks that arrive while paused cannot
   * reopen the camera.
   */
  private boolean resumed;
  /**
   * Set once a code is accepted, so frames delivered before finish() completes cannot send a
   * second result.
   */
  private boolean finished;
  private Camera camera;
  /**
   * Converts dp to pixels, for example dp(12) at density 2.0 gives 24 px.
   */
  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().getDecorView().setSystemUiVisibility(0);
    getWindow().setStatusBarColor(0xFF141716); getWindow().setNavigationBarColor(0xFF141716);
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF141716);
    preview = new SurfaceView(this);
    root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    preview.getHolder().addCallback(this);
    finder = new Finder(); root.addView(finder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(12), 0, dp(20), 0);
    Button cancel = new Button(this); cancel.setText("取消"); cancel.setTextColor(0xFFFFFFFF); cancel.setTextSize(15); cancel.setBackgroundColor(Color.TRANSPARENT); cancel.setOnClickListener(v -> finish());
    top.addView(cancel, new LinearLayout.LayoutParams(dp(72), dp(56)));
    TextView title = new TextView(this); title.setText("扫描电脑二维码"); title.setTextColor(0xFFFFFFFF); title.setTextSize(18); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); top.addView(title);
    root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.TOP));
    LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setGravity(Gravity.CENTER); bottom.setPadding(dp(24), dp(12), dp(24), dp(20));
    TextView heading = new TextView(this); heading.setText("连接你的电脑"); heading.setTextSize(22); heading.setTextColor(0xFFFFFFFF); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); bottom.addView(heading);
    message = new TextView(this); message.setGravity(Gravity.CENTER); message.setTextSize(15); message.setPadding(0, dp(12), 0, dp(10)); message.setTextColor(0xFFE1E5E2); message.setText("将 Cage 配对二维码放入框内\n在电脑「设置 → 远程连接」中生成"); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); bottom.addView(message);
    TextView hint = new TextView(this); hint.setText("仅识别 Cage 配对码"); hint.setTextSize(12); hint.setTextColor(0xFFA9B4AE); bottom.addView(hint);
    root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
    // Pads the root by the system bar insets so the top bar and bottom text stay clear of them;
    // the preview and finder inside it are padded too.
    root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; });
    setContentView(root);
    // A recreated scanner does not ask again: the prompt still up answers it.
    if (saved == null && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION);
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code != PERMISSION) return;
    // An empty results array, as when the request is interrupted, counts as a denial and closes
    // the scanner with an error.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
    else finishWithError("相机权限未开启。可返回使用配对码，或在系统设置中允许相机访问。");
  }

  private void finishWithError(String error) { setResult(RESULT_CANCELED, new Intent().putExtra("error", error)); finish(); }

  private void start() {
    // Returns early unless all preconditions hold; the camera != null check makes repeated calls
    // from surfaceChanged or onResume harmless.
    if (!resumed || isFinishing() || camera != null || !preview.getHolder().getSurface().isValid() || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    // Any failure while opening or configuring releases whatever camera was opened via stop(),
    // then finishes with an error.
    try {
      camera = Camera.open();
      Camera.Parameters params = camera.getParameters();
      // Continuous focus is set only when the device lists it; otherwise the camera keeps its
      // default focus mode.
      if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) { params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); camera.setParameters(params); }
      Camera.CameraInfo info = new Camera.CameraInfo(); Camera.getCameraInfo(0, info);
      // Rotation constants are 0 to 3, so multiplying by 90 gives degrees; sensor 90 with rotation
      // 3 gives 90 - 270 = -180, normalised below to 180.
      int displayDegrees = info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90;
      int orientation = (displayDegrees + 360) % 360;
      camera.setDisplayOrientation(orientation);
      Camera.Size size = params.getPreviewSize();
      // Posted so the parent has its laid-out size. The frame's sides swap when the preview is
      // rotated 90 or 270 degrees, and the larger scale fills the parent while cropping the
      // overflow: 1280x720 at 90 degrees becomes 720x1280, and in a 1080x2000 parent the scale is
      // max(1.5, 1.5625), giving 1125x2000 centered.
      preview.post(() -> {
        int w = (orientation % 180 == 0) ? size.width : size.height;
        int h = (orientation % 180 == 0) ? size.height : size.width;
        View parent = (View) preview.getParent();
        float scale = Math.max((float) parent.getWidth() / w, (float) parent.getHeight() / h);
        preview.setLayoutParams(new FrameLayout.LayoutParams(Math.round(w * scale), Math.round(h * scale), Gravity.CENTER));
      });
      camera.setPreviewDisplay(preview.getHolder());
      camera.setPreviewCallback(this);
      camera.startPreview();
      finder.animateScan(true);
    } catch (Exception e) { stop(); finishWithError("无法打开相机，请重试或返回使用配对码。"); }
  }

  /**
   * Detaches the frame callback before releasing, and nulls the field so a later start() can open
   * the camera again.
   */
  private void stop() { finder.animateScan(false); if (camera != null) { camera.setPreviewCallback(null); camera.release(); camera = null; } }

  @Override public void onPreviewFrame(byte[] data, Camera cam) {
    // Frames that arrive after a result has been accepted or while finishing are dropped.
    if (data == null || isFinishing() || finished) return;
    Camera.Size size = cam.getParameters().getPreviewSize();
    try {
      // Reads the whole frame's luminance plane, taking the first width*height bytes of the
      // default NV21 preview data.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
      // A frame without a readable QR code throws ReaderException, which is ignored so the next
      // frame simply tries again.
      String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
      // Other QR codes are rejected and only change the hint text, leaving scanning running.
      if (code.startsWith("CAGE1:") && code.length() <= 4096) {
        finished = true;
        finder.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
        setResult(RESULT_OK,new Intent().putExtra("code",code)); finish();
      } else message.setText("请扫描 Cage 配对二维码\n在电脑「设置 → 远程连接」中生成");
    } catch (ReaderException ignored) { } finally { reader.reset(); }
  }

  @Override public void onResume() { super.onResume(); resumed = true; start(); }
  /**
   * resumed is cleared before stop() so no callback reopens the camera during pause.
   */
  @Override public void onPause() { resumed = false; stop(); super.onPause(); }
  @Override public void surfaceCreated(SurfaceHolder holder) { start(); }
  @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { start(); }
  @Override public void surfaceDestroyed(SurfaceHolder holder) { stop(); }

  private final class Finder extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final android.animation.ValueAnimator sweep = android.animation.ValueAnimator.ofFloat(0f, 1f); private float progress = .5f;
    /**
     * Sweeps progress from 0 to 1 and back every 2400 ms without end; each update stores the value
     * and redraws.
     */
    Finder() { super(ScanActivity.this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); sweep.setDuration(2400); sweep.setRepeatCount(android.animation.ValueAnimator.INFINITE); sweep.setRepeatMode(android.animation.ValueAnimator.REVERSE); sweep.setInterpolator(new LinearInterpolator()); sweep.addUpdateListener(anim -> { progress = (float) anim.getAnimatedValue(); invalidate(); }); }
    /**
     * When animations are disabled system-wide, or on stop, the line rests at the middle (0.5)
     * instead of moving.
     */
    void animateScan(boolean on) { if (on && android.animation.ValueAnimator.areAnimatorsEnabled()) { if (!sweep.isStarted()) sweep.start(); } else { sweep.cancel(); progress = .5f; invalidate(); } }
    @Override protected void onDraw(Canvas canvas) {
      // The square's side is the smaller of the width less 56dp and the height less 250dp, clamped
      // to 96 to 280dp; at density 1 a 400x800 view gives min(344, 550) = 344, capped at 280.
      int side = Math.max(dp(96), Math.min(dp(280), Math.min(getWidth() - dp(56), getHeight() - dp(250))));
      // The square sits 72dp down plus half of the spare height, for example (800 - 250 - 280) / 2
      // = 135, so top = 207.
      float left = (getWidth() - side) / 2f, top = dp(72) + Math.max(0, (getHeight() - dp(250) - side) / 2f), r = dp(18);
      RectF rect = new RectF(left, top, left + side, top + side);
      // Even-odd fill cuts the rounded square out of the full-view rectangle, so the dimming
      // covers everything except the window.
      Path scrim = new Path(); scrim.setFillType(Path.FillType.EVEN_ODD); scrim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW); scrim.addRoundRect(rect, r, r, Path.Direction.CW);
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xB8141716); canvas.drawPath(scrim, paint);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x70FFFFFF); canvas.drawRoundRect(rect, r, r, paint);
      paint.setColor(0xFFE8B79D); paint.setStrokeWidth(dp(4)); paint.setStrokeCap(Paint.Cap.ROUND);
      // A single L-shaped corner path is drawn at each of the four corners; translating there and
      // mirroring with scale -1 turns it to face inward.
      for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
        canvas.save(); canvas.translate(x == 0 ? rect.left : rect.right, y == 0 ? rect.top : rect.bottom); canvas.scale(x == 0 ? 1 : -1, y == 0 ? 1 : -1);
        Path p = new Path(); p.moveTo(0, dp(30)); p.lineTo(0, dp(18)); p.quadTo(0, 0, dp(18), 0); p.lineTo(dp(30), 0); canvas.drawPath(p, paint); canvas.restore();
      }
      // The clip keeps the gradient trail and line inside the square.
      canvas.save(); canvas.clipRect(rect);
      // The line travels from 24dp below the top to 24dp above the bottom; a 280dp side spans
      // top+24 to top+256, with 0.5 at the center.
      float lineY = rect.top + dp(24) + (side - dp(48)) * progress;
      // A 28dp trail above the line fades from transparent to faint; the shader is cleared because
      // the paint is shared with later draws.
      paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0, lineY - dp(28), 0, lineY, 0x00E8B79D, 0x35E8B79D, Shader.TileMode.CLAMP)); canvas.drawRect(rect.left + dp(10), lineY - dp(28), rect.right - dp(10), lineY, paint); paint.setShader(null);
      paint.setColor(0xFFE8B79D); canvas.drawRoundRect(rect.left + dp(12), lineY, rect.right - dp(12), lineY + dp(2), dp(1), dp(1), paint); canvas.restore();
    }
  }
}
