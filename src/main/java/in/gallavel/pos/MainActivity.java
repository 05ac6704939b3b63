/*
 * Hosts the counter web app in a full-screen WebView and answers its printer requests: messages
 * posted to the MczPrinter listener from the counter origin are parsed on a single worker thread,
 * dispatched to PrinterHub, and answered as JSON envelopes posted back on the UI thread.
 * Navigation stays within the counter's scheme, host and port; other http or https links go to the
 * system, and main-frame network failures show an inline offline page. When asksLink is set, a
 * native link screen drives an entry state machine (entry 0, 1, 2) that loads a kept or pasted
 * gate link, checks for the gate cookie, saves the link and reloads the counter. A USB permission
 * receiver releases the latches in the hub's usbWaiting map, and onDestroy tears down the
 * receiver, worker, hub and WebView.
 */
package in.gallavel.pos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Starting value for counter and counterUri; trusted() compares every navigation against
     * counterUri's scheme, host and effective port.
     */
    static final String ORIGIN = "https://staff.counter.example";

    private WebView web;
    private PrinterHub hub;
    /**
     * One thread, so printer requests from the page run one at a time in arrival order and never
     * block the UI thread; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Used both as a URL prefix (counter + COUNTER_PATH) and as the exact string a message
     * sender's origin must equal, so it carries no trailing slash or path.
     */
    private String counter = ORIGIN;
    private Uri counterUri = Uri.parse(ORIGIN);

    /**
     * Turns on the link screen and gate handling; when false, onCreate loads the counter directly
     * and onReceivedHttpError and most of onPageFinished return early.
     */
    private boolean asksLink;
    private SharedPreferences linkPrefs;
    private ScrollView linkScreen;
    private EditText linkBox;
    private TextView linkNote;
    private Button linkOpen, linkPaste, linkBack;
    /**
     * Passed as the third argument to every TestLink gate check.
     */
    private String devGate;
    // TEST entry state machine: 0 idle, 1 loading the private link, 2 loading the counter.
    private int entry;
    /**
     * True when the link was typed or pasted, false for a re-entry with the kept link; it picks
     * REFUSED or AGAIN_NOTE on failure, and on success decides whether the link is saved and
     * ONE_TAP_PATH is loaded.
     */
    private boolean entryNew;
    // A gate hop answered with an HTTP error during this entry.
    private boolean entryRefused;
    /**
     * The link being entered; saved on a successful new entry and cleared on success or failure.
     */
    private String entryLink;
    /**
     * Set whenever an entry or a 403 put something other than the counter into the WebView;
     * closeLinkScreen then reloads the counter instead of just hiding the screen. Cleared once the
     * counter has loaded after entry.
     */
    private boolean webTouched;
    /**
     * Stops showOffline from reloading its own page on every error; cleared when any counter URL
     * finishes loading, so the next failure can show it again.
     */
    private boolean showingOffline;
    // Time of the last automatic re-entry with the kept link, or -1.
    private long autoEntryAt = -1L;
    /**
     * Posted 30 seconds after startEntry; because failEntry only acts while entry is 1, a late run
     * after success or failure does nothing.
     */
    private final Runnable entryTimeout = () -> failEntry(TestLink.OFFLINE);

    // Releases the worker waiting for USB permission on this device, or all of them when no device is given.
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // The action is checked again here, and nothing happens before the hub exists.
            if (!"in.gallavel.pos.USB_PERMISSION".equals(intent.getAction()) || hub == null) return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                // Latches are keyed by device name, so only the worker waiting on this device
                // wakes.
                CountDownLatch latch = hub.usbWaiting.get(device.getDeviceName());
                if (latch != null) latch.countDown();
                return;
            }
            // With no device in the intent, every waiting worker is released at once.
            for (CountDownLatch latch : hub.usbWaiting.values()) latch.countDown();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);

        // Keeps the display awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hub = new PrinterHub(this);
        // Registered as not exported, so broadcasts from other apps do not reach it; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, usbReceiver,
                new IntentFilter("in.gallavel.pos.USB_PERMISSION"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        asksLink = false;

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for the web app; file and content access, pop-up
        // windows and mixed content are all off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Cookies are kept for the counter and gate, but third-party cookies in this WebView are
        // refused.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Only the counter origin loads in the WebView; other web links open outside the app.
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL itself; true cancels it. Same-origin
            // counter URLs always load.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (trusted(request.getUrl())) return false;
                // During entry only gate hops may load; anything else means the link did not open.
                if (entry == 1) {
                    if (TestLink.isGateHop(request.getUrl().toString(), "", devGate)) return false;
                    // Any non-gate navigation during entry means the link led somewhere else, so
                    // the entry fails and the load is cancelled.
                    failEntry(entryNew ? TestLink.REFUSED : TestLink.AGAIN_NOTE);
                    return true;
                }
                // Outside entry, web links open in another app; other schemes are dropped, and a
                // missing handler is ignored.
                if ("https".equals(request.getUrl().getScheme()) || "http".equals(request.getUrl().getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
                }
                return true;
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                     WebResourceResponse errorResponse) {
                // Only main-frame responses matter, and only when the link flow is on.
                if (!asksLink || !request.isForMainFrame()) return;
                int status = errorResponse.getStatusCode();
                String requested = request.getUrl().toString();
                if (entry == 1) {
                    // A gate hop answering with an error refuses this entry.
                    if (status >= 400 && TestLink.isGateHop(requested, "", devGate)) entryRefused = true;
                    return;
                }
                if (!trusted(request.getUrl())) return;
                // A 403 from the counter means the gate no longer admits this tablet. Resetting
                // entry to 0 first covers a 403 while entry is 2, so gateAsked can start a fresh
                // entry or ask for the link.
                if (status == 403) { entry = 0; gateAsked(); return; }
                // An error status on the one-tap page falls back to the plain counter; for example
                // a 404 on ONE_TAP_PATH loads counter + COUNTER_PATH.
                if (status < 400 || !TestLink.ONE_TAP_PATH.equals(request.getUrl().getPath())) return;
                view.loadUrl(counter + TestLink.COUNTER_PATH);
            }

            // Network-level failures (no connection, DNS, timeout) rather than HTTP statuses.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                if (entry != 1) {
                    // A failed counter reload after entry resets the machine and hides the link
                    // screen so the offline page is visible.
                    if (entry == 2) { entry = 0; hideLinkScreen(); }
                    showOffline();
                    return;
                }
                // During entry only gate-hop failures end it as OFFLINE; other failures are left
                // to the timeout or to later pages.
                if (TestLink.isGateHop(request.getUrl().toString(), "", devGate)) {
                    failEntry(TestLink.OFFLINE);
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Runs before the asksLink check, so the offline guard resets whether or not the
                // link flow is on.
                if (url != null && url.startsWith(counter)) showingOffline = false;
                if (!asksLink || url == null) return;
                // During entry every finished main page is checked by finishEntry.
                if (entry == 1) { finishEntry(url); return; }
                // The counter has loaded after entry: close the link screen.
                if (entry == 2 && url.startsWith(counter)
                        && !TestLink.ONE_TAP_PATH.equals(Uri.parse(url).getPath())) {
                    entry = 0;
                    webTouched = false;
                    hideLinkScreen();
                    // Clears history so Back cannot return to gate pages.
                    view.clearHistory();
                }
            }
        });

        // The printer bridge needs WEB_MESSAGE_LISTENER; without it only a notice is shown and
        // onCreate returns before any page loads.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            TextView notice = new TextView(this);
            notice.setPadding(48, 48, 48, 48);
            notice.setText("Update \"Android System WebView\" and \"Chrome\" from the Play Store, then open this app again.");
            setContentView(notice);
            return;
        }
        // The allowed-origin rule already limits injection to the counter; the callback checks
        // origin and frame again.
        WebViewCompat.addWebMessageListener(web, "MczPrinter", Collections.singleton(counter),
                (view, message, sourceUri, isMainFrame, replyProxy) -> {
                    // Accept only main-frame messages from the counter origin.
                    if (!isMainFrame || !counter.equals(sourceUri.toString())) return;
                    String raw = message.getData();
                    // Null or oversized messages (over 6,000,000 characters) are dropped with no
                    // reply.
                    if (raw == null || raw.length() > 6_000_000) return;
                    // Hub calls can wait on USB permission latches, so they run on the worker, not
                    // the UI thread.
                    worker.execute(() -> handle(raw, replyProxy));
                });

        FrameLayout root = new FrameLayout(this);
        // The same colour fills the bars on older versions and shows through the inset padding on
        // newer ones.
        root.setBackgroundColor(0xFF133B49);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(0xFF133B49);
            getWindow().setNavigationBarColor(0xFF133B49);
        }
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Pads the root by system bars, display cutout and keyboard so the WebView never sits
        // under them and shrinks when the keyboard opens; versions before R use the older
        // system-window insets.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return insets;
            }
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        // Android 13 and later route Back here; older versions use onBackPressed, which runs the
        // same logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> {
                        if (backOnLinkScreen()) return;
                        if (web != null && web.canGoBack()) web.goBack(); else moveTaskToBack(true);
                    });
        }
        if (asksLink) {
            linkPrefs = getSharedPreferences(TestLink.PREFS, MODE_PRIVATE);
            buildLinkScreen(root);
            // With no kept link the screen opens empty; with one, the counter loads behind it and
            // the screen opens in change mode only for the CHANGE action.
            if (keptLink() == null) showLinkScreen("first");
            else {
                web.loadUrl(counter + TestLink.COUNTER_PATH);
                if (TestLink.CHANGE.equals(getIntent().getAction())) showLinkScreen("change");
            }
        } else {
            web.loadUrl(counter + TestLink.COUNTER_PATH);
        }
        String[] missing = hub.neededBluetoothPermissions();
        // Bluetooth permissions are requested only on devices that have Bluetooth hardware.
        if (missing.length > 0 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            requestPermissions(missing, 41);
        }
    }

    private void showOffline() {
        // The guard stops a failing page from reloading the offline page repeatedly.
        if (showingOffline) return;
        showingOffline = true;
        String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<body style='font-family:sans-serif;display:flex;align-items:center;justify-content:center;"
                + "height:90vh;margin:0;background:#f4f4f5'><div style='text-align:center;padding:24px'>"
                + "<h2 style='margin:0 0 8px'>The counter is offline</h2>"
                + "<p style='color:#555'>Check the shop Wi-Fi or mobile data.</p>"
                + "<a href='" + counter + TestLink.COUNTER_PATH + "' style='display:inline-block;margin-top:12px;padding:14px 28px;background:#111;color:#fff;"
                + "border-radius:10px;text-decoration:none;font-size:18px'>Try again</a></div>";
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private boolean trusted(Uri uri) {
        return counterUri.getScheme().equals(uri.getScheme()) && counterUri.getHost().equals(uri.getHost())
                && port(uri) == port(counterUri);
    }
    /**
     * Maps a missing port (-1) to the scheme default: 443 for https, 80 for anything else.
     */
    private static int port(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }

    // ---- Saved-link setup --------------------------------------------------------------------

    private String keptLink() { return linkPrefs == null ? null : linkPrefs.getString(TestLink.KEY, null); }

    @SuppressLint("SetTextI18n")
    private void buildLinkScreen(FrameLayout root) {
        LinearLayout card = new LinearLayout(this) {
            // Caps the card at 560 dp: on a screen 900 dp wide it measures exactly 560 dp and the
            // centring parent places it in the middle; narrower screens keep the parent's spec.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int max = dp(560);
                int wide = MeasureSpec.getSize(widthSpec) > max
                        ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY) : widthSpec;
                super.onMeasure(wide, heightSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView title = text("Open the TEST counter", 24, 0xFF111111);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title, margins(0, 0, 0, 8));
        card.addView(text("Paste your private TEST link (the test.gate.example link). The app keeps it on "
                + "this tablet, so you paste it only once.", 16, 0xFF555555), margins(0, 0, 0, 20));

        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        linkBox = new EditText(this);
        linkBox.setHint("https://test.gate.example/k/…");
        linkBox.setHintTextColor(0xFF8A8A92);
        linkBox.setTextColor(0xFF111111);
        linkBox.setTextSize(16);
        linkBox.setSingleLine(true);
        linkBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        linkBox.setImeOptions(EditorInfo.IME_ACTION_GO);
        linkBox.setContentDescription("TEST link");
        linkBox.setBackground(round(Color.WHITE, true));
        linkBox.setPadding(dp(14), dp(12), dp(14), dp(12));
        linkBox.setMinHeight(dp(48));
        // The keyboard's Go key does the same as the Open button.
        linkBox.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO) return false;
            openLink();
            return true;
        });
        line.addView(linkBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        linkPaste = button("Paste", false);
        linkPaste.setOnClickListener(view -> pasteLink());
        LinearLayout.LayoutParams pasteGap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        pasteGap.setMargins(dp(8), 0, 0, 0);
        line.addView(linkPaste, pasteGap);
        card.addView(line);

        linkNote = text("", 16, 0xFF555555);
        linkNote.setMinHeight(dp(22));
        // A polite live region, so screen readers announce each new note.
        linkNote.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(linkNote, margins(0, 12, 0, 16));

        linkOpen = button("Open TEST counter", true);
        linkOpen.setOnClickListener(view -> openLink());
        card.addView(linkOpen, margins(0, 0, 0, 12));
        linkBack = button("Back to the counter", false);
        linkBack.setOnClickListener(view -> closeLinkScreen());
        card.addView(linkBack, margins(0, 0, 0, 0));

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        center.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        linkScreen = new ScrollView(this);
        linkScreen.setFillViewport(true);
        linkScreen.setBackgroundColor(0xFFF4F4F5);
        // Clickable so touches on the screen do not fall through to the WebView beneath; it starts
        // hidden.
        linkScreen.setClickable(true);
        linkScreen.addView(center, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        linkScreen.setVisibility(View.GONE);
        root.addView(linkScreen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    @SuppressLint("SetTextI18n")
    private void showLinkScreen(String why) {
        if (linkScreen == null) return;
        boolean entering = "busy".equals(why);
        linkBox.setText("");
        lock(entering);
        if ("change".equals(why)) note(TestLink.CHANGE_NOTE, false);
        else if ("again".equals(why)) note(TestLink.AGAIN_NOTE, true);
        else if (entering) note(TestLink.OPENING, false);
        else note("", false);
        linkBack.setVisibility("change".equals(why) && keptLink() != null ? View.VISIBLE : View.GONE);
        linkScreen.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out while pages load behind the
        // screen.
        web.setVisibility(View.INVISIBLE);
        if (!entering) linkBox.requestFocus();
    }

    private void hideLinkScreen() {
        if (linkScreen == null || linkScreen.getVisibility() != View.VISIBLE) return;
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the keyboard before hiding, since the box is about to leave the screen.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(linkBox.getWindowToken(), 0);
        linkScreen.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
    }

    // Shared by Back and the button: if the WebView was used for an entry, reload the counter
    // and close the screen once it has loaded.
    private void closeLinkScreen() {
        // Ignored while an entry or counter reload is running.
        if (entry != 0) return;
        if (!webTouched) { hideLinkScreen(); return; }
        entry = 2;
        lock(true);
        note("Opening the counter…", false);
        web.loadUrl(counter + TestLink.COUNTER_PATH);
    }

    // Back on the link screen closes it when allowed, otherwise sends the app to the background.
    private boolean backOnLinkScreen() {
        if (linkScreen == null || linkScreen.getVisibility() != View.VISIBLE) return false;
        // During an entry, or when the back button is hidden, Back sends the app to the background
        // instead of closing the screen.
        if (entry != 0 || linkBack.getVisibility() != View.VISIBLE) moveTaskToBack(true);
        else closeLinkScreen();
        return true;
    }

    private void pasteLink() {
        // Reads only the first clip item; any error while reading the clipboard counts as nothing
        // to paste.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence text = null;
        try {
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) text = clip.getItemAt(0).coerceToText(this);
        } catch (Exception ignored) {}
        String pasted = text == null ? "" : text.toString().trim();
        if (pasted.isEmpty()) { note(TestLink.NOTHING_TO_PASTE, true); return; }
        // Long clips are cut to 4096 characters before they reach the box.
        if (pasted.length() > 4096) pasted = pasted.substring(0, 4096);
        linkBox.setText(pasted);
        linkBox.setSelection(pasted.length());
        note("", false);
    }

    // An empty box with a kept link reopens the kept link.
    @SuppressLint("SetTextI18n")
    private void openLink() {
        // The entry guard stops a second tap or Go key from starting a parallel entry.
        if (entry != 0) return;
        String kept = keptLink();
        if (linkBox.getText().toString().trim().isEmpty() && kept != null) { startEntry(kept, false); return; }
        // parse returns either a link or a message to show; only a link starts an entry.
        TestLink.Parsed parsed = TestLink.parse(linkBox.getText().toString(), "", devGate);
        if (parsed.link == null) { note(parsed.message, true); return; }
        startEntry(parsed.link, true);
    }

    // Loads the link; the entry fails if it has not finished within 30 seconds.
    private void startEntry(String link, boolean asNew) {
        // State is set before the load, since callbacks for the new page check entry, entryNew and
        // entryRefused.
        entry = 1;
        entryNew = asNew;
        entryRefused = false;
        entryLink = link;
        webTouched = true;
        lock(true);
        note(TestLink.OPENING, false);
        // Removing before posting leaves at most one pending timeout.
        ui.removeCallbacks(entryTimeout);
        ui.postDelayed(entryTimeout, 30_000L);
        web.loadUrl(link);
    }

    // Called for each page that finishes loading during entry: a gate landing with the gate
    // cookie set and no refusal completes it; a refused gate hop fails it.
    private void finishEntry(String url) {
        // A gate landing succeeds only if no hop answered with an error and the counter's cookies
        // now hold the gate cookie.
        if (TestLink.isGateLanding(url, "", devGate)) {
            boolean seen = !entryRefused
                    && TestLink.hasGateCookie(CookieManager.getInstance().getCookie(counter));
            if (!seen) {
                failEntry(entryNew ? TestLink.REFUSED : TestLink.AGAIN_NOTE);
                return;
            }
            entry = 2;
            ui.removeCallbacks(entryTimeout);
            // Flushes so the new gate cookie survives the app being killed.
            CookieManager.getInstance().flush();
            if (entryNew) {
                linkPrefs.edit().putString(TestLink.KEY, entryLink).apply();
                // A successful new link clears the auto re-entry timer, so the next 403 may
                // re-enter at once.
                autoEntryAt = -1L;
            }
            entryLink = null;
            note("Opening the counter…", false);
            // New links open the one-tap page; re-entries open the plain counter.
            web.loadUrl(counter + (entryNew ? TestLink.ONE_TAP_PATH : TestLink.COUNTER_PATH));
            return;
        }
        // Other gate pages fail the entry only after a hop has errored; any other page is ignored
        // and the entry keeps waiting.
        if (TestLink.isGateHop(url, "", devGate) && entryRefused) {
            failEntry(entryNew ? TestLink.REFUSED : TestLink.AGAIN_NOTE);
        }
    }

    private void failEntry(String message) {
        // Only an entry in progress can fail, so repeated errors or a late timeout do nothing.
        if (entry != 1) return;
        entry = 0;
        entryLink = null;
        ui.removeCallbacks(entryTimeout);
        // Stops the current load and leaves the link screen unlocked with the message shown.
        web.stopLoading();
        lock(false);
        note(message, true);
    }

    // The counter answered 403: re-enter with the kept link at most once every ten minutes,
    // otherwise ask for the link again.
    private void gateAsked() {
        String kept = keptLink();
        // elapsedRealtime is immune to wall-clock changes. For example, a first 403 with a kept
        // link re-enters at once; another 403 five minutes later shows the "again" screen; after
        // ten minutes it re-enters again.
        long now = SystemClock.elapsedRealtime();
        webTouched = true;
        if (kept != null && (autoEntryAt < 0 || now - autoEntryAt >= 600_000L)) {
            autoEntryAt = now;
            showLinkScreen("busy");
            startEntry(kept, false);
        } else {
            showLinkScreen("again");
        }
    }

    // Disables the link screen controls while busy.
    private void lock(boolean busy) {
        // Back to the counter is locked too, so it cannot start a reload mid-entry.
        for (View control : new View[]{linkBox, linkPaste, linkOpen, linkBack}) {
            control.setEnabled(!busy);
            control.setAlpha(busy ? 0.55f : 1f);
        }
        linkOpen.setText(busy ? "Opening…" : "Open TEST counter");
    }

    private void note(String text, boolean warning) {
        linkNote.setText(text);
        linkNote.setTextColor(warning ? 0xFFA32020 : 0xFF555555);
    }

    /**
     * Converts dp to pixels, rounded; 24 dp at density 2.0 gives 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.2f);
        return view;
    }

    private Button button(String value, boolean primary) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(primary ? 18 : 16);
        view.setTextColor(primary ? Color.WHITE : 0xFF111111);
        view.setBackground(round(primary ? 0xFF111111 : Color.WHITE, !primary));
        view.setStateListAnimator(null);
        view.setPadding(primary ? dp(32) : dp(18), primary ? dp(14) : dp(12),
                primary ? dp(32) : dp(18), primary ? dp(14) : dp(12));
        // Both minimums are set so the button keeps a 48 dp touch target.
        view.setMinHeight(dp(48));
        view.setMinimumHeight(dp(48));
        return view;
    }

    private GradientDrawable round(int fill, boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(10));
        if (stroke) shape.setStroke(dp(1), 0xFFC9C9CF);
        return shape;
    }

    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    // ---- Protocol handler (version 1 + 2) ----------------------------------------------------

    private void handle(String raw, JavaScriptReplyProxy reply) {
        // Starts empty so an error before the id is read still sends a reply.
        String id = "";
        try {
            JSONObject message = new JSONObject(raw);
            id = message.getString("id");
            // An id that is not a UUID throws; the error reply still echoes that id.
            UUID.fromString(id);                          // validates the id format
            // A missing version reads as 0 and is rejected like any value outside 1 to 2.
            int version = message.optInt("version");
            if (version < 1 || version > 2) {
                throw new Exception("Unsupported printer protocol. Update this app from the Play Store.");
            }

            Object value;
            switch (message.getString("op")) {
                case "info":
                    // Reports protocol 2 whatever version the request used.
                    value = new JSONObject().put("platform", "android").put("app", BuildConfig.VERSION_NAME)
                            .put("protocol", 2);
                    break;
                case "discover":
                    value = hub.discover();
                    break;
                case "connect":
                    value = hub.connect(message);
                    break;
                case "print":
                    // Protocol 1 gets a plain true for a print.
                    value = hub.print(message);
                    if (version == 1) value = Boolean.TRUE;
                    break;
                default:
                    throw new Exception("Unsupported printer operation.");
            }
            respond(reply, new JSONObject().put("id", id).put("ok", true).put("value", value));
        } catch (Exception e) {
            try {
                // Exceptions without a message get a general printer hint.
                String error = e.getMessage() == null
                        ? "Printer connection failed. Check power, cable or pairing." : e.getMessage();
                respond(reply, new JSONObject().put("id", id).put("ok", false).put("error", error));
            } catch (JSONException ignored) {}
        }
    }

    private void respond(JavaScriptReplyProxy reply, JSONObject envelope) {
        // Replies are posted on the UI thread, as the reply proxy requires.
        runOnUiThread(() -> reply.postMessage(envelope.toString()));
    }

    /**
     * Back before Android 13: link screen first, then WebView history, then background.
     */
    @Override public void onBackPressed() {
        if (backOnLinkScreen()) return;
        if (web != null && web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A CHANGE intent while the activity is open shows the screen only when no entry is
        // running.
        if (asksLink && intent != null && TestLink.CHANGE.equals(intent.getAction())
                && entry == 0) {
            showLinkScreen("change");
        }
    }

    @Override public void onDestroy() {
        // Drops the pending timeout first so failEntry cannot run on a destroyed WebView;
        // shutdownNow interrupts any printer request still running before the hub shuts down.
        ui.removeCallbacks(entryTimeout);
        try { unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
        worker.shutdownNow();
        if (hub != null) hub.shutdown();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
