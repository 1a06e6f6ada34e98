/*
 * Runs a full-screen monitor that receives video from a USB (UVC) HDMI capture device and draws it
 * with focus, exposure, grid and framing aids. A connection passes through tryConnect,
 * continueConnect, the camera-permission result and the USB-permission broadcast, and ends in an
 * HdmiSession whose capture thread feeds frames to the VideoSurface. Each session carries the
 * source token from surface.startSource. Every surface or capture callback checks that token and
 * the paused and destroyed flags, so work from an older session is dropped. Settings live in
 * fields, and applyDisplay pushes them to the views and saves them to preferences. A
 * self-reposting ui runnable refreshes the status text every 500 ms.
 */
package art.photoui.companion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public final class MainActivity extends Activity {
	/**
	 * Action for the permission-reply broadcast; the intent is limited to this package, and the
	 * receiver registers for it alongside the attach and detach actions.
	 */
	private static final String USB_PERMISSION = "art.photoui.companion.USB_PERMISSION";
	private static final String DEVELOPER = "example-dev";
	private static final String PROJECT_URL = "https://project.example/HDMI-Pocket-Monitor";
	private static final String WEBSITE_URL = "https://downloads.example/HDMI-Pocket-Monitor/";

	/**
	 * Main-looper handler that moves surface and capture callbacks onto the UI thread and drives
	 * the repeating ui refresh.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private SharedPreferences preferences;
	private MonitorScreen screen;
	private VideoSurface surface;
	private TextView message;
	private TextView sideInfo;
	private TextView stats;
	private MonitorIcon connect;
	private MonitorIcon frameButton;
	private MonitorIcon settings;
	private MonitorIcon peak;
	private MonitorIcon hist;
	private MonitorIcon gridIcon;
	private View leftDrawer;
	private View rightDrawer;
	private UsbManager usb;
	/**
	 * Current live session or null; volatile because the surface listener and the capture
	 * callbacks read it off the main thread to reject stale work.
	 */
	private volatile HdmiSession session;
	/**
	 * A stopped session whose capture thread has not yet reported finished; while it is set,
	 * tryConnect and continueConnect refuse to open another session and the connect button is
	 * disabled.
	 */
	private HdmiSession retiring;
	private AlertDialog activeToolPanel;
	/**
	 * Device chosen for the attempt in progress, held across the permission prompts and cleared
	 * once the session opens or the attempt is cancelled.
	 */
	private UsbDevice candidate;
	private boolean registered;
	/**
	 * Starts true so nothing connects before the first onResume clears it.
	 */
	private volatile boolean paused = true;
	private volatile boolean destroyed;
	/**
	 * wanted is the user's wish to be connected and survives pauses; connecting marks an attempt
	 * between device choice and session start; the two pending flags mark which permission prompt
	 * is outstanding.
	 */
	private boolean wanted;
	private boolean connecting;
	private boolean pendingCamera;
	private boolean pendingUsb;
	/**
	 * Bumped on every new attempt and every cancel; USB permission broadcasts carry the value they
	 * were sent with and are ignored unless it still matches.
	 */
	private long permissionGeneration;
	/**
	 * Uptime in ms of the last frame shown for the current session, 0 when there is none; the ui
	 * runnable uses it to spot a stalled feed.
	 */
	private volatile long lastPresented;
	private int aspect;
	private boolean autoAspect;
	/**
	 * Active aspect profile, 0 for A or 1 for B; the two arrays hold each profile's aspect choice
	 * and height stretch, and aspect and stretch are the working copies of the active slot.
	 */
	private int profile;
	private final int[] profileAspects = new int[] {0, 1};
	private final int[] profileStretch = new int[] {100, 100};
	private int backdrop;
	private int palette;
	private int panelOpacity = 65;
	/**
	 * Values last applied by applyAppearance; starting at -1 makes the first call always restyle.
	 */
	private int styledPalette = -1;
	private int styledOpacity = -1;
	private int styledBackdrop = -1;
	private boolean guardBars;
	private boolean lowBandwidth;
	private boolean showStats;
	private boolean peaking;
	private boolean histogram;
	private boolean zebra;
	private int scopeMode;
	private int gridMode;
	private boolean filterEdges = true;
	private int peakSize = 1;
	private int peakDensity = 5;
	private int peakAreaMode = 1;    // 0 whole frame, 1 M50 preset margins, 2 custom.
	/**
	 * Custom margins in percent, used only when peakAreaMode is 2.
	 */
	private int peakAreaLeft = 20;
	private int peakAreaTop = 16;
	private int peakAreaRight = 18;
	private int peakAreaBottom = 22;
	/**
	 * Height stretch percentage, kept within 75..150 by onCreate and the height slider.
	 */
	private int stretch = 100;
	private int zebraLevel = 95;
	/**
	 * Main-view zoom factor of 1, 2 or 4; framePercent is a separate 100..200 enlargement set in
	 * 5% steps by the framing slider.
	 */
	private int zoom = 1;
	private int framePercent = 100;
	private boolean inset = true;
	/**
	 * Only ever 2 or 4.
	 */
	private int insetZoom = 2;
	/**
	 * Status text shown in the message overlay; it is written through state(), so every change is
	 * also logged.
	 */
	private volatile String state = "HDMI Pocket Monitor\nตั้งกล้องเป็นโหมดวิดีโอ ต่อ HDMI Capture แล้วกดเชื่อมต่อ\nกด REC ที่ตัวกล้อง";
	private volatile String metrics = "ยังไม่มีผลวัด";
	/**
	 * Rolling diagnostics log of uptime-stamped entries, capped at 50 by state() and guarded by
	 * the activity's monitor.
	 */
	private final ArrayDeque<String> diagnostics = new ArrayDeque<>();

	/**
	 * Converts dp to pixels; for example, 48 dp at density 2.0 gives 96 px.
	 */
	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Synchronized because callbacks on other threads report status here; when the log already
	 * holds 50 entries the oldest is dropped before appending, so it never grows past 50.
	 */
	private synchronized void state(String value) {
		state = value;
		if (diagnostics.size() >= 50) diagnostics.removeFirst();
		diagnostics.addLast(SystemClock.elapsedRealtime() + " " + value);
	}

	/**
	 * Loads and clamps saved settings, builds the view tree in code, wires the surface listener,
	 * registers the USB receiver and starts the ui loop; nothing connects until onResume clears
	 * paused and the user asks.
	 */
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		preferences = getSharedPreferences("monitor", MODE_PRIVATE);
		aspect = HdmiAspect.choice(preferences.getInt("hdmiAspect", 0));
		guardBars = preferences.getBoolean("hdmiBarGuard", false);
		lowBandwidth = preferences.getBoolean("lowBandwidth", false);
		showStats = preferences.getBoolean("stats", false);
		// Stored values are clamped on load so an out-of-range preference cannot index the option
		// arrays later; for example, a stored peakSize of 7 loads as 3.
		peakSize = Math.max(1, Math.min(3, preferences.getInt("peakSize", 1)));
		peakDensity = preferences.getInt("peakDensity", 5);
		peaking = preferences.getBoolean("peakingOn", false);
		zebra = preferences.getBoolean("zebraOn", false);
		scopeMode = Math.max(0, Math.min(2,
				preferences.getInt("scopeMode", 0)));
		peakAreaMode = Math.max(0, Math.min(2, preferences.getInt("peakAreaMode", 1)));
		peakAreaLeft = PeakingArea.clamp(preferences.getInt("peakAreaLeft", 20));
		peakAreaTop = PeakingArea.clamp(preferences.getInt("peakAreaTop", 16));
		peakAreaRight = PeakingArea.clamp(preferences.getInt("peakAreaRight", 18));
		peakAreaBottom = PeakingArea.clamp(preferences.getInt("peakAreaBottom", 22));
		filterEdges = preferences.getBoolean("filterEdges", true);
		gridMode = Math.max(0, Math.min(2, preferences.getInt("gridMode", 0)));
		// One-time reset to the video-only defaults.
		if (!preferences.getBoolean("hdmiVideoOnlyV1", false)) {
			aspect = 0;
			guardBars = false;
			lowBandwidth = false;
			showStats = false;
			preferences.edit().putBoolean("hdmiVideoOnlyV1", true).apply();
		}
		// Profile A falls back to the loaded hdmiAspect when it has no entry of its own, and B
		// defaults to choice 1; each stretch is clamped to 75..150, so a saved 200 becomes 150.
		profileAspects[0] = HdmiAspect.choice(preferences.getInt("aspectA", aspect));
		profileAspects[1] = HdmiAspect.choice(
				preferences.getInt("aspectB", 1));
		for (int index = 0; index < 2; index++) {
			profileStretch[index] = Math.max(75, Math.min(150,
					preferences.getInt(index == 0 ? "stretchA" : "stretchB", 100)));
		}
		// profile is still 0 here, so the working aspect and stretch always start from profile A.
		aspect = profileAspects[profile];
		stretch = profileStretch[profile];
		zebraLevel = Math.max(70, Math.min(100, preferences.getInt("zebraLevel", 95)));
		inset = preferences.getBoolean("focusInset", true);
		// Any stored inset zoom other than 4 is treated as 2.
		insetZoom = preferences.getInt("focusInsetZoom", 2) == 4 ? 4 : 2;
		// One-time reset of the inset zoom for the fixed dock layout.
		if (!preferences.getBoolean("fixedDocksV14", false)) {
			insetZoom = 2;
			preferences.edit().putBoolean("fixedDocksV14", true)
					.putInt("focusInsetZoom", 2).apply();
		}
		palette = Math.max(0, Math.min(3,
				preferences.getInt("palette", 0)));
		panelOpacity = Math.max(0, Math.min(100,
				preferences.getInt("panelOpacity", 65)));
		backdrop = Math.max(0, Math.min(3,
				preferences.getInt("backdrop", 0)));
		usb = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Fullscreen and keep-screen-on flags, so the display stays on while the monitor runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		screen = new MonitorScreen(this);
		screen.setBackgroundColor(Color.BLACK);
		// Each callback below checks the session token first; a callback from a source started
		// before the latest startSource, or one arriving while paused or destroyed, changes
		// nothing.
		surface = new VideoSurface(this, new VideoSurface.Listener() {
			@Override public void presented(long sourceToken, long decode, long draw,
					long age) {
				HdmiSession current = session;
				if (current == null || current.token != sourceToken || paused || destroyed)
					return;
				// A presented frame marks the session as live, which the ui runnable needs before
				// it hides the status message.
				current.eligible = true;
				lastPresented = SystemClock.elapsedRealtime();
				current.displayed.incrementAndGet();
				current.decode = decode;
				current.draw = draw;
				current.age = age;
			}

			@Override public void dimensions(long sourceToken, int width, int height) {
				HdmiSession current = session;
				if (current == null || current.token != sourceToken || paused || destroyed) return;
				current.width = width;
				current.height = height;
				// The dimensions are stored at once, but the aspect is applied on the main thread,
				// and only if the same session is still current by then.
				main.post(new Runnable() {
					@Override public void run() {
						if (session == current && !destroyed) applyAspect();
					}
				});
			}

			@Override public void automatic(long sourceToken, int detected) {
				// Automatic switching from the detector runs only while autoAspect is on and the
				// detected profile differs from the active one; it then loads that profile's
				// aspect and stretch.
				main.post(new Runnable() { @Override public void run() {
					HdmiSession current = session;
					if (destroyed || paused || !autoAspect || current == null
							|| current.token != sourceToken
							|| profile == detected) return;
					profile = detected;
					aspect = profileAspects[profile];
					stretch = profileStretch[profile];
					applyDisplay();
				}});
			}

			@Override public void learned(long sourceToken, int learnedProfile) {
				main.post(new Runnable() { @Override public void run() {
					HdmiSession current = session;
					if (destroyed || paused || current == null ||
							current.token != sourceToken) return;
					final String text;
					// A value above 1 means learning was disturbed, so nothing is saved; otherwise
					// the template is saved, and auto switching turns on once the detector is
					// ready with both profiles.
					if (learnedProfile > 1) {
						text = "ขนาดภาพเปลี่ยนระหว่างเรียนรู้ · กรุณาลองใหม่";
					} else {
						saveCalibration(learnedProfile);
						autoAspect = surface.aspectDetector.ready();
						applyDisplay();
						text = autoAspect ? "เรียนรู้ครบ · เปิดสลับอัตโนมัติแบบทดลองแล้ว"
							: "เก็บภาพ " + (learnedProfile == 0 ? "A" : "B") +
							" แล้ว · ต้องมีขอบต่างกันชัดทั้งสองแบบ";
					}
					Toast.makeText(MainActivity.this, text,
						Toast.LENGTH_LONG).show();
				}});
			}

			@Override public void failed(long sourceToken, String description) {
				HdmiSession current = session;
				if (current == null || current.token != sourceToken || paused || destroyed)
					return;
				// A failure withdraws live status, so the ui runnable shows the failure text
				// instead of a frozen frame.
				current.eligible = false;
				state(description);
			}
		});
		// Restored only after the surface exists, because the calibration is loaded into its
		// aspect detector.
		restoreCalibration();
		surface.setContentDescription(
			"ภาพ HDMI · แตะหรือลากเพื่อเลือกจุดขยาย");
		screen.addView(surface);

		message = new TextView(this);
		message.setTextColor(0xffdae6ec);
		message.setTextSize(17f);
		message.setGravity(Gravity.CENTER);
		message.setPadding(dp(16), dp(12), dp(16), dp(12));
		screen.addView(message);

		LinearLayout identity = new LinearLayout(this);
		identity.setOrientation(LinearLayout.VERTICAL);
		identity.setPadding(dp(4), dp(4), dp(4), dp(4));
		TextView appName = new TextView(this);
		appName.setText("HDMI");
		appName.setTextSize(12f);
		appName.setTextColor(Color.WHITE);
		appName.setGravity(Gravity.CENTER);
		appName.setSingleLine(true);
		identity.addView(appName, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));

		sideInfo = new TextView(this);
		sideInfo.setVisibility(showStats ? View.VISIBLE : View.GONE);
		sideInfo.setTextSize(10f);
		sideInfo.setTextColor(0xffadc2cd);
		sideInfo.setPadding(0, dp(8), 0, dp(8));
		identity.addView(sideInfo);

		stats = new TextView(this);
		stats.setVisibility(showStats ? View.VISIBLE : View.GONE);
		stats.setTextSize(9f);
		stats.setTextColor(0xff8fa7b3);
		// Long-pressing the stats text copies the diagnostics report to the clipboard.
		stats.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				copyDiagnostics();
				return true;
			}
		});
		identity.addView(stats);

		ScrollView leftScroll = new ScrollView(this);
		leftScroll.setBackgroundColor(0xdc000000);
		leftScroll.setFillViewport(false);
		leftScroll.addView(identity);
		screen.addView(leftScroll);
		leftDrawer = leftScroll;

		MonitorToolGrid rightTools = new MonitorToolGrid(this);
		// The connect icon toggles: if a connection is wanted, pending or open, it cancels and
		// stops everything; otherwise it records the wish and starts tryConnect.
		connect = new MonitorIcon(this, MonitorIcon.POWER, "เชื่อมต่อ",
				new View.OnClickListener() { @Override public void onClick(View v) {
					if (wanted || session != null || connecting) {
						wanted = false;
						cancelPending();
						stopSession();
						state("หยุดเชื่อมต่อ Capture แล้ว · กดเชื่อมต่อเพื่อรับภาพอีกครั้ง");
					} else {
						wanted = true;
						tryConnect();
					}
				}});
		frameButton = new MonitorIcon(this, MonitorIcon.FRAME, "จัดภาพ",
				new View.OnClickListener() { @Override public void onClick(View v) {
					frameMenu();
				}});
		settings = new MonitorIcon(this, MonitorIcon.SETTINGS, "ตั้งค่า",
				new View.OnClickListener() { @Override public void onClick(View v) {
					settingsMenu();
				}});
		peak = new MonitorIcon(this, MonitorIcon.PEAKING, "โฟกัส",
				new View.OnClickListener() { @Override public void onClick(View v) {
					focusPanel();
				}});
		// A long press on the focus icon toggles peaking without opening the panel; the exposure
		// icon does the same for zebra.
		peak.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				dismissToolPanel();
				peaking = !peaking;
				applyDisplay();
				Toast.makeText(MainActivity.this,
						"Peaking " + (peaking ? "เปิด" : "ปิด"),
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		hist = new MonitorIcon(this, MonitorIcon.HISTOGRAM, "แสง",
				new View.OnClickListener() { @Override public void onClick(View v) {
					exposurePanel();
				}});
		hist.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				dismissToolPanel();
				zebra = !zebra;
				applyDisplay();
				Toast.makeText(MainActivity.this,
						"Zebra " + (zebra ? "เปิด" : "ปิด"),
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		gridIcon = new MonitorIcon(this, MonitorIcon.GRID, "ตาราง",
				new View.OnClickListener() { @Override public void onClick(View v) {
					gridPanel();
				}});
		LinearLayout leftActions = new LinearLayout(this);
		leftActions.setOrientation(LinearLayout.VERTICAL);
		// Connect, framing and settings go into the left drawer at index 1, below the app name;
		// the tool icons go into the right drawer's grid.
		for (View icon : new View[] {connect, frameButton, settings}) {
			leftActions.addView(icon, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		}
		identity.addView(leftActions, 1);
		for (View icon : new View[] {peak, hist, gridIcon}) {
			rightTools.addView(icon);
		}
		ScrollView rightScroll = new ScrollView(this);
		rightScroll.setBackgroundColor(0xdc000000);
		rightScroll.setFillViewport(false);
		rightScroll.addView(rightTools);
		screen.addView(rightScroll);
		rightDrawer = rightScroll;
		// Called once every icon exists, since applyDisplay styles the icons and sets their
		// activated state.
		applyDisplay();
		// Pads the screen by the system-bar and cutout insets so the controls stay clear of them;
		// from API 30 the Insets API is used, and before that the per-side getters.
		screen.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override public WindowInsets onApplyWindowInsets(View view, WindowInsets in) {
				if (Build.VERSION.SDK_INT >= 30) {
					Insets bars = in.getInsets(WindowInsets.Type.systemBars()
							| WindowInsets.Type.displayCutout());
					view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				} else {
					view.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
							in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
				}
				return in;
			}
		});
		setContentView(screen);

		IntentFilter filter = new IntentFilter(USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From API 33 a receiver must declare its export status; this one registers as not
		// exported.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
		registered = true;
		// announceCapture reports whether a matching device is plugged in, and posting ui starts
		// the 500 ms refresh loop.
		announceCapture();
		main.post(ui);
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		// Reapplies the same system UI flags as onCreate each time focus returns.
		if (focused) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * Only a hint message; it stays silent while a connection is wanted, in progress or open, so
	 * it cannot overwrite their status.
	 */
	private void announceCapture() {
		if (wanted || connecting || session != null) return;
		boolean present = false;
		for (UsbDevice device : usb.getDeviceList().values()) if (UvcCapture.matches(device)) {
			present = true;
			break;
		}
		state(present ? "พบ Capture · กดเชื่อมต่อเพื่อรับภาพ\nเริ่ม/หยุด REC ที่กล้อง"
				: "ยังไม่พบ Capture\nต่อกล้อง HDMI → Capture → OTG แล้วกดเชื่อมต่อ");
	}

	// Connects directly to a single matching device; with several, the user picks one.
	private void tryConnect() {
		// Bails while an attempt or session exists or an old session is still retiring; finished()
		// calls back here once retiring clears.
		if (destroyed || paused || !wanted || connecting || session != null || retiring != null)
			return;
		final ArrayList<UsbDevice> devices = new ArrayList<>();
		for (UsbDevice device : usb.getDeviceList().values()) {
			if (UvcCapture.matches(device)) devices.add(device);
		}
		// Sorting by device path keeps the order of the chooser list stable between calls.
		Collections.sort(devices, new java.util.Comparator<UsbDevice>() {
			@Override public int compare(UsbDevice left, UsbDevice right) {
				return left.getDeviceName().compareTo(right.getDeviceName());
			}
		});
		if (devices.isEmpty()) {
			state("ยังไม่พบ HDMI Capture (UVC)\nต่อ Capture ผ่าน OTG แล้วกดเชื่อมต่อ\nใช้สาย HDMI จากกล้องไป Capture");
			return;
		}
		// Setting connecting and bumping the generation here makes any permission reply from an
		// earlier attempt stale.
		connecting = true;
		permissionGeneration++;
		if (devices.size() == 1) {
			candidate = devices.get(0);
			continueConnect();
			return;
		}
		// Each label shows the product name, or a generic name when there is none, then vendor and
		// product IDs as zero-padded hex and the device path; for example, IDs 0x1234 and 0xab
		// print as 1234:00ab.
		String[] labels = new String[devices.size()];
		for (int index = 0; index < labels.length; index++) {
			UsbDevice device = devices.get(index);
			labels[index] = String.format(Locale.US, "%s · %04x:%04x · %s",
					device.getProductName() == null ? "UVC Capture" : device.getProductName(),
					device.getVendorId(), device.getProductId(), device.getDeviceName());
		}
		dialog().setTitle("เลือก HDMI Capture")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// A pick made after the user stopped wanting the connection, or after
						// destroy, is ignored.
						if (!wanted || destroyed) return;
						candidate = devices.get(which);
						continueConnect();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						wanted = false;
						cancelPending();
						state("ยกเลิกการเชื่อมต่อ");
					}
				})
				.show();
	}

	/**
	 * Each permission step returns early and is re-entered from its callback, the camera result or
	 * the USB broadcast; the pending flags block a second entry while a prompt is open.
	 */
	private void continueConnect() {
		if (destroyed || paused || !wanted || candidate == null ||
				session != null || retiring != null || pendingCamera || pendingUsb) return;
		// If the chosen device was unplugged in the meantime, the attempt restarts from tryConnect
		// with the current device list.
		if (!usb.getDeviceList().containsKey(candidate.getDeviceName())) {
			candidate = null;
			connecting = false;
			tryConnect();
			return;
		}
		if (!UvcCapture.matches(candidate)) {
			wanted = false;
			cancelPending();
			state("อุปกรณ์นี้ไม่ใช่ UVC Capture");
			return;
		}
		// USB video needs the camera permission.
		if (checkSelfPermission(Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			pendingCamera = true;
			// Request code 60 is the value onRequestPermissionsResult checks for.
			requestPermissions(new String[] {Manifest.permission.CAMERA}, 60);
			return;
		}
		if (!usb.hasPermission(candidate)) {
			pendingUsb = true;
			// The generation travels in the intent and also sets the request code, masked to a
			// non-negative int, so generation 3 gives request code 3; FLAG_UPDATE_CURRENT
			// refreshes the extras of a matching pending intent.
			Intent intent = new Intent(USB_PERMISSION).setPackage(getPackageName())
					.putExtra("generation", permissionGeneration);
			try {
				usb.requestPermission(candidate,
						PendingIntent.getBroadcast(MainActivity.this,
								(int) (permissionGeneration & 0x7fffffff), intent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			} catch (RuntimeException error) {
				wanted = false;
				cancelPending();
				state("ขอสิทธิ์ USB ไม่สำเร็จ · " + error.getMessage());
			}
			return;
		}
		// Both permissions are held past this point; connecting clears before the session exists,
		// and the non-null session then keeps further attempts out.
		dismissToolPanel();
		final UsbDevice device = candidate;
		candidate = null;
		connecting = false;
		// Auto-aspect calibration belongs to one vendor:product key; connecting a different device
		// clears the detector, turns auto off and forgets the saved rows.
		String deviceKey = device.getVendorId() + ":" + device.getProductId();
		if (!deviceKey.equals(preferences.getString("autoCaptureKey", ""))) {
			// Rows and dimensions are valid only for the converter/source pair.
			surface.aspectDetector.clear();
			autoAspect = false;
			preferences.edit().remove("autoRowsA").remove("autoRowsB")
					.putBoolean("autoAspect", false)
					.putString("autoCaptureKey", deviceKey).apply();
		}
		// Each new session starts unzoomed at the full frame.
		zoom = 1;
		framePercent = 100;
		applyDisplay();
		// The token from startSource ties later surface callbacks and offered frames to this
		// session.
		long sourceToken = surface.startSource();
		HdmiSession opened = new HdmiSession(device, sourceToken);
		session = opened;
		lastPresented = 0;
		metrics = "รอเฟรมแรก";
		state(String.format(Locale.US, "กำลังเปิด UVC Capture %04x:%04x",
				device.getVendorId(), device.getProductId()));
		// The capture runs on its own thread and ends by calling finished, which posts back to the
		// main thread.
		new Thread(opened.capture, "HDMI-UVC").start();
	}

	/**
	 * Resets all in-progress attempt state and bumps the generation so outstanding USB replies are
	 * ignored; it leaves wanted and any open session alone.
	 */
	private void cancelPending() {
		permissionGeneration++;
		candidate = null;
		connecting = false;
		pendingCamera = false;
		pendingUsb = false;
	}

	@Override public void onRequestPermissionsResult(int request, String[] permissions,
			int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		// Only the camera request from continueConnect is handled here; a grant resumes the same
		// attempt, and anything else, including an empty result, gives up and clears wanted.
		if (request != 60) return;
		pendingCamera = false;
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) continueConnect();
		else {
			wanted = false;
			cancelPending();
			state("ต้องอนุญาต Camera สำหรับ USB video\nอนุญาตในการตั้งค่าแอป แล้วกดเชื่อมต่อ");
		}
	}

	/**
	 * API 33 added the typed getParcelableExtra; older releases use the untyped form.
	 */
	private UsbDevice deviceExtra(Intent intent) {
		return Build.VERSION.SDK_INT >= 33
				? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
				: intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	}

	/**
	 * A receiver registered without a handler runs on the main thread, so it shares state with the
	 * UI code without locks.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (USB_PERMISSION.equals(action)) {
				// A reply counts only if it carries the current generation while a USB prompt is
				// still outstanding; the grant is then rechecked with hasPermission rather than
				// read from the intent.
				if (intent.getLongExtra("generation", -1) != permissionGeneration ||
						!pendingUsb) return;
				pendingUsb = false;
				if (candidate != null && usb.hasPermission(candidate)) continueConnect();
				else {
					wanted = false;
					cancelPending();
					state("ไม่ได้รับสิทธิ์ USB · กดเชื่อมต่อเพื่อลองใหม่");
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice detached = deviceExtra(intent);
				if (detached == null) return;
				// Devices are matched by ID: unplugging the candidate cancels the attempt, and
				// unplugging the open session's device stops it while wanted stays set, so
				// plugging it back in can reconnect through the attach branch.
				if (candidate != null && candidate.getDeviceId() == detached.getDeviceId())
					cancelPending();
				HdmiSession current = session;
				if (current != null &&
						current.capture.device.getDeviceId() == detached.getDeviceId()) {
					stopSession();
					state("ถอด Capture แล้ว · รอเสียบกลับ");
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice attached = deviceExtra(intent);
				if (attached == null || !UvcCapture.matches(attached)) return;
				// A newly attached matching device starts a connection only when the user still
				// wants one.
				if (wanted) tryConnect();
				else if (session == null && !destroyed)
					state("พบ UVC Capture · ตั้งกล้องโหมดวิดีโอแล้วกดเชื่อมต่อ");
			}
		}
	};

	/**
	 * session is cleared before the stop so callbacks from the old source fail their checks at
	 * once, and stopSource runs even when no session exists; the old session becomes retiring, and
	 * its finished callback completes the handoff.
	 */
	private void stopSession() {
		dismissToolPanel();
		HdmiSession current = session;
		session = null;
		lastPresented = 0;
		surface.stopSource();
		if (current == null) return;
		retiring = current;
		// The old session stays retiring until its capture thread reports finished.
		current.capture.stop();
	}

	/**
	 * Builds the view aspect as two products so that stretch scales only the height, assuming
	 * 1280×720 when there is no session or no size yet; if HdmiAspect returned the source size
	 * unchanged, stretch 120 would give 128000 by 86400.
	 */
	private void applyAspect() {
		HdmiSession current = session;
		int sourceWidth = current != null && current.width > 0 ? current.width : 1280;
		int sourceHeight = current != null && current.height > 0 ? current.height : 720;
		int width = HdmiAspect.width(aspect, sourceWidth) * 100;
		int height = HdmiAspect.height(aspect, sourceHeight) * stretch;
		screen.aspect(width, height);
	}

	/**
	 * Pushes every setting to the surface and screen, refreshes the icon highlights, saves all
	 * settings and applies the aspect; each control handler ends by calling this, so it is the one
	 * place where changes take effect.
	 */
	private void applyDisplay() {
		int[] margins = peakMargins();
		surface.peakingArea(margins[0], margins[1], margins[2], margins[3]);
		// scopeMode 1 turns on the histogram overlay, and mode 2 the waveform through the tools
		// call.
		histogram = scopeMode == 1;
		surface.overlays(peaking, histogram);
		surface.filterStrongEdges(filterEdges);
		surface.displayOptions(peakSize, peakDensity, gridMode);
		surface.hdmiOptions(aspect, guardBars, stretch);
		surface.tools(zebra, zebraLevel, scopeMode == 2, zoom);
		surface.framing(framePercent);
		surface.insetOptions(inset, insetZoom);
		surface.autoOptions(autoAspect, profile);
		// The focus inset is offered only at the plain full frame: inset on, zoom 1 and
		// framePercent 100.
		screen.tools(inset && zoom == 1 && framePercent == 100,
			scopeMode > 0);
		applyAppearance();
		frameButton.setActivated(framePercent > 100);
		gridIcon.setActivated(gridMode > 0);
		peak.setActivated(peaking || inset || zoom > 1);
		hist.setActivated(zebra || scopeMode > 0);
		// Copies the working aspect and stretch back into the active profile slot so they are
		// saved with that profile.
		profileAspects[profile] = aspect;
		profileStretch[profile] = stretch;
		preferences.edit()
			.putInt("peakAreaMode", peakAreaMode)
			.putInt("peakAreaLeft", peakAreaLeft)
			.putInt("peakAreaTop", peakAreaTop)
			.putInt("peakAreaRight", peakAreaRight)
			.putInt("peakAreaBottom", peakAreaBottom).putBoolean("peakingOn", peaking)
			.putBoolean("zebraOn", zebra).putInt("scopeMode", scopeMode)
			.putBoolean("focusInset", inset).putInt("palette", palette)
			.putInt("panelOpacity", panelOpacity)
			.putInt("backdrop", backdrop)
			.putInt("focusInsetZoom", insetZoom).putBoolean("autoAspect", autoAspect)
			.putInt("aspectA", profileAspects[0]).putInt("aspectB", profileAspects[1])
			.putInt("stretchA", profileStretch[0]).putInt("stretchB", profileStretch[1])
			.putInt("zebraLevel", zebraLevel)
			.putInt("hdmiAspect", aspect).putBoolean("hdmiBarGuard", guardBars)
			.putBoolean("lowBandwidth", lowBandwidth).putBoolean("stats", showStats)
			.putInt("peakSize", peakSize).putInt("peakDensity", peakDensity)
			.putInt("gridMode", gridMode).putBoolean("filterEdges", filterEdges).apply();
		applyAspect();
	}

	/**
	 * The manual switch flips between 0 and 1, turns auto off so the detector cannot undo it, and
	 * resets zoom.
	 */
	private void switchProfile() {
		autoAspect = false;
		profile = 1 - profile;
		aspect = profileAspects[profile];
		stretch = profileStretch[profile];
		zoom = 1;
		applyDisplay();
		Toast.makeText(this, "ภาพ " + (profile == 0 ? "A" : "B") +
			" · สัดส่วนจอเท่านั้น ไม่สั่ง REC",
			Toast.LENGTH_SHORT).show();
	}

	/**
	 * Generic single-choice dialog in which type picks the field that the chosen index sets; for
	 * example, type 2 with index 2 sets peakDensity to 20, and type 9 with index 3 sets
	 * panelOpacity to 85. The dialog closes after one pick.
	 */
	private void choice(String title, String[] labels, int checked, final int type) {
		dialog().setTitle(title).setSingleChoiceItems(labels, checked,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						if (type == 1) peakSize = which + 1;
						if (type == 2) peakDensity = new int[] {5, 10, 20, 30}[which];
						if (type == 3) gridMode = which;
						if (type == 4) {
							autoAspect = false;
							aspect = HdmiAspect.choice(which);
							stretch = 100;
							zoom = 1;
						}
						if (type == 5) scopeMode = which;
						if (type == 6) zebraLevel = new int[] {70, 80, 90, 95, 100}[which];
						if (type == 8) palette = which;
						if (type == 9) panelOpacity = new int[] {0, 40, 65, 85, 100}[which];
						if (type == 10) backdrop = which;
						if (type == 11) insetZoom = which == 0 ? 2 : 4;
						applyDisplay();
						dialog.dismiss();
					}
				}).setNegativeButton("ปิด", null).show();
	}

	// Margins in percent: none, the fixed M50 preset, or the custom sliders.
	private int[] peakMargins() {
		// new int[4] is all zeros, meaning no margin on any side.
		return peakAreaMode == 0 ? new int[4] :
				peakAreaMode == 1 ? new int[] {20, 16, 18, 22} :
				new int[] {peakAreaLeft, peakAreaTop, peakAreaRight, peakAreaBottom};
	}

	/**
	 * Callback a tool control uses to write its chosen index, or 0/1, into a field before
	 * applyDisplay runs.
	 */
	private interface ToolChange { void change(int value); }

	/**
	 * Panel bodies use a dialog context styled at full opacity, whatever panelOpacity is.
	 */
	private LinearLayout toolBody() {
		LinearLayout body = new LinearLayout(
				new MonitorStyle(this, palette, 100).dialogContext());
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(8), dp(2), dp(8), dp(4));
		return body;
	}

	private void toolText(LinearLayout body, String value) {
		TextView text = new TextView(body.getContext());
		text.setText(value);
		text.setTextSize(12f);
		text.setTextColor(0xffbfd0df);
		text.setPadding(0, dp(4), 0, dp(4));
		body.addView(text);
	}

	/**
	 * The initial state is set before the listener is attached, so building the panel does not
	 * trigger applyDisplay.
	 */
	private void toolSwitch(LinearLayout body, final String label, boolean checked,
			final ToolChange change) {
		CheckBox toggle = new CheckBox(body.getContext());
		toggle.setText(label);
		toggle.setTextSize(13f);
		toggle.setTextColor(0xffeef4fa);
		toggle.setChecked(checked);
		body.addView(toggle, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton button, boolean value) {
				change.change(value ? 1 : 0);
				applyDisplay();
			}
		});
	}

	/**
	 * The checked index is clamped into range, and the listener maps the selected view ID back to
	 * its index; attaching the listener after group.check keeps the initial selection from firing
	 * it.
	 */
	private void toolRadio(LinearLayout body, String heading, String[] labels, int checked,
			boolean horizontal, final ToolChange change) {
		toolText(body, heading);
		final RadioGroup group = new RadioGroup(body.getContext());
		group.setOrientation(horizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
		final int[] ids = new int[labels.length];
		for (int index = 0; index < labels.length; index++) {
			RadioButton button = new RadioButton(body.getContext());
			ids[index] = View.generateViewId();
			button.setId(ids[index]);
			button.setText(labels[index]);
			button.setTextSize(12f);
			button.setTextColor(0xffeef4fa);
			group.addView(button, horizontal
					? new RadioGroup.LayoutParams(0, dp(44), 1f)
					: new RadioGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
		}
		body.addView(group);
		group.check(ids[Math.max(0, Math.min(labels.length - 1, checked))]);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup radioGroup, int selected) {
				for (int index = 0; index < ids.length; index++) {
					if (ids[index] == selected) {
						change.change(index);
						applyDisplay();
						break;
					}
				}
			}
		});
	}

	/**
	 * labels define the steps: the bar runs from 0 to labels.length-1, and checked must be a valid
	 * label index. Programmatic progress only updates the caption, while user drags also apply the
	 * change.
	 */
	private void toolSlider(LinearLayout body, final String title, final String[] labels,
			int checked, final ToolChange change) {
		final TextView value = new TextView(body.getContext());
		value.setTextColor(0xffd9e7f1);
		value.setTextSize(12f);
		value.setText(title + ": " + labels[checked]);
		body.addView(value);
		SeekBar bar = new SeekBar(body.getContext());
		bar.setMax(labels.length - 1);
		bar.setProgress(checked);
		bar.setProgressTintList(android.content.res.ColorStateList.valueOf(
				new MonitorStyle(this, palette, 100).accent()));
		bar.setThumbTintList(android.content.res.ColorStateList.valueOf(
				new MonitorStyle(this, palette, 100).accent()));
		body.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
				value.setText(title + ": " + labels[progress]);
				if (user) {
					change.change(progress);
					applyDisplay();
				}
			}
			@Override public void onStartTrackingTouch(SeekBar bar) {}
			@Override public void onStopTrackingTouch(SeekBar bar) {}
		});
	}

	private Button toolButton(LinearLayout body, String label, View.OnClickListener click) {
		Button button = new Button(body.getContext());
		button.setAllCaps(false);
		button.setText(label);
		button.setTextSize(12f);
		new MonitorStyle(this, palette, 100).button(button);
		button.setOnClickListener(click);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		params.setMargins(0, dp(3), 0, dp(3));
		body.addView(button, params);
		return button;
	}

	// Only one tool panel is open at a time.
	private void dismissToolPanel() {
		// The field is cleared before dismissing so the dismiss listener finds no match and the
		// next panel starts clean.
		AlertDialog panel = activeToolPanel;
		activeToolPanel = null;
		if (panel != null && panel.isShowing()) panel.dismiss();
	}

	/**
	 * The panel sits at the right with no dimming and is not touch-modal, so the video stays
	 * visible and usable; tallOptions caps its height at 280 dp instead of 520 dp.
	 */
	private void showToolPanel(String title, LinearLayout body, boolean tallOptions) {
		ScrollView scroll = new ScrollView(body.getContext());
		scroll.addView(body);
		final AlertDialog panel = dialog().setTitle(title).setView(scroll)
				.setPositiveButton("เสร็จ", null).show();
		activeToolPanel = panel;
		// The field is cleared only if it still refers to this panel, since a newer panel may have
		// replaced it.
		panel.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				if (activeToolPanel == panel) activeToolPanel = null;
			}
		});
		// Touches outside reach the monitor and do not close the panel.
		panel.setCanceledOnTouchOutside(false);
		Window window = panel.getWindow();
		if (window != null) {
			// Falls back to the display metrics when the screen has not been laid out yet.
			int width = screen.getWidth() > 0 ? screen.getWidth()
					: getResources().getDisplayMetrics().widthPixels;
			int height = screen.getHeight() > 0 ? screen.getHeight()
					: getResources().getDisplayMetrics().heightPixels;
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.x = dp(60);
			window.setAttributes(attributes);
			// Width is half the screen less 64 dp, kept between 160 and 260 dp; for example, 1600
			// px at density 2 gives 800−128=672 px, which is capped to 520 px. Height is capped at
			// the screen height less 24 dp.
			window.setLayout(Math.min(dp(260), Math.max(dp(160), width / 2 - dp(64))),
					Math.min(dp(tallOptions ? 280 : 520), height - dp(24)));
		}
	}

	/**
	 * Builds the focus panel: peaking and inset switches, inset zoom, a main-zoom button, and a
	 * collapsible peaking-details section with dot size, density, the strong-edge filter and the
	 * peaking area.
	 */
	private void focusPanel() {
		LinearLayout body = toolBody();
		// This change writes the peaking field; the local layout named peaking declared further
		// down shadows that field only from its declaration onward.
		toolSwitch(body, "Peaking", peaking, new ToolChange() {
			@Override public void change(int value) { peaking = value == 1; }
		});
		toolSwitch(body, "กรอบขยายโฟกัส", inset, new ToolChange() {
			@Override public void change(int value) {
				inset = value == 1;
				// The inset is still turned on when the screen reports no room for it; only a
				// warning is shown.
				if (inset && !screen.insetFits()) {
					Toast.makeText(MainActivity.this,
						"พื้นที่ข้างภาพไม่พอ กรอบจะแสดงเมื่อมีที่ว่าง",
						Toast.LENGTH_LONG).show();
				}
			}
		});
		toolRadio(body, "ขนาดภาพในกรอบ", new String[] {"2×", "4×"},
				insetZoom == 2 ? 0 : 1, true, new ToolChange() {
					@Override public void change(int value) { insetZoom = value == 0 ? 2 : 4; }
				});
		// The button resets zoom and framing when either is active and relabels itself; otherwise
		// it opens the main zoom panel.
		toolButton(body, zoom > 1 || framePercent > 100 ? "กลับภาพรวม" : "ขยายภาพหลัก…",
				new View.OnClickListener() { @Override public void onClick(View button) {
					if (zoom > 1 || framePercent > 100) {
						zoom = 1;
						framePercent = 100;
						applyDisplay();
						((Button) button).setText("ขยายภาพหลัก…");
					} else mainZoomPanel();
				}});
		final LinearLayout peaking = toolBody();
		toolButton(body, "รายละเอียด Peaking ▸", new View.OnClickListener() {
			@Override public void onClick(View button) {
				int targetVisibility = peaking.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
				peaking.setVisibility(targetVisibility);
				((Button) button).setText(targetVisibility == View.VISIBLE
						? "รายละเอียด Peaking ▾" : "รายละเอียด Peaking ▸");
			}
		}).setContentDescription("เปิดหรือปิดรายละเอียด Peaking");
		toolSlider(peaking, "ขนาดจุด", new String[] {"เล็ก", "กลาง", "ใหญ่"},
			peakSize - 1, new ToolChange() { public void change(int value) { peakSize = value + 1; }});
		// Reverses the density table: 5→0, 10→1, 20→2, and any other value→3.
		int peakRate = peakDensity == 5 ? 0 : peakDensity == 10 ? 1 : peakDensity == 20 ? 2 : 3;
		toolSlider(peaking, "ความหนาแน่น",
			new String[] {"0.5%", "1%", "2%", "3%"}, peakRate, new ToolChange() {
				public void change(int value) {
					peakDensity = new int[] {5, 10, 20, 30}[value];
				}});
		toolSwitch(peaking, "กรองขอบใหญ่", filterEdges, new ToolChange() {
			public void change(int value) { filterEdges = value == 1; }});
		// The custom margin sliders show only in area mode 2 and toggle live with the radio
		// choice.
		final LinearLayout customArea = toolBody();
		toolRadio(peaking, "พื้นที่ Peaking", new String[] {
			"ทั้งภาพ · HDMI ไม่มีข้อมูล", "เว้นข้อมูลขอบจอ · M50",
			"ปรับขอบเอง"}, peakAreaMode, false, new ToolChange() {
				public void change(int value) {
					peakAreaMode = value;
					customArea.setVisibility(value == 2 ? View.VISIBLE : View.GONE);
				}
			});
		// Margin sliders offer 0..40 percent, with the slider index equal to the percent.
		String[] percentages = new String[41];
		for (int index = 0; index < percentages.length; index++)
			percentages[index] = index + "%";
		toolSlider(customArea, "เว้นด้านซ้าย", percentages, peakAreaLeft,
				new ToolChange() { public void change(int value) { peakAreaLeft = value; }});
		toolSlider(customArea, "เว้นด้านบน", percentages, peakAreaTop,
				new ToolChange() { public void change(int value) { peakAreaTop = value; }});
		toolSlider(customArea, "เว้นด้านขวา", percentages, peakAreaRight,
				new ToolChange() { public void change(int value) { peakAreaRight = value; }});
		toolSlider(customArea, "เว้นด้านล่าง", percentages, peakAreaBottom,
				new ToolChange() { public void change(int value) { peakAreaBottom = value; }});
		customArea.setVisibility(peakAreaMode == 2 ? View.VISIBLE : View.GONE);
		peaking.addView(customArea);
		toolText(peaking, "เว้นโซนข้อมูลก่อนวิเคราะห์ ไม่ใช่ระบบอ่านข้อความ ถ้าข้อมูลกล้องย้ายตำแหน่งให้ปรับขอบเอง หรือปิดข้อมูล HDMI ที่กล้อง");
		// The details start collapsed each time the panel opens.
		peaking.setVisibility(View.GONE);
		body.addView(peaking);
		toolText(body, "กรอบเล็กใช้พื้นที่ข้างภาพที่เหลือ และพักเมื่อขยายภาพหลัก");
		toolText(body, "แตะ/ลากภาพหลักเลือกจุด กดค้างปุ่มโฟกัสเพื่อเปิด/ปิด Peaking");
		showToolPanel("โฟกัส", body, false);
	}

	/**
	 * Picking a zoom always resets framePercent to 100, so full-frame zoom and framing enlargement
	 * are never combined; indexes 0, 1 and 2 map to zoom 1, 2 and 4.
	 */
	private void mainZoomPanel() {
		LinearLayout body = toolBody();
		int selected = zoom == 1 ? 0 : zoom == 2 ? 1 : 2;
		toolRadio(body, "ขยายภาพหลักทั้งเฟรม", new String[] {"ภาพรวม", "2×", "4×"},
				selected, false, new ToolChange() {
					@Override public void change(int value) {
						framePercent = 100;
						zoom = value == 0 ? 1 : value == 1 ? 2 : 4;
					}
				});
		// Also recentres the view and closes the panel.
		toolButton(body, "กลับภาพรวม", new View.OnClickListener() { public void onClick(View v) {
			zoom = 1;
			framePercent = 100;
			surface.centerView();
			applyDisplay();
			dismissToolPanel();
		}});
		toolText(body, "ขณะขยายภาพหลัก กรอบขยายเล็กจะพัก");
		showToolPanel("ขยายภาพหลัก", body, true);
	}

	private void exposurePanel() {
		LinearLayout body = toolBody();
		toolSwitch(body, "Zebra", zebra, new ToolChange() {
			public void change(int value) { zebra = value == 1; }});
		// Thresholds run from 70 to 100 percent, one per slider step, so index = level − 70; for
		// example, 95 maps to 25.
		String[] thresholds = new String[31];
		for (int index = 0; index < thresholds.length; index++)
			thresholds[index] = 70 + index + "%";
		toolSlider(body, "ระดับ Zebra", thresholds, zebraLevel - 70, new ToolChange() {
			public void change(int value) { zebraLevel = 70 + value; }});
		toolRadio(body, "กราฟความสว่าง", new String[] {
			"ปิดกราฟ", "Histogram", "Waveform"}, scopeMode, false,
			new ToolChange() { public void change(int value) { scopeMode = value; }});
		toolText(body, "กราฟคำนวณทั้งภาพแม้กำลังขยาย กดค้างปุ่มแสงเปิด/ปิด Zebra");
		showToolPanel("แสง", body, false);
	}

	private void gridPanel() {
		LinearLayout body = toolBody();
		toolRadio(body, "เส้นช่วยจัดองค์ประกอบ", new String[] {
			"ปิด", "3×3", "4×4"}, gridMode, false, new ToolChange() {
				public void change(int value) { gridMode = value; }});
		showToolPanel("ตาราง", body, true);
	}

	/**
	 * Reads each profile's comma-separated row list and its size; an entry that fails to parse as
	 * integers throws NumberFormatException and leaves that profile out. Auto aspect comes back on
	 * only if it was saved on and the detector is ready with the restored data.
	 */
	private void restoreCalibration() {
		for (int index = 0; index < 2; index++) {
			try {
				String suffix = index == 0 ? "A" : "B";
				String[] rowsText = preferences.getString("autoRows" + suffix, "")
						.split(",");
				int[] rows = new int[rowsText.length];
				for (int row = 0; row < rowsText.length; row++)
					rows[row] = Integer.parseInt(rowsText[row]);
				surface.aspectDetector.restore(index, rows,
						preferences.getInt("autoW" + suffix, 0),
						preferences.getInt("autoH" + suffix, 0));
			} catch (NumberFormatException ignored) {
				// Missing or malformed calibration for this profile is skipped.
			}
		}
		autoAspect = preferences.getBoolean("autoAspect", false) &&
				surface.aspectDetector.ready();
	}

	/**
	 * Saves the learned template for profile A or B as a comma-separated list plus the detector's
	 * width and height; does nothing when the detector has no template.
	 */
	private void saveCalibration(int active) {
		int[] rows = surface.aspectDetector.template(active);
		if (rows == null) return;
		StringBuilder encoded = new StringBuilder();
		for (int index = 0; index < rows.length; index++) {
			if (index > 0) encoded.append(',');
			encoded.append(rows[index]);
		}
		String suffix = active == 0 ? "A" : "B";
		preferences.edit().putString("autoRows" + suffix, encoded.toString())
			.putInt("autoW" + suffix, surface.aspectDetector.width(active))
			.putInt("autoH" + suffix, surface.aspectDetector.height(active))
			.apply();
	}

	/**
	 * Learning needs live frames from the current session; starting it fixes the profile, turns
	 * auto off and resets zoom, and the result arrives later through the learned callback.
	 */
	private void learnProfile(final int active) {
		if (session == null || !session.eligible) {
			Toast.makeText(this, "ต้องมีภาพสดก่อนเรียนรู้", Toast.LENGTH_LONG).show();
			return;
		}
		String title = active == 0 ? "เรียนรู้ภาพ A ก่อน REC" : "เรียนรู้ภาพ B ระหว่าง REC";
		dialog().setTitle(title).setMessage("ตั้งกล้องและสัดส่วนของโปรไฟล์นี้ให้ถูกก่อน ถือฉากสว่างนิ่ง ไม่เปลี่ยนสถานะกล้องประมาณ 3 วินาที แอปจำเฉพาะสถิติขอบมืด ไม่บันทึกภาพ หากสองแบบไม่ต่างกันชัดจะเปิดอัตโนมัติไม่ได้ ภาพมืดหรือข้อความ ML ที่เปลี่ยนอาจทำให้แยกไม่ออกหรือสลับผิดได้ นี่ไม่ใช่ตัวตรวจ REC จริง")
			.setPositiveButton("เริ่มเรียนรู้", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					autoAspect = false;
					profile = active;
					aspect = profileAspects[active];
					stretch = profileStretch[active];
					zoom = 1;
					applyDisplay();
					surface.aspectDetector.learn(active);
					Toast.makeText(MainActivity.this,
						"กำลังเก็บขอบภาพ · คงสถานะกล้องประมาณ 3 วินาที",
						Toast.LENGTH_LONG).show();
				}
			})
			.setNegativeButton("ยกเลิก", null).show();
	}

	/**
	 * Items by index: toggle auto, learn A, learn B, pick aspect, fine height, reset, manual
	 * switch; auto can be turned on only when the detector is ready, but it can always be turned
	 * off.
	 */
	private void aspectMenu() {
		dialog().setTitle("สัดส่วนภาพ " + (profile == 0 ? "A" : "B"))
			.setItems(new String[] {
				"อัตโนมัติ (ทดลอง): " + (autoAspect ? "เปิด" : "ปิด"),
				"เรียนรู้ A · ก่อน REC",
				"เรียนรู้ B · ระหว่าง REC",
				"เลือกสัดส่วน · เก็บครบเฟรม",
				"ปรับความสูงละเอียด: " + stretch + "%",
				"คืนค่าเต็มเฟรม / ยกเลิกซูม",
				"สลับ A/B ด้วยมือ · ปิด Auto"},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						if (autoAspect || surface.aspectDetector.ready()) {
							autoAspect = !autoAspect;
							applyDisplay();
						} else Toast.makeText(MainActivity.this,
							"เรียนรู้ A และ B ที่มีขอบต่างกันชัดก่อน",
							Toast.LENGTH_LONG).show();
					}
					if (which == 1 || which == 2) learnProfile(which - 1);
					if (which == 3) choice("สัดส่วนภาพ · ไม่ครอปขอบ",
						HdmiAspect.LABELS, aspect, 4);
					if (which == 4) heightMenu();
					// Resets to aspect choice 0 at 100% stretch with no zoom and turns auto off.
					if (which == 5) { autoAspect = false; aspect = 0; stretch = 100; zoom = 1; applyDisplay(); }
					if (which == 6) switchProfile();
				}})
			.setNegativeButton("ปิด", null).show();
	}

	private void appearanceMenu() {
		dialog().setTitle("สีสันและพื้นหลัง")
			.setItems(new String[] {"ธีม: " + MonitorStyle.NAMES[palette],
				"ความทึบแถบเครื่องมือ: " + panelOpacity + "%",
				"สีพื้นขอบจอ"},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) choice("ธีมสี", MonitorStyle.NAMES, palette, 8);
						// Maps the stored opacity back to its option index; any unlisted value
						// shows as 100%.
						if (which == 1) choice("ความทึบเฉพาะแถบ · ป๊อปอัปทึบเสมอ",
							new String[] {"0% · โปร่งใส","40%","65%","85%","100% · ทึบ"},
							panelOpacity == 0 ? 0 : panelOpacity == 40 ? 1 :
							panelOpacity == 65 ? 2 : panelOpacity == 85 ? 3 : 4, 9);
						if (which == 2) choice("สีเฉพาะพื้นที่ว่างนอกภาพ",
							new String[]{"ดำ","เทาเข้ม","น้ำเงินเข้ม","เทาอมฟ้า"},
							backdrop, 10);
					}})
			.setNegativeButton("ปิด", null).show();
	}

	/**
	 * Restyles only when palette, opacity or backdrop changed since the last call, because
	 * applyDisplay calls this on every setting change; the colours are indexed by backdrop, which
	 * onCreate clamps to 0..3.
	 */
	private void applyAppearance() {
		if (styledPalette == palette && styledOpacity == panelOpacity &&
				styledBackdrop == backdrop) return;
		styledPalette = palette;
		styledOpacity = panelOpacity;
		styledBackdrop = backdrop;
		MonitorStyle style = new MonitorStyle(this, palette, panelOpacity);
		MonitorIcon[] allIcons = new MonitorIcon[] {connect, frameButton, settings, peak, hist, gridIcon};
		for (MonitorIcon icon : allIcons) icon.appearance(style.accent(), style.base(),
				panelOpacity);
		leftDrawer.setBackground(style.panel());
		rightDrawer.setBackground(style.panel());
		surface.scopeAppearance(style.base(), style.accent(), panelOpacity);
		int[] colors = {Color.BLACK, 0xff15191f, 0xff101d30, 0xff303742};
		int color = colors[backdrop];
		screen.setBackgroundColor(color);
		surface.backdrop(color);
	}

	// Opening any dialog closes the current tool panel.
	private AlertDialog.Builder dialog() {
		dismissToolPanel();
		return new SoftDialog();
	}

	/**
	 * Builder that replaces the title with a styled header and styles the dialog after it is
	 * shown; the body style uses panelOpacity, and the header uses full opacity.
	 */
	private final class SoftDialog extends AlertDialog.Builder {
		SoftDialog() { super(new MonitorStyle(MainActivity.this, palette, panelOpacity).dialogContext()); }

		@Override public AlertDialog.Builder setTitle(CharSequence title) {
			super.setTitle(title);
			setCustomTitle(new MonitorStyle(MainActivity.this, palette, 100)
					.header(title));
			return this;
		}

		@Override public AlertDialog show() {
			AlertDialog dialog = super.show();
			new MonitorStyle(MainActivity.this, palette, panelOpacity)
					.dialog(dialog);
			return dialog;
		}
	}

	/**
	 * The slider covers 75..150 percent as progress 0..75, so stretch 110 is progress 35; dragging
	 * only updates the label, and Apply sets stretch, turns auto off and resets zoom.
	 */
	private void heightMenu() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(20), dp(8), dp(20), dp(8));
		final TextView label = new TextView(this);
		label.setText("ความสูง " + stretch + "% · ยังคงเก็บครบเฟรม");
		layout.addView(label);
		final SeekBar bar = new SeekBar(this);
		bar.setProgressTintList(android.content.res.ColorStateList.valueOf(
			new MonitorStyle(this, palette, panelOpacity).accent()));
		bar.setThumbTintList(android.content.res.ColorStateList.valueOf(
			new MonitorStyle(this, palette, panelOpacity).accent()));
		bar.setMax(75);
		bar.setProgress(stretch - 75);
		layout.addView(bar);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
				label.setText("ความสูง " + (75 + p) + "% · เก็บครบเฟรม");
			}
			public void onStartTrackingTouch(SeekBar b) {}
			public void onStopTrackingTouch(SeekBar b) {}
		});
		dialog().setTitle("แก้ภาพยืด · ภาพ " + (profile == 0 ? "A" : "B")).setView(layout)
			.setPositiveButton("ใช้", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					autoAspect = false;
					stretch = 75 + bar.getProgress();
					zoom = 1;
					applyDisplay();
				}})
			.setNegativeButton("ยกเลิก", null).show();
	}

	/**
	 * The first item keeps the current view position, while the last also recentres the view.
	 */
	private void frameMenu() {
		dialog().setTitle("จัดภาพ")
			.setItems(new String[] {"เห็นภาพครบ", "ขยายภาพ", "คืนค่าเริ่มต้น"},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							zoom = 1;
							framePercent = 100;
							applyDisplay();
						}
						if (which == 1) framingPanel();
						if (which == 2) {
							zoom = 1;
							framePercent = 100;
							surface.centerView();
							applyDisplay();
							Toast.makeText(MainActivity.this,
									"คืนขนาดและตำแหน่งภาพแล้ว",
									Toast.LENGTH_SHORT).show();
						}
					}})
			.setNegativeButton("เสร็จ", null).show();
	}

	private void framingPanel() {
		// zoom is reset before the slider opens, so the framing enlargement applies to the whole
		// frame.
		zoom = 1;
		applyDisplay();                  // 100% remains the complete-frame reference.
		LinearLayout layout = toolBody();
		final TextView warning = new TextView(layout.getContext());
		warning.setTextColor(0xffffd084);
		warning.setTextSize(12f);
		warning.setText(framePercent == 100 ? "เห็นภาพครบ ไม่ตัดขอบ"
				: "ขยายอยู่ · ขอบภาพบางส่วนถูกตัด");
		// 21 steps from 100% to 200% in 5% increments, with index = (framePercent − 100)/5; for
		// example, 135 maps to 7.
		String[] percentages = new String[21];
		for (int index = 0; index < percentages.length; index++)
			percentages[index] = 100 + index * 5 + "%";
		toolSlider(layout, "ขนาดภาพ · เล็ก → ใหญ่", percentages,
				(framePercent - 100) / 5, new ToolChange() { public void change(int value) {
					framePercent = 100 + value * 5;
					warning.setText(value == 0 ? "เห็นภาพครบ ไม่ตัดขอบ"
							: "ขยายอยู่ · ขอบภาพบางส่วนถูกตัด");
				}});
		layout.addView(warning);
		toolText(layout, "ลากภาพเพื่อเลือกบริเวณที่ต้องการดู การขยายอาจตัดข้อความจากกล้องหรือ Magic Lantern");
		showToolPanel("ขยายภาพ", layout, true);
	}

	private void settingsMenu() {
		dialog().setTitle("ตั้งค่า")
			.setItems(new String[] {"สีสันและพื้นหลัง", "ขั้นสูง · สัดส่วนและ A/B",
				"การเชื่อมต่อ / ตรวจปัญหา", "เกี่ยวกับ"},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) appearanceMenu();
						if (which == 1) aspectMenu();
						if (which == 2) connectionMenu();
						if (which == 3) about();
					}})
			.setNegativeButton("เสร็จ", null).show();
	}

	/**
	 * Shows the installed version name and code, using the long version code from API 28; if the
	 * package info cannot be read, only a toast appears. The web button catches the case where no
	 * app can open the link.
	 */
	private void about() {
		try {
			android.content.pm.PackageInfo installed = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			long version = Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode()
					: installed.versionCode;
			dialog().setTitle("เกี่ยวกับ")
				.setMessage("HDMI Pocket Monitor\nเวอร์ชัน " + installed.versionName +
					" (" + version + ")\n\nพัฒนาโดย " + DEVELOPER +
					"\nเว็บไซต์โครงการ\n" + PROJECT_URL +
					"\n\nเว็บไซต์ดาวน์โหลด\n" + WEBSITE_URL +
					"\nโครงการจากผู้พัฒนาเดียวกัน\nhttps://downloads.example/Canoroid/" +
					"\n\nมอนิเตอร์ภาพผ่าน HDMI Capture\nเริ่ม/หยุดบันทึกด้วยปุ่ม REC ที่กล้อง")
				.setNeutralButton("ใบอนุญาต", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						notices();
					}
				})
				.setPositiveButton("เปิดเว็บไซต์", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(PROJECT_URL)));
						} catch (android.content.ActivityNotFoundException ignored) {
							Toast.makeText(MainActivity.this,
									"ไม่พบแอปเปิดเว็บไซต์",
									Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton("ปิด", null).show();
		} catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
			Toast.makeText(this, "อ่านข้อมูลเวอร์ชันไม่ได้", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The low-bandwidth choice is saved at once but is read only when the next HdmiSession builds
	 * its UvcCapture.
	 */
	private void connectionMenu() {
		String[] rows = {"ลดแบนด์วิดท์: " + (lowBandwidth ? "เปิด" : "ปิด"),
				"สถิตินักพัฒนา: " + (showStats ? "เปิด" : "ปิด"),
				"ตรวจลายแถบสี: " + (guardBars ? "เปิด" : "ปิด"),
				"คัดลอกสถานะ", "วิธีใช้ / ข้อจำกัด", "ใบอนุญาต"};
		dialog().setTitle("การเชื่อมต่อ / ตรวจปัญหา")
			.setItems(rows, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						lowBandwidth = !lowBandwidth;
						applyDisplay();
						Toast.makeText(MainActivity.this, "ใช้กับการเชื่อมต่อครั้งถัดไป", Toast.LENGTH_LONG).show();
					}
					if (which == 1) { showStats = !showStats; applyDisplay(); }
					// The colour-bar guard is set explicitly by the dialog's two buttons rather
					// than toggled.
					if (which == 2) dialog().setTitle("ตรวจแถบสีเต็มจอ")
						.setMessage("ขึ้นหน้ารอเมื่อลายตรง รอภาพปกติ 3 เฟรม อาจตรงกับแผ่นทดสอบจริง ไม่ซ่อมสัญญาณ HDMI")
						.setNegativeButton("ปิด", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { guardBars = false; applyDisplay(); }
						})
						.setPositiveButton("เปิด", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { guardBars = true; applyDisplay(); }
						}).show();
					if (which == 3) copyDiagnostics();
					if (which == 4) dialog().setTitle("มอนิเตอร์ HDMI · งานวิดีโอ")
						.setMessage("กด REC ที่กล้อง แอปไม่สั่ง REC และไม่ทราบสถานะบันทึกจริง\n\nภาพ A/B เป็นโปรไฟล์สัดส่วนจอ สลับเองหรือเรียนรู้ขอบ A/B เพื่อทดลอง Auto หาก 600D เปลี่ยนสัดส่วนตอน REC ค่าเริ่มต้น A ตามภาพรับ / B 4:3 ทุกสัดส่วนเก็บครบเฟรม เมื่อซูม 2×/4× จะเห็นเฉพาะส่วนที่เลือก แตะปุ่มซูมกลับเต็มภาพได้\n\nถ้าบน/ล่างหายจากสัญญาณที่กล้องส่งมา แอปนำกลับไม่ได้ ไม่เดา REC เพื่อสลับโปรไฟล์\n\nZebra และกราฟคำนวณจากภาพ HDMI ทั้งเฟรม รวมข้อความ ML ไม่ใช่ RAW หรือระดับแสงเซนเซอร์ ซูมไม่เปลี่ยนพื้นที่วิเคราะห์กราฟ\n\nตรวจ REC ที่กล้องก่อนต่อสาย แล้วลอง 3 รอบก่อน/ระหว่าง/หลังรับภาพ หากใช้ ML ใช้ Force HDMI-VGA = OFF เป็นฐาน\n\nยังไม่มีการยืนยันผลทดสอบ 600D/Capture/Android จริงโดยผู้พัฒนา")
						.setPositiveButton("ปิด", null).show();
					if (which == 5) notices();
				}})
			.setNegativeButton("ปิด", null).show();
	}

	/**
	 * Reads the raw notices resource in 4 KB chunks, decodes it as UTF-8 and shows it in a
	 * scrolling view; a read error goes to the status line.
	 */
	private void notices() {
		try {
			InputStream input = getResources().openRawResource(R.raw.native_notices);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);
			input.close();
			TextView text = new TextView(this);
			text.setText(new String(output.toByteArray(), "UTF-8"));
			text.setTextSize(11f);
			ScrollView scroll = new ScrollView(this);
			scroll.addView(text);
			dialog().setTitle("Native runtime notices").setView(scroll)
				.setPositiveButton("ปิด", null).show();
		} catch (IOException error) {
			state(error.getMessage());
		}
	}

	/**
	 * Builds a report of the device, metrics, settings, session mode and diagnostics log and puts
	 * it on the clipboard; the log is read under the same lock that state() takes.
	 */
	private void copyDiagnostics() {
		StringBuilder text = new StringBuilder();
		text.append("HDMI Pocket Monitor 0.18.0\n");
		text.append("Android ").append(Build.VERSION.RELEASE).append(" / ")
				.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		text.append(metrics).append('\n');
		text.append("aspect=").append(aspect).append(" profile=").append(profile)
				.append(" stretch=").append(stretch)
				.append(" zoom=").append(zoom)
				.append(" framePercent=").append(framePercent)
				.append(" peakAreaMode=").append(peakAreaMode)
				.append(" peakMargins=").append(Arrays.toString(peakMargins()))
				.append(" zebra=").append(zebra)
				.append(" zebraLevel=").append(zebraLevel)
				.append(" scope=").append(scopeMode)
				.append(" autoAspect=").append(autoAspect)
				.append(" theme=").append(palette)
				.append(" panelOpacity=").append(panelOpacity)
				.append(" focusInset=").append(inset)
				.append(" insetVisible=").append(surface.insetVisible())
				.append(" guard=").append(guardBars).append(" lowBandwidth=")
				.append(lowBandwidth).append('\n');
		HdmiSession current = session;
		if (current != null) {
			text.append(String.format(Locale.US, "UVC %04x:%04x ",
					current.capture.device.getVendorId(), current.capture.device.getProductId()))
				.append(current.capture.description).append(" actual=")
				.append(current.width).append('x').append(current.height).append('\n');
		}
		synchronized (this) {
			for (String line : diagnostics) text.append(line).append('\n');
		}
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("HDMI diagnostics", text.toString()));
		Toast.makeText(this, "คัดลอกสถานะแล้ว", Toast.LENGTH_SHORT).show();
	}

	/**
	 * paused is set first so callbacks that arrive during shutdown are dropped; the session stops
	 * on every pause, while wanted stays set for onResume.
	 */
	@Override protected void onPause() {
		paused = true;
		stopSession();
		super.onPause();
	}

	/**
	 * Resumes an attempt that was waiting on a permission prompt, or starts a new one if wanted;
	 * if the previous session is still retiring, its finished callback reconnects instead.
	 */
	@Override protected void onResume() {
		super.onResume();
		paused = false;
		if (wanted) {
			if (connecting) continueConnect();
			else tryConnect();
		}
		else announceCapture();
	}

	/**
	 * destroyed is set first so posted callbacks and capture events bail out; pending main-thread
	 * work, including the ui loop, is removed before the receiver and the surface are torn down.
	 */
	@Override protected void onDestroy() {
		destroyed = true;
		wanted = false;
		cancelPending();
		main.removeCallbacksAndMessages(null);
		if (registered) unregisterReceiver(receiver);
		stopSession();
		surface.close();
		super.onDestroy();
	}

	/**
	 * One open capture: it owns its UvcCapture and source token and collects the size, liveness
	 * and per-second counters that the ui runnable reads.
	 */
	private final class HdmiSession implements UvcCapture.Output {
		final UvcCapture capture;
		final long token;
		volatile int width;
		volatile int height;
		volatile boolean eligible;
		final java.util.concurrent.atomic.AtomicInteger received =
				new java.util.concurrent.atomic.AtomicInteger();
		final java.util.concurrent.atomic.AtomicInteger displayed =
				new java.util.concurrent.atomic.AtomicInteger();
		/**
		 * Read and written only by the ui runnable on the main thread.
		 */
		long statsAt = SystemClock.elapsedRealtime();
		volatile long decode;
		volatile long draw;
		volatile long age;

		HdmiSession(UsbDevice device, long sourceToken) {
			token = sourceToken;
			capture = new UvcCapture(usb, device, lowBandwidth, this);
		}

		/**
		 * Frames reach the surface only from the current session, tagged with its token and the
		 * receive time used for the age figure.
		 */
		@Override public void frame(byte[] image, UvcDescriptors.Mode mode) {
			if (session != this || paused || destroyed) return;
			received.incrementAndGet();
			surface.offerUvc(image, mode.encoding, mode.width, mode.height,
				SystemClock.elapsedRealtime(), token);
		}

		/**
		 * A status report means there is no live picture, so the surface is cleared and the frame
		 * clock reset.
		 */
		@Override public void status(String description) {
			if (session != this || paused || destroyed) return;
			eligible = false;
			lastPresented = 0;
			surface.clear();
			state(description);
		}

		/**
		 * Runs on the main thread. When a retiring session finishes, retiring is cleared and the
		 * app reconnects if still wanted; when the current session ends on its own, it is torn
		 * down and wanted is cleared, so it is not retried. Any other session is ignored.
		 */
		@Override public void finished(final String reason) {
			main.post(new Runnable() { public void run() {
				if (retiring == HdmiSession.this) {
					retiring = null;
					if (reason != null && !destroyed) state(reason);
					if (!destroyed && wanted && !paused) tryConnect();
					return;
				}
				if (session != HdmiSession.this) return;
				session = null;
				surface.stopSource();
				lastPresented = 0;
				wanted = false;
				if (!destroyed) state(reason == null ?
						"หยุดรับภาพแล้ว" :
						reason + "\nตรวจ HDMI/Capture แล้วกดเชื่อมต่อเพื่อลองใหม่");
			}});
		}
	}

	/**
	 * Runs every 500 ms until destroy. The feed counts as live only if a frame was presented
	 * within the last 1500 ms; if the last one was 1600 ms ago, the picture is cleared and the
	 * stalled message is set once, because eligible drops to false.
	 */
	private final Runnable ui = new Runnable() { public void run() {
		if (destroyed) return;
		HdmiSession activeSession = session;
		long now = SystemClock.elapsedRealtime();
		boolean active = activeSession != null && activeSession.eligible &&
				!paused && lastPresented > 0 && now - lastPresented < 1500;
		// Once frames stop being presented, the stale picture is cleared.
		if (activeSession != null && activeSession.eligible && !active &&
			lastPresented > 0) {
			activeSession.eligible = false;
			surface.clear();
			state("ภาพสดหยุด · รอสัญญาณจาก Capture / ตรวจ HDMI");
		}
		message.setVisibility(active ? View.GONE : View.VISIBLE);
		message.setText(state);
		String info = activeSession == null ? "กด REC ที่กล้อง" :
				activeSession.width > 0 ? "ภาพรับ\n" + activeSession.width + "×" +
				activeSession.height : "กำลังรอภาพ";
		if (showStats && activeSession != null) info += "\n" + activeSession.capture.description;
		sideInfo.setVisibility(showStats ? View.VISIBLE : View.GONE);
		sideInfo.setText(info);
		connect.setActivated(activeSession != null);
		// The label shows a waiting state while retiring, a stop label while wanted or connecting,
		// and the connect label otherwise; the button is disabled while paused or retiring.
		connect.label(retiring != null ? "รอ" :
				wanted || connecting ? "หยุดเชื่อมต่อ" : "เชื่อมต่อ");
		connect.setEnabled(!paused && retiring == null);
		// Rates are computed over at least one second, so 45 received frames over 1500 ms gives
		// 30.0 fps; getAndSet resets the counters for the next window.
		if (activeSession != null && now - activeSession.statsAt >= 1000) {
			long elapsed = Math.max(1, now - activeSession.statsAt);
			metrics = String.format(Locale.US,
					"รับ %.1f / ส่งจอ %.1f fps\nDecode %d · Draw %d\nหลังรับ→ส่งจอ %d ms",
					activeSession.received.getAndSet(0) * 1000.0 / elapsed,
					activeSession.displayed.getAndSet(0) * 1000.0 / elapsed,
					activeSession.decode, activeSession.draw, activeSession.age);
			activeSession.statsAt = now;
		}
		stats.setVisibility(showStats ? View.VISIBLE : View.GONE);
		stats.setText(metrics);
		main.postDelayed(this, 500);
	}};
}
