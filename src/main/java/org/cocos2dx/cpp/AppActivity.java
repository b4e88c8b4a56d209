/*
 * Runs a cocos2d-x activity and gives native code static entry points for display pacing, network
 * route tracking, system readings, dialogs, an update progress overlay and file downloads. Most
 * static methods reach the live activity through _instance, which onCreate sets, and post their UI
 * work with runOnUiThread. Network callbacks feed a 40 ms debounced evaluation on a main-looper
 * handler; that evaluation rebinds the process to the current route and reports path changes to
 * native code. Downloads run one at a time on a single-thread executor. They prefer Cronet, split
 * into parts when ranges are supported, and fall back to HttpURLConnection. Progress is summed
 * from per-slot counters and throttled before it reaches native code.
 */
package org.cocos2dx.cpp;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PerformanceHintManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import x0.u_2;

public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    private Button closeButton;
    private WebView webView;

    /**
     * Asks the window for 60 Hz in two ways: a preferred refresh rate, and an explicit display
     * mode when one exists at the current physical resolution with a refresh rate near 60.
     * Example: the current mode is 1080x2400@120 and the supported modes are 1080x2400@120,
     * 1080x2400@60 and 720x1600@60. The loop skips the 720 mode for its resolution and picks
     * 1080x2400@60. onCreate, surfaceCreated and onResume all call it, so it must stay cheap and
     * safe to repeat.
     */
    private void lockPresentTo60Hz() {
        Window w = getWindow();
        // getWindow can be null before a window exists, so bail out before the attribute calls
        // below.
        if (w == null) return;

        try {
            // preferredRefreshRate는 "주사율 선호"일 뿐, 실제 락온은 아래 DisplayMode로
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.preferredRefreshRate = 60f;

            Display d = w.getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            // Only modes that match these physical dimensions are eligible, so the lock never
            // changes the screen resolution.
            int w0 = cur.getPhysicalWidth();
            int h0 = cur.getPhysicalHeight();

            Display.Mode[] modes = d.getSupportedModes();
            Display.Mode pick = null;

            for (Display.Mode m : modes) {
                if (m.getPhysicalWidth() != w0 || m.getPhysicalHeight() != h0) continue;
                float rr = m.getRefreshRate();
                // The 59–61.5 Hz band accepts modes reported as 59.94 or 60.0. The first match
                // wins and the loop stops, so when several modes qualify, the order returned by
                // getSupportedModes decides.
                if (rr >= 59f && rr <= 61.5f) { // 60 근처 우선
                    pick = m;
                    break;
                }
            }

            // When no near-60 mode exists at this resolution, preferredDisplayModeId is left
            // unchanged and only the preferred refresh rate applies.
            if (pick != null) {
                lp.preferredDisplayModeId = pick.getModeId(); // 진짜 락온 포인트
            }

            // Neither attribute takes effect until the params are written back with setAttributes.
            w.setAttributes(lp);

            // Surface.setFrameRate needs API 30 and a valid surface. Before the GL surface exists
            // this block does nothing, which is why surfaceCreated calls the method again.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                SurfaceView sv = getGLSurfaceView();
                if (sv != null && sv.getHolder() != null) {
                    Surface s = sv.getHolder().getSurface();
                    if (s != null && s.isValid()) {
                        s.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps display tuning from crashing startup or resume; the failure
            // is only logged.
            Log.w(TAG, "" + t.getMessage());
        }
    }

    private static final String WEB_CLIENT_ID = "";
    /**
     * Request code passed with the sign-in intent so its result can be told apart from other
     * activity results.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);
        // _instance is published only after the base class has finished its setup, so static entry
        // points that read it get a created activity. Nothing in this class clears it; a later
        // onCreate replaces it.
        _instance = this;
        CrashReporter.promptIfPending(this);

        Cocos2dxGLSurfaceView gl = getGLSurfaceView();
        if (gl != null) {
            // Keeping the EGL context across pause lets GL resources survive the activity going to
            // the background.
            gl.setPreserveEGLContextOnPause(true);
        }
        // Keep-screen-on is added here and in onResume and cleared in onPause, so it holds only
        // while the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lockPresentTo60Hz();
        enableGamePerformanceMode();

        // 화면 회전/paused 직후에도 유지
        if (gl != null && gl.getHolder() != null) {
            // The 60 Hz call in onCreate can run before the GL surface is valid, and setFrameRate
            // applies per surface. This callback applies the lock again each time a surface is
            // created, including after rotation or a return from the background.
            gl.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    // 첫 surface 준비 시점에 1번만 해도 됨
                    lockPresentTo60Hz();
                }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
                @Override public void surfaceDestroyed(SurfaceHolder holder) { }
            });
        }

        // Cocos2dxDownloader 프리웜
        org.cocos2dx.lib.Cocos2dxDownloader.prewarmHttpClient();

        // Google 로그인 옵션 구성 (기본 로그인 옵션 + ID 토큰 요청)
        GoogleSignInOptions defaults = GoogleSignInOptions.k;
        u_2.e(defaults);
        // The scopes are copied into a new HashSet, so adding or removing entries below leaves
        // defaults.b unchanged. The other fields are copied into locals so a new options object
        // can be built from them.
        HashSet<Scope> scopes = new HashSet<>(defaults.b);
        boolean serverAuthCodeRequested = defaults.e;
        boolean forceCodeForRefreshToken = defaults.f;
        String serverClientId = defaults.g;
        Account account = defaults.c;
        String hostedDomain = defaults.h;
        HashMap extensions = GoogleSignInOptions.c(defaults.i);
        String logSessionId = defaults.j;
        u_2.c(WEB_CLIENT_ID);
        // The condition passed here is true when the defaults carry no server client id, or one
        // equal to WEB_CLIENT_ID; the message names the mismatch case.
        u_2.a("two different server client ids provided",
                serverClientId == null || serverClientId.equals(WEB_CLIENT_ID));
        scopes.add(GoogleSignInOptions.m);
        scopes.add(GoogleSignInOptions.l);
        // When the set holds GoogleSignInOptions.p, GoogleSignInOptions.o is removed, so the two
        // are never both present in the final scope list.
        if (scopes.contains(GoogleSignInOptions.p)) {
            Scope excluded = GoogleSignInOptions.o;
            if (scopes.contains(excluded)) {
                scopes.remove(excluded);
            }
        }
        if (account == null || !scopes.isEmpty()) {
            scopes.add(GoogleSignInOptions.n);
        }
        // The rebuilt options take the merged scope list, WEB_CLIENT_ID as the server client id,
        // and the remaining values copied from the defaults above.
        GoogleSignInOptions gso = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, true,
                serverAuthCodeRequested, forceCodeForRefreshToken, WEB_CLIENT_ID, hostedDomain, extensions,
                logSessionId);

        // Google 로그인 클라이언트 생성
        v.j_2 exceptionMapper = new v.j_2();
        // The sign-in client is tied to the main looper, which must be non-null here.
        Looper mainLooper = getMainLooper();
        u_2.f(mainLooper, "Looper must not be null.");
        v0.d apiSettings = new v0.d(exceptionMapper, mainLooper);
        // The client is kept in mGoogleSignInClient for startGoogleSignIn. If onCreate throws
        // before this line, the field stays null and later sign-in requests are logged and
        // ignored.
        mGoogleSignInClient = new s0.a_2(this, this, r0.b_2.a, gso, apiSettings);
        // 디버그 빌드에서만 StrictMode
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
            StrictMode.setThreadPolicy(policy);
        }
        // 앱의_시작_!=_액티비티_개시
        if (!isTaskRoot()) {
            // An activity that is not the root of its task stops here, so it skips the cutout
            // layout and never registers network callbacks. onDestroy still calls
            // unregisterNetworkPathCallback, which copes with null callbacks.
            return;
        }

        // Cutout layout needs API 28. DisplayCutoutCompat changes lp, and the change applies only
        // once setAttributes writes it back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutCompat.layoutInShortEdges(lp);
            getWindow().setAttributes(lp);
        }
        // Registered last, after the early return, so only a task-root activity tracks network
        // routes.
        registerNetworkPathCallback();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy removes pending handler posts and system callbacks
        // that would otherwise keep referring to the destroyed activity.
        unregisterNetworkPathCallback();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 포그라운드 복귀 시 재적용
        lockPresentTo60Hz();
        // Sustained performance mode is turned off again on every resume, just as in onCreate.
        enableGamePerformanceMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission/result pair is read, which fits requestPermission asking for
        // one permission at a time. An interrupted request arrives with empty arrays and shows no
        // toast.
        if ((permissions.length > 0) && (grantResults.length > 0)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission granted: " + permissions[0], Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Permission denied: " + permissions[0], Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static AppActivity _instance;

    public static AppActivity getInstance() {
        // Returns the activity from the latest onCreate, or null before the first one; most
        // callers below check for null before posting UI work.
        return _instance;
    }

    public static AppActivity getCurrentInstance() {
        return getInstance();
    }

    /**
     * Written by boostRenderThread and read by reportFrameWorkNs, possibly from different threads.
     * It stays null below API 31 or when session creation fails, and reportFrameWorkNs then does
     * nothing.
     */
    private static PerformanceHintManager.Session sHintSession = null;
    public static void reportFrameWorkNs(long ns) {
        // Reads the static once into a local, so the null check and the report use the same
        // session even if the field changes in between.
        PerformanceHintManager.Session s = sHintSession;
        // Zero and negative durations are dropped, and any error from the session is swallowed so
        // frame reporting never throws into the caller.
        if (s != null && ns > 0) {
            try { s.reportActualWorkDuration(ns); } catch (Throwable ignore) {}
        }
    }

    /**
     * Affects only the calling thread: it raises that thread's priority to URGENT_DISPLAY and
     * builds the hint session from that thread's id. Call it on the same thread whose frame times
     * go to reportFrameWorkNs.
     */
    public static void boostRenderThread() {
        // 일반 렌더 스레드 우선순위 -8 (OpenGL 완화)
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (Throwable t) {
            android.util.Log.w("AppActivity", "glPriority: " + t.getMessage()); }

        // The null check limits the session to one per process. If createSession returns null, the
        // field stays null and the next call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sHintSession == null) {
            try {
                android.content.Context app = Cocos2dxActivity.getContext();
                if (app != null) {
                    android.os.PerformanceHintManager hm =
                            (android.os.PerformanceHintManager) app.getSystemService(android.content.Context.PERFORMANCE_HINT_SERVICE);
                    if (hm != null) {
                        int tid = android.os.Process.myTid();
                        sHintSession = PerformanceHintCompat.createSession(hm, new int[]{tid});
                        android.util.Log.i("AppActivity", "[CHIP] ADPF session tid=" + tid + " session=" + (sHintSession != null));
                    }
                }
            } catch (Throwable t) {
                android.util.Log.w("AppActivity", "" + t.getMessage());
            }
        }
    }

    /**
     * Turns sustained performance mode off on every create and resume; any failure is only logged.
     */
    private void enableGamePerformanceMode() {
        try {
            getWindow().setSustainedPerformanceMode(false);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "sustainedPerformance: " + t.getMessage());
        }
        android.util.Log.i(TAG, "[CHIP] gamePerf sustain=off gosGameState=skip");
    }

    /**
     * Internal transport codes. They are used only to compare route snapshots and to build log
     * text, and are never sent to native code.
     */
    private static final int TRANSPORT_UNKNOWN = -1;
    private static final int TRANSPORT_WIFI = 1;
    private static final int TRANSPORT_CELLULAR = 2;
    private static final int TRANSPORT_OTHER = 3;
    private static final int TRANSPORT_VPN = 4;

    /**
     * Debounce window: link and capability callbacks that arrive within 40 ms of each other
     * collapse into one route evaluation.
     */
    private static final int ROUTE_EVAL_DELAY_MS = 40;
    /**
     * Grace period after a network is lost before checking whether the device really has no
     * internet-capable active network.
     */
    private static final int NETWORK_OFFLINE_VERIFY_DELAY_MS = 500;

    /**
     * All network bookkeeping runs through this main-looper handler. ConnectivityManager callbacks
     * only schedule work here, so the snapshot fields are read and written only on the main
     * thread.
     */
    private final Handler mNetworkCheckHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingRouteEval;
    private Runnable mPendingOfflineCheck;
    /**
     * A single fixed Runnable instance, so removeCallbacks in unregisterNetworkPathCallback can
     * cancel a pending retry.
     */
    private final Runnable mCellularValidationRetry = this::retryCellularValidation;

    /** 기본 경로 스냅샷(등록 순간의 Network와 다를 수 있음). */
    private boolean mRouteSnapshotReady = false;
    private android.net.Network mRouteSnapshotNetwork = null;
    private int mRouteSnapshotTransport = TRANSPORT_UNKNOWN;
    private String mRouteSnapshotIface = null;
    private boolean mRouteSnapshotValidated = false;
    private ConnectivityManager.NetworkCallback mDefaultNetworkCallback;
    private ConnectivityManager.NetworkCallback mInternetNetworkCallback;

    /**
     * Both registered callbacks share this body; source only prefixes the reason string. A lost
     * network also starts the delayed offline check, and every event goes through the debounced
     * route evaluation.
     */
    private ConnectivityManager.NetworkCallback createRouteEvaluationCallback(String source) {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLinkPropertiesChanged(android.net.Network network, LinkProperties lp) {
                scheduleRouteEvaluation(source + "LinkPropertiesChanged");
            }

            @Override
            public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities nc) {
                scheduleRouteEvaluation(source + "CapabilitiesChanged");
            }

            @Override
            public void onLost(android.net.Network network) {
                scheduleOfflineVerifyAfterPathLoss();
                scheduleRouteEvaluation(source + "Lost");
            }
        };
    }

    /**
     * Removes the delayed offline check if one is queued, and clears the field so a later call
     * does not try to remove it again.
     */
    private void cancelPendingOfflineCheck() {
        if (mPendingOfflineCheck != null) {
            mNetworkCheckHandler.removeCallbacks(mPendingOfflineCheck);
            mPendingOfflineCheck = null;
        }
    }

    /** 다른 망 onLost 직후 최대 0.5초만 지연, 실제 인터넷 여부는 active+INTERNET으로 재확인 */
    private void scheduleOfflineVerifyAfterPathLoss() {
        cancelPendingOfflineCheck();
        mPendingOfflineCheck = () -> {
            mPendingOfflineCheck = null;
            // Checked after the delay rather than when onLost fires, so losing one network while
            // another becomes active does not report offline.
            if (isEffectivelyOffline()) {
                android.util.Log.d("AppActivity", "");
                nativeOnNetworkPathChanged(false);
            } else {
                android.util.Log.d("AppActivity", "");
            }
        };
        mNetworkCheckHandler.postDelayed(mPendingOfflineCheck, NETWORK_OFFLINE_VERIFY_DELAY_MS);
    }

    /** 활성 망이 없거나 INTERNET capability 없으면 오프라인 후보 (지연 후 호출용) */
    private boolean isEffectivelyOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        android.net.Network active = cm.getActiveNetwork();
        if (active == null) {
            return true;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null) {
            return true;
        }
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Any queued evaluation is removed and replaced, so only the last event's reason survives.
     * Example: CapabilitiesChanged at 0 ms and LinkPropertiesChanged at 15 ms give one evaluation
     * at 55 ms, tagged with the second reason.
     */
    private void scheduleRouteEvaluation(String reason) {
        if (mPendingRouteEval != null) {
            mNetworkCheckHandler.removeCallbacks(mPendingRouteEval);
        }
        mPendingRouteEval = () -> evaluateRouteNow(reason);
        mNetworkCheckHandler.postDelayed(mPendingRouteEval, ROUTE_EVAL_DELAY_MS);
    }

    private void evaluateRouteNow(String reason) {
        // Cleared first, marking that no evaluation is queued while this one runs.
        mPendingRouteEval = null;
        applyRouteSnapshotIfChanged(reason);
    }

    /** ConnectivityService 기본 경로: activeNetwork → getAllNetworks 휴리스틱 */
    private android.net.Network resolveDefaultNetwork(ConnectivityManager cm) {
        android.net.Network active = cm.getActiveNetwork();
        if (active != null) {
            return active;
        }
        android.net.Network fallback = null;
        android.net.Network fallbackCellular = null;
        for (android.net.Network net : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            // fallback is overwritten on each match, so the last qualifying network in
            // getAllNetworks order wins.
            fallback = net;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                fallbackCellular = net;
            }
        }
        return fallbackCellular != null ? fallbackCellular : fallback;
    }

    /**
     * UNKNOWN when either argument is null or the network has no capabilities.
     */
    private int getTransportType(ConnectivityManager cm, android.net.Network network) {
        if (cm == null || network == null) {
            return TRANSPORT_UNKNOWN;
        }
        return transportFromCapabilities(cm.getNetworkCapabilities(network));
    }

    /**
     * Null when the network or its LinkProperties is unavailable; the snapshot comparison treats
     * two nulls as the same interface.
     */
    private String getLinkInterfaceName(ConnectivityManager cm, android.net.Network network) {
        if (cm == null || network == null) {
            return null;
        }
        LinkProperties lp = cm.getLinkProperties(network);
        return lp != null ? lp.getInterfaceName() : null;
    }

    /**
     * False for a missing network or missing capabilities, so a vanished network never counts as
     * validated.
     */
    private static boolean isNetworkValidated(ConnectivityManager cm, android.net.Network network) {
        if (cm == null || network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Null-tolerant equality: two nulls are equal and one null is not, so "no network" compared
     * with "no network" counts as unchanged.
     */
    private static boolean networkEquals(android.net.Network a, android.net.Network b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Same null rules as networkEquals, applied to interface names.
     */
    private static boolean stringEquals(String a, String b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * VPN is tested first, so a VPN that also lists Wi-Fi or cellular is classified as VPN. Wi-Fi
     * wins over cellular when both are present, and any other network with capabilities is OTHER.
     */
    private int transportFromCapabilities(NetworkCapabilities caps) {
        if (caps == null) {
            return TRANSPORT_UNKNOWN;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return TRANSPORT_VPN;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return TRANSPORT_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return TRANSPORT_CELLULAR;
        }
        return TRANSPORT_OTHER;
    }

    /**
     * Used only to build log messages.
     */
    private String transportName(int transport) {
        switch (transport) {
            case TRANSPORT_VPN:
                return "";
            case TRANSPORT_WIFI:
                return "wifi";
            case TRANSPORT_CELLULAR:
                return "cellular";
            case TRANSPORT_OTHER:
                return "other";
            default:
                return "unknown";
        }
    }

    /** VPN 유지·WiFi↔셀룰러 등 전환 시 프로세스 소켓을 해당 망에 바인딩 */
    private static void tryBindProcessToNetwork(ConnectivityManager cm, android.net.Network network) {
        try {
            boolean ok = cm.bindProcessToNetwork(network);
            android.util.Log.d("AppActivity", "[Network] bindProcessToNetwork(" + network + ") -> " + ok);
        } catch (Throwable t) {
            android.util.Log.w("AppActivity", "[Network] bindProcessToNetwork failed", t);
        }
    }

    /**
     * Native-facing entry point. It resolves the default network the same way the route evaluation
     * does, then binds the process to it, or clears the binding when none resolves. It returns
     * quietly when no activity exists.
     */
    public static void bindToDefaultNetwork() {
        try {
            AppActivity a = _instance;
            if (a == null) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            android.net.Network active = a.resolveDefaultNetwork(cm);
            tryBindProcessToNetwork(cm, active);
            android.util.Log.d("AppActivity", "[Network] bindToDefaultNetwork from native active=" + active);
        } catch (Throwable t) {
            android.util.Log.w("AppActivity", "[Network] bindToDefaultNetwork failed", t);
        }
    }

    /**
     * Unregisters first, so calling again never leaves duplicate callbacks. One callback watches
     * every network with INTERNET and one watches the system default network. The snapshot is then
     * reset, so the scheduled evaluation records a baseline instead of reporting a change.
     */
    private void registerNetworkPathCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // Clears earlier callbacks and the snapshot before new ones are added.
            unregisterNetworkPathCallback();

            mInternetNetworkCallback = createRouteEvaluationCallback("inet");
            NetworkRequest inetRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(inetRequest, mInternetNetworkCallback);

            mDefaultNetworkCallback = createRouteEvaluationCallback("");
            // The default-network callback uses an empty source prefix, so its reasons read as the
            // bare event names.
            cm.registerDefaultNetworkCallback(mDefaultNetworkCallback);

            mRouteSnapshotReady = false;
            scheduleRouteEvaluation("register");
        } catch (Throwable t) {
            android.util.Log.e("AppActivity", "[Network] registerNetworkPathCallback failed", t);
        }
    }

    /**
     * Cancels all three kinds of pending handler work before touching the system callbacks, so
     * none of it runs after teardown. unregisterNetworkCallback rejects a callback that was never
     * registered, and the catch absorbs that. The snapshot is then reset so the next registration
     * starts fresh.
     */
    private void unregisterNetworkPathCallback() {
        cancelPendingOfflineCheck();
        mNetworkCheckHandler.removeCallbacks(mCellularValidationRetry);
        if (mPendingRouteEval != null) {
            mNetworkCheckHandler.removeCallbacks(mPendingRouteEval);
            mPendingRouteEval = null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (mInternetNetworkCallback != null) {
                    cm.unregisterNetworkCallback(mInternetNetworkCallback);
                }
                if (mDefaultNetworkCallback != null) {
                    cm.unregisterNetworkCallback(mDefaultNetworkCallback);
                }
            }
        } catch (Throwable t) {
            android.util.Log.e("AppActivity", "[Network] unregisterNetworkPathCallback failed", t);
        }
        mInternetNetworkCallback = null;
        mDefaultNetworkCallback = null;
        mRouteSnapshotReady = false;
        mRouteSnapshotNetwork = null;
        mRouteSnapshotTransport = TRANSPORT_UNKNOWN;
        mRouteSnapshotIface = null;
        mRouteSnapshotValidated = false;
    }

    /**
     * Compares the current default route with the stored snapshot. On the first evaluation after
     * registration it only records and binds. On later evaluations, any detected difference
     * rebinds the process and tells native code whether a route exists. The snapshot is then
     * overwritten with the current values whether or not anything changed.
     */
    private void applyRouteSnapshotIfChanged(String reason) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }

        android.net.Network newNet = resolveDefaultNetwork(cm);
        int newTransport = getTransportType(cm, newNet);
        String newIface = getLinkInterfaceName(cm, newNet);
        boolean newValidated = isNetworkValidated(cm, newNet);

        // Baseline: bind to the route found at registration without notifying native code, which
        // has not seen a change yet.
        if (!mRouteSnapshotReady) {
            mRouteSnapshotNetwork = newNet;
            mRouteSnapshotTransport = newTransport;
            mRouteSnapshotIface = newIface;
            mRouteSnapshotValidated = newValidated;
            mRouteSnapshotReady = true;
            android.util.Log.d("AppActivity", "[Network] route snapshot init (" + reason + "): net=" + newNet
                    + "" + transportName(newTransport) + "" + newIface + " validated=" + newValidated);
            tryBindProcessToNetwork(cm, newNet);
            return;
        }

        boolean lostAll = (mRouteSnapshotNetwork != null && newNet == null);
        boolean gainedAny = (mRouteSnapshotNetwork == null && newNet != null);
        boolean sameNet = networkEquals(mRouteSnapshotNetwork, newNet);
        boolean sameIface = stringEquals(mRouteSnapshotIface, newIface);
        // A change of transport class, for example Wi-Fi to cellular, counts even when the Network
        // object and interface name look unchanged.
        boolean transportChanged = newTransport != mRouteSnapshotTransport
                && !(newTransport == TRANSPORT_UNKNOWN && mRouteSnapshotTransport == TRANSPORT_UNKNOWN);
        // Validation flips count only when cellular is on either side. Example: the same Wi-Fi
        // network going from unvalidated to validated triggers nothing, while cellular doing the
        // same triggers a rebind and a report.
        boolean validationChanged = (newTransport == TRANSPORT_CELLULAR
                || mRouteSnapshotTransport == TRANSPORT_CELLULAR)
                && newValidated != mRouteSnapshotValidated;

        if (lostAll || gainedAny || !sameNet || !sameIface || transportChanged || validationChanged) {
            android.util.Log.d("AppActivity", "[Network] route changed (" + reason + "): "
                    + mRouteSnapshotNetwork + "/" + transportName(mRouteSnapshotTransport) + "/"
                    + mRouteSnapshotIface + "" + mRouteSnapshotValidated
                    + " -> "
                    + newNet + "/" + transportName(newTransport) + "/" + newIface + "" + newValidated);

            tryBindProcessToNetwork(cm, newNet);

            // Native code receives only a boolean: true for any route that resolved, including an
            // unvalidated one.
            nativeOnNetworkPathChanged(newNet != null);
            // An unvalidated cellular route is looked at again 450 ms later through
            // retryCellularValidation. That retry then passes through the 40 ms debounce, so a
            // later switch to validated shows up in another evaluation.
            if (newNet != null && newTransport == TRANSPORT_CELLULAR && !newValidated) {
                mNetworkCheckHandler.postDelayed(mCellularValidationRetry, 450);
            }
        }

        // Always overwritten, so the next comparison is against the most recent evaluation and not
        // against the last reported change.
        mRouteSnapshotNetwork = newNet;
        mRouteSnapshotTransport = newTransport;
        mRouteSnapshotIface = newIface;
        mRouteSnapshotValidated = newValidated;
    }

    /**
     * Goes through the normal debounce so it merges with any callback-driven evaluation already
     * queued.
     */
    private void retryCellularValidation() {
        scheduleRouteEvaluation("cellularValidatedRetry");
    }
    // ====== Google Sign-In ======
    private s0.a_2 mGoogleSignInClient;

    public static void requestGoogleSignIn() {
        Log.d("AppActivity", "");
        // Gets the activity by casting Cocos2dxActivity.getContext(), so that context must be this
        // activity.
        AppActivity inst = (AppActivity) Cocos2dxActivity.getContext();
        if (inst != null) {
            Log.d("AppActivity", "");
            inst.startGoogleSignIn();
        }else {
            Log.e("AppActivity", "");
        }
    }

    private void startGoogleSignIn() {
        Log.d("AppActivity",  "");
        // The client exists only if onCreate reached its sign-in setup; otherwise the request is
        // logged and dropped.
        if (mGoogleSignInClient == null) {
            Log.e("AppActivity",  "");
            return;
        }

        Log.d("AppActivity",  "");
        s0.a_2 client = mGoogleSignInClient;
        v0.a_2 clientApi = client.d_2;
        Context clientContext = client.a;
        Intent intent;
        // Every branch builds the same base intent from the client's context and options; only the
        // action differs, and case 3 keeps the intent as built.
        switch (client.b() - 1) {
            case 2:
                t0.h_2.a.a("getFallbackSignInIntent()");
                intent = t0.h_2.a(clientContext, (GoogleSignInOptions) clientApi);
                intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                break;
            case 3:
                intent = t0.h_2.a(clientContext, (GoogleSignInOptions) clientApi);
                break;
            default:
                t0.h_2.a.a("getNoImplementationSignInIntent()");
                intent = t0.h_2.a(clientContext, (GoogleSignInOptions) clientApi);
                intent.setAction("com.google.android.gms.auth.NO_IMPL");
                break;
        }
        Log.d("AppActivity", "");
        // The result returns to onActivityResult under request code 9001.
        startActivityForResult(intent, RC_SIGN_IN);
        Log.d("AppActivity", "");
    }

    public static void openBrowser(String url) {
        // The parsed URI goes to whichever app handles ACTION_VIEW for it; the Cocos2d context is
        // used to start it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Cocos2dxActivity.getContext().startActivity(browserIntent);
    }

    public static void openWebView(String url) {
        // Reads _instance without a null check, so this must only be called after onCreate has
        // run.
        _instance.runOnUiThread(new WebViewOverlay(url));
    }

    /**
     * The retry dialog currently shown, so a new request can dismiss it and the Retry handlers can
     * clear it.
     */
    private static Dialog sAutoUpdateRetryDialog = null;

    // Native callback → C++
    private static native void nativeOnNetworkPathChanged(boolean hasNetwork);
    private static native void nativeOnAutoUpdateRetry();

    /**
     * Static button handler with the same effect as the Retry lambda: dismiss, forget the dialog,
     * notify native code.
     */
    public static void onAutoUpdateRetryClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        sAutoUpdateRetryDialog = null;
        nativeOnAutoUpdateRetry();
    }

    /**
     * Can be called from any thread; all dialog work is posted to the UI thread. Any earlier retry
     * dialog is dismissed first, so at most one is showing. If building the dialog throws, the
     * error is logged and native code is not notified.
     */
    public static void showAutoUpdateRetryDialog(String title, String message) {
        Activity a = _instance;
        if (a == null) {
            return;
        }
        a.runOnUiThread(() -> {
            try {
                // 중복 표시 방지
                if (sAutoUpdateRetryDialog != null) {
                    sAutoUpdateRetryDialog.dismiss();
                    sAutoUpdateRetryDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(a);

                builder.setTitle(title != null ? title : "");
                builder.setMessage(message != null ? message : "");
                // With cancel disabled, the Retry button is the only way to close the dialog, so
                // native code always gets nativeOnAutoUpdateRetry when it closes.
                builder.setCancelable(false); // 바깥 터치 종료 불가(필요하면 true)

                builder.setPositiveButton("Retry", (dialog, which) -> {
                    dialog.dismiss();
                    sAutoUpdateRetryDialog = null;
                    // => C++로 콜백
                    nativeOnAutoUpdateRetry();
                });

                sAutoUpdateRetryDialog = builder.create();
                sAutoUpdateRetryDialog.show();

            } catch (Exception e) {
                Log.e("AppActivity", "showAutoUpdateRetryDialog failed", e);
            }
        });
    }


    /**
     * Runs on the UI thread and asks only when the permission is not yet granted. The answer
     * arrives in onRequestPermissionsResult with the same requestCode. The rationale check only
     * logs and does not change the flow.
     */
    public void requestPermission(final String permission, final int requestCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(AppActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permission)) {
                            Log.d("PermissionDebug", "앱에서 이 권한이 필요한 이유를 사용자에게 설명해야 합니다.");
                        }
                    }

                    Log.d("PermissionDebug", "권한이 거부되었습니다. 권한을 요청합니다.");
                    ActivityCompat.requestPermissions(AppActivity.this, new String[]{permission}, requestCode);
                } else {
                    Log.d("PermissionDebug", "권한이 이미 허용되어 있습니다.");
                }
            }
        });
    }


/////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 시스템정보
    public static long[] getThreadDownloaded() {
        // Returns the live array itself, so callers see the per-slot byte counts change as a
        // download proceeds.
        return threadDownloaded;
    }
    public static void setTotalFileSize(long size) {
        // Overwrites the total that updateProgress uses for native progress and percent;
        // runNativeDownload resets it to 0 at the start of each download.
        totalFileSize = size;
    }
    /** 병렬 다운로드 진행률 보고용 */
    public static void reportProgress(long downloadId) {
        // Lets code that writes threadDownloaded itself push an update through the same 100 ms /
        // 256 KiB throttle.
        updateProgress(downloadId);
    }


    /**
     * Uses the thermal service reading when it is positive; otherwise it reads the first sysfs
     * path that yields a parsable line and scales it by size. Examples: 45000 → 45.0 (above 2000,
     * divided by 1000), 450 → 45.0 (above 200, divided by 10), 45 stays 45.0. Returns -1 when
     * every source fails.
     */
    public static float getDeviceTemperature() {
        // 1) Thermal HAL로 CPU 대표값(°C) 시도
        float hal = readThermalHalCpuCelsius();
        if (hal > 0f) return hal;

        // 2) 실패 시에 기존의 sysfs 폴백 (단위: m°C 또는 dC 가정)
        String[] zones = {
                "/sys/class/thermal/thermal_zone0/temp",
                "/sys/class/hwmon/hwmon0/temp1_input",
                "/sys/devices/virtual/thermal/thermal_zone0/temp"
        };
        for (String path : zones) {
            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                String line = br.readLine();
                if (line != null) {
                    float temp = Float.parseFloat(line);
                    // 단위 자동 보정: 316000(mC) 또는 316(dC)
                    if (temp > 2000f) temp /= 1000f;     // milli-degree -> °C
                    else if (temp > 200f) temp /= 10f;   // deci-degree  -> °C
                    // The first path that parses wins, and the remaining paths are not read.
                    return temp;
                }
            } catch (Exception ignore) {
                // 다음 경로 시도
            }
        }
        return -1f;
    }
    /**
     * Reaches the hidden ServiceManager and IThermalService through reflection. It asks for type-0
     * temperatures first and asks for all temperatures when that call fails or returns an empty
     * array. Any missing class or method, or any denied call, ends in -1.
     */
    private static float readThermalHalCpuCelsius() {
        try {
            Class<?> sm = Class.forName("android.os.ServiceManager");
            Method getService = sm.getMethod("getService", String.class);
            Object binder = getService.invoke(null, "thermalservice");
            if (binder == null) return -1f;

            Class<?> stub = Class.forName("android.os.IThermalService$Stub");
            Method asInterface = stub.getMethod("asInterface", android.os.IBinder.class);
            Object thermal = asInterface.invoke(null, binder);
            if (thermal == null) return -1f;

            // (int)0 == CPU
            Object temps = null;
            try {
                Method w = thermal.getClass().getMethod("getCurrentTemperaturesWithType", int.class);
                temps = w.invoke(thermal, 0);
            } catch (Exception ignore) {}

            // 폴백: 전체 타입 받아 CPU 휴리스틱
            if (temps == null || (temps.getClass().isArray() && java.lang.reflect.Array.getLength(temps) == 0)) {
                Method all = thermal.getClass().getMethod("getCurrentTemperatures");
                temps = all.invoke(thermal);
            }
            return pickCpuTempC(temps);
        } catch (Exception e) {
            return -1f;
        }
    }
    /**
     * Walks the array reflectively. An entry counts as CPU when its type is 0 or its name contains
     * "cpu" in any case. Returns the highest value in (0, 120]: readings 41.2, 47.8 and 250 give
     * 47.8. Returns -1 when nothing qualifies.
     */
    private static float pickCpuTempC(Object arrObj) {
        if (arrObj == null) return -1f;
        float maxCpu = -1f;
        int len = java.lang.reflect.Array.getLength(arrObj);
        for (int i = 0; i < len; i++) {
            Object ti = java.lang.reflect.Array.get(arrObj, i); // TemperatureInfo
            if (ti == null) continue;
            try {
                // int type, String name, float currentValue
                String name = "";
                int type = -1;
                float val = -1f;

                // A getter that is missing or fails leaves its default (type -1, value -1), and a
                // value of -1 can never pass the range filter below.
                try { name = (String) ti.getClass().getMethod("getName").invoke(ti); } catch (Exception ignore) {}
                try { type = (Integer) ti.getClass().getMethod("getType").invoke(ti); } catch (Exception ignore) {}
                try { val  = (Float)  ti.getClass().getMethod("getValue").invoke(ti); } catch (Exception ignore) {}

                // CPU 판단 휴리스틱: type==0 또는 이름에 "cpu" 포함
                if ((type == 0 || (name != null && (name.equalsIgnoreCase("") || name.toLowerCase().contains("cpu"))))) {
                    if (val > maxCpu && val > 0 && val <= 120f) maxCpu = val; // 비상식 범위 필터
                }
            } catch (Exception ignore) {}
        }
        return maxCpu; // 못찾으면 -1
    }
    /** 기기 열 상태(열 제한) */
    public static int getDeviceThermalStatus() {
        // Returns PowerManager's current thermal status constant on API 29 and later. It returns
        // -1 when there is no context or PowerManager, on older releases, or on any exception.
        try {
            android.content.Context app = Cocos2dxActivity.getContext();
            if (app == null) return -1;
            android.os.PowerManager pm = (android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE);
            if (pm == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return -1;
            return pm.getCurrentThermalStatus();
        } catch (Exception ignore) {}
        return -1;
    }
    /**
     * Blocks the calling thread about 360 ms between two reads of the aggregate cpu line in
     * /proc/stat. Busy time sums fields 1–3 and 5–7 (user, nice, system, iowait, irq, softirq) and
     * idle is field 4. The result is 100·Δbusy/(Δbusy+Δidle); for example, busy +300 ticks and
     * idle +700 gives 30.0. Returns -1 on I/O errors.
     */
    public static float getCpuUsage() {
        try {
            // 첫 번째 측정
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String line = reader.readLine();
            reader.close();
            String[] tokens = line.split("\\s+");

            long idle1 = Long.parseLong(tokens[4]);
            long total1 = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2]) + Long.parseLong(tokens[3]) + 
                         Long.parseLong(tokens[5]) + Long.parseLong(tokens[6]) + Long.parseLong(tokens[7]);
            
            try {Thread.sleep(360);
            } catch (Exception e) {}

            // 두 번째 측정
            reader = new RandomAccessFile("/proc/stat", "r");
            line = reader.readLine();
            reader.close();
            tokens = line.split("\\s+");

            long idle2 = Long.parseLong(tokens[4]);
            long total2 = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2]) + Long.parseLong(tokens[3]) + 
                         Long.parseLong(tokens[5]) + Long.parseLong(tokens[6]) + Long.parseLong(tokens[7]);

            // 차이 계산
            long totalDiff = total2 - total1;
            long idleDiff = idle2 - idle1;

            return 100 * (float)(totalDiff) / (totalDiff + idleDiff);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Samples this process's utime, stime, cutime and cstime (indices 13–16 after splitting)
     * together with the total of all /proc/stat cpu columns, 500 ms apart. Example: the process
     * gains 40 ticks while the system gains 400, giving 10.0. The total covers every core, so one
     * saturated core out of eight reads about 12.5. Blocks the caller and returns -1 on any error.
     */
    public static float getAppCpuUsage() {
        try {
            int pid = android.os.Process.myPid();

            // 1st sample
            String[] stat1 = readStat("/proc/" + pid + "/stat");
            long proc1 = Long.parseLong(stat1[13]) + Long.parseLong(stat1[14])
                       + Long.parseLong(stat1[15]) + Long.parseLong(stat1[16]);
            long sys1  = readSysStat();

            Thread.sleep(500);

            // 2nd sample
            String[] stat2 = readStat("/proc/" + pid + "/stat");
            long proc2 = Long.parseLong(stat2[13]) + Long.parseLong(stat2[14])
                       + Long.parseLong(stat2[15]) + Long.parseLong(stat2[16]);
            long sys2  = readSysStat();

            long procDiff = proc2 - proc1;
            long sysDiff  = sys2  - sys1;

            return (procDiff / (float) sysDiff) * 100f;
        } catch (Exception e) {
            e.printStackTrace();
            return -1f;
        }
    }

    /**
     * Reads only the first line of the file and splits it on whitespace.
     */
    private static String[] readStat(String path) throws IOException {
        RandomAccessFile r = new RandomAccessFile(path, "r");
        String line = r.readLine();
        r.close();
        return line.split("\\s+");
    }

    /**
     * Adds every column after the "cpu" label, idle included, giving total ticks across all cores
     * since boot.
     */
    private static long readSysStat() throws IOException {
        RandomAccessFile r = new RandomAccessFile("/proc/stat", "r");
        String line = r.readLine();
        r.close();
        String[] cpu = line.split("\\s+");

        long sum = 0L;
        for (int i = 1; i < cpu.length; i++) {
            sum += Long.parseLong(cpu[i]);
        }
        return sum;
    }

    public static float getBatteryTemperature() {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = Cocos2dxActivity.getContext().registerReceiver(null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryStatus != null) {
            int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2 °C.
            return temp / 10f; // Android에서는 온도가 십분의 일도 단위로 제공
        }
        return -1;
    }

    public static long getFileSize(String filePath) {
        // Returns the length in bytes, or -1 when the path does not exist.
        java.io.File file = new java.io.File(filePath);
        if (file.exists()) {
            return file.length();
        }
        return -1;
    }
    // ===== 화면 밝기 조절 (Android) ===========================================
    public static void setScreenBrightness(final float brightness) {
        // The value goes to the window's screenBrightness on the UI thread. 0.0–1.0 overrides the
        // screen brightness, and a negative value such as -1 hands control back to the system
        // setting.
        final AppActivity me = (AppActivity) Cocos2dxActivity.getContext();
        me.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (me == null || me.getWindow() == null) return;
                Window window = me.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = brightness;  // 0.0f ~ 1.0f
                window.setAttributes(lp);
            }
        });
    }

    /**
     * Must run on the UI thread. It detaches the overlay root and clears every view reference, so
     * updateUpdateOverlay rebuilds the overlay on its next call; it does nothing when no overlay
     * is shown.
     */
    private static void removeUpdateOverlay(AppActivity a) {
        if (updateOverlayView == null) return;

        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        decor.removeView(updateOverlayView);

        updateOverlayView = null;
        updateStatusText = null;
        updateCurrentText = null;
        updateCurrentBar = null;
        updateOverallText = null;
        updateOverallBar = null;
    }

    public static void showUpdateOverlay() {
        AppActivity a = getInstance();
        if (a == null) return;
        // createUpdateOverlay returns early if an overlay exists, so repeated calls keep a single
        // overlay.
        a.runOnUiThread(() -> createUpdateOverlay(a));
    }
    public static void hideUpdateOverlay() {
        AppActivity a = getInstance();
        if (a == null) return;
        a.runOnUiThread(() -> removeUpdateOverlay(a));
    }
    /**
     * Builds a card dialog in code: title and message above a hairline, then two equal-width
     * buttons. Any consent dialog already shown is dismissed first. Cancel and OK go to
     * handleConsentDeclined and handleConsentAccepted, which dismiss the dialog and notify native
     * code. The dialog cannot be cancelled, so one of the two buttons must be pressed.
     */
    public static void showDownloadConsentDialog(String title, String message, String okText, String cancelText) {
        AppActivity a = getInstance();
        if (a == null) return;

        a.runOnUiThread(() -> {
            try {
                if (sDownloadConsentDialog != null) {
                    sDownloadConsentDialog.dismiss();
                    sDownloadConsentDialog = null;
                }

                // ── 카드 루트 ─────────────────────────────────────────
                LinearLayout root = new LinearLayout(a);
                root.setOrientation(LinearLayout.VERTICAL);
                // 14 dp corners with no stroke. setClipToOutline then clips the children,
                // including pressed button backgrounds, to the rounded shape.
                root.setBackground(roundedBg(0xFFF7F7F7, 14, 0, 0, a));
                root.setClipToOutline(true);

                // ── 텍스트 영역 ───────────────────────────────────────
                LinearLayout textArea = new LinearLayout(a);
                textArea.setOrientation(LinearLayout.VERTICAL);
                textArea.setPadding(dp(a,16), dp(a,20), dp(a,16), dp(a,18));
                textArea.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView tvTitle = new TextView(a);
                tvTitle.setText(title != null ? title : "");
                tvTitle.setTextColor(0xFF000000);
                tvTitle.setTextSize(17f);
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textArea.addView(tvTitle);

                TextView tvMsg = new TextView(a);
                tvMsg.setText(message != null ? message : "");
                tvMsg.setTextColor(0xCC3C3C43);
                tvMsg.setTextSize(13f);
                tvMsg.setGravity(Gravity.CENTER);
                tvMsg.setLineSpacing(dp(a,2), 1f);
                LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                msgParams.topMargin = dp(a,5);
                tvMsg.setLayoutParams(msgParams);
                textArea.addView(tvMsg);

                root.addView(textArea);

                // ── 구분선 (가로) ─────────────────────────────────────
                View hDivider = new View(a);
                hDivider.setBackgroundColor(0x33787880);
                // Height 1 is in pixels, not dp, so the divider is one physical pixel on every
                // density.
                hDivider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                root.addView(hDivider);

                // ── 버튼 행 ───────────────────────────────────────────
                LinearLayout btnRow = new LinearLayout(a);
                btnRow.setOrientation(LinearLayout.HORIZONTAL);
                btnRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(a,45)));

                // Cancel 버튼 (왼쪽)
                Button btnCancel = new Button(a);
                btnCancel.setText((cancelText != null && !cancelText.isEmpty()) ? cancelText : "Cancel");
                btnCancel.setAllCaps(false);
                btnCancel.setTextColor(0xFF007AFF);
                btnCancel.setTextSize(17f);
                // Minimum sizes and padding are zeroed so the Button theme's default minimums
                // cannot make it taller than the 45 dp row.
                btnCancel.setMinWidth(0);
                btnCancel.setMinHeight(0);
                btnCancel.setMinimumWidth(0);
                btnCancel.setMinimumHeight(0);
                btnCancel.setPadding(0, 0, 0, 0);
                btnCancel.setBackground(iosButtonBg(0x1F787880));
                // Width 0 with weight 1 on both buttons splits the row equally in the space left
                // after the 1 px divider.
                LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                btnCancel.setLayoutParams(cancelParams);
                btnCancel.setOnClickListener(v -> handleConsentDeclined(v));
                btnRow.addView(btnCancel);

                // 세로 구분선
                View vDivider = new View(a);
                vDivider.setBackgroundColor(0x33787880);
                vDivider.setLayoutParams(new LinearLayout.LayoutParams(1,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                btnRow.addView(vDivider);

                // OK 버튼 (오른쪽, 진행 버튼 스타일 — bold)
                Button btnOk = new Button(a);
                btnOk.setText((okText != null && !okText.isEmpty()) ? okText : "");
                btnOk.setAllCaps(false);
                btnOk.setTextColor(0xFF007AFF);
                btnOk.setTextSize(17f);
                btnOk.setTypeface(Typeface.DEFAULT_BOLD);
                btnOk.setMinWidth(0);
                btnOk.setMinHeight(0);
                btnOk.setMinimumWidth(0);
                btnOk.setMinimumHeight(0);
                btnOk.setPadding(0, 0, 0, 0);
                btnOk.setBackground(iosButtonBg(0x1F787880));
                LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                btnOk.setLayoutParams(okParams);
                btnOk.setOnClickListener(v -> handleConsentAccepted(v));
                btnRow.addView(btnOk);

                root.addView(btnRow);

                // ── Dialog 생성 ───────────────────────────────────────
                Dialog dlg = new Dialog(a);
                // requestWindowFeature must come before setContentView, or the dialog window
                // rejects it.
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(root);
                dlg.setCancelable(false);

                if (dlg.getWindow() != null) {
                    // A transparent window background lets only the rounded card show, without the
                    // default dialog frame.
                    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    int screenW = a.getResources().getDisplayMetrics().widthPixels;
                    // Example: a screen 1080 px wide at density 2.75 gives 928 px for 86% and 825
                    // px for 300 dp, so the dialog is 825 px wide.
                    int dlgW = Math.min((int)(screenW * 0.86f), dp(a,300));
                    dlg.getWindow().setLayout(dlgW, WindowManager.LayoutParams.WRAP_CONTENT);
                }

                // Stored before show so the button handlers and the next call can find and dismiss
                // this dialog.
                sDownloadConsentDialog = dlg;
                dlg.show();
            } catch (Exception e) {
                Log.e("AppActivity", "showDownloadConsentDialog failed", e);
            }
        });
    }

    private static Dialog sDownloadConsentDialog = null;

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5 px, and adding 0.5 before
     * truncation gives 6.
     */
    private static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private static GradientDrawable roundedBg(int color, int radiusDp, int strokeDp,
                                               int strokeColor, Context ctx) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setCornerRadius(dp(ctx, radiusDp));
        // The stroke is applied only for a positive width, so the 0 passed by the consent dialog
        // draws no border.
        if (strokeDp > 0) {
            gd.setStroke(dp(ctx, strokeDp), strokeColor);
        }
        return gd;
    }

    private static Drawable iosButtonBg(int pressedColor) {
        StateListDrawable sl = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything. The pressed entry must therefore come first, or its color would never show.
        sl.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        sl.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return sl;
    }

    /**
     * Public static aliases that forward to the private handlers.
     */
    public static void onConsentAccepted(View btn) { handleConsentAccepted(btn); }
    public static void onConsentDeclined(View btn) { handleConsentDeclined(btn); }
    private static void handleConsentAccepted(View v) {
        // Dismissed and cleared before the native call. If native code opens a new consent dialog
        // during the callback, its stored reference is not then cleared.
        if (sDownloadConsentDialog != null) sDownloadConsentDialog.dismiss();
        sDownloadConsentDialog = null;
        nativeOnDownloadConsentAccepted();
    }

    private static void handleConsentDeclined(View v) {
        if (sDownloadConsentDialog != null) sDownloadConsentDialog.dismiss();
        sDownloadConsentDialog = null;
        nativeOnDownloadConsentDeclined();
    }

    private static native void nativeOnDownloadConsentAccepted();
    private static native void nativeOnDownloadConsentDeclined();
    public static void clearUpdateCaches() {
        AppActivity a = getInstance();
        if (a == null) return;

        // Deletion runs on the UI thread, so it holds that thread for as long as the cache takes
        // to clear.
        a.runOnUiThread(() -> deleteUpdateCaches(a));
    }

    /**
     * Empties the internal cache directory and, when present, the external one; the directories
     * themselves remain. Any error is logged and the rest of the work is skipped.
     */
    private static void deleteUpdateCaches(AppActivity a) {
        try {
            // 1) 기본 cache 폴더
            deleteDirContents(a.getCacheDir());

            // 2) 외부 cache 폴더 (있으면)
            File extCache = a.getExternalCacheDir();
            if (extCache != null) {
                deleteDirContents(extCache);
            }
        } catch (Exception e) {
            Log.e("AppActivity", "[UpdateCache] clearUpdateCaches error: " + e.getMessage());
        }
    }

    /**
     * Depth-first: a directory's children are deleted before the directory, because File.delete
     * fails on a non-empty directory. Each failure is ignored so one stuck entry does not stop the
     * rest; listFiles returns null for an unreadable directory.
     */
    private static void deleteDirContents(File dir) {
        if (dir == null || !dir.exists()) return;

        File[] children = dir.listFiles();
        if (children == null) return;

        for (File f : children) {
            try {
                if (f.isDirectory()) {
                    deleteDirContents(f);
                }
                // 파일/빈 디렉토리 삭제
                f.delete();
            } catch (Exception e) {
                // 삭제 실패는 무시
            }
        }
    }

    /**
     * @param currentName   지금 받고 있는 파일 이름 (예: "CONTENT/scene_main.bundle")
     * @param currentPerc   현재 파일 진행도 0~100 (%)
     * @param overallPerc   전체 진행도 0~100 (%)
     * @param currentMB     현재 파일 다운로드된 용량 (MB) - 예: 12.3f
     * @param totalMB       현재 파일 전체 용량 (MB)      - 예: 250.0f
     */
    public static void updateUpdateOverlay(String currentName,
                                         float currentPerc,
                                         float overallPerc,
                                         float currentMB,
                                         float totalMB,
                                         float speedMBps,
                                         float etaSec,
                                         String message) {
        // Posts to the UI thread, creating the overlay if needed. The current-file percentage is
        // clamped to 0–100. The overall percentage is clamped and never allowed to go down while
        // the overlay lives. Both bars have max 1000, so each percentage is shown at 0.1%
        // resolution.
        Activity act = _instance;
        if (act == null) return;

        act.runOnUiThread(() -> {
            // 혹시 오버레이 아직 안 만들어졌으면 생성
            if (updateOverlayView == null) {
                // This already runs on the UI thread, so the runOnUiThread inside
                // showUpdateOverlay runs createUpdateOverlay at once and the check below sees the
                // result.
                showUpdateOverlay();
            }
            if (updateOverlayView == null) {
                // 생성 실패한 경우 방어
                return;
            }

            // --- 입력 정리 ---

            float cur = clamp01(currentPerc / 100f) * 100f; // 그대로 % 값 (0~100)
            // Clamping through 0–1 maps 150 to 100 and -5 to 0.
            float clamped = clamp01(overallPerc / 100f) * 100f;

            // Holds the highest overall value seen: 40 followed by 35 still shows 40.
            // createUpdateOverlay resets the floor to 0 for each new overlay.
            if (clamped < lastOverallPercent) {
                clamped = lastOverallPercent;
            }

            lastOverallPercent = clamped;


            // 각 UI 조각이 null이 아닐 때만 업데이트
            if (updateStatusText != null && message != null) {
                updateStatusText.setText(message);
            }

            if (updateCurrentText != null) {
                String name = (currentName != null) ? currentName : "";
                updateCurrentText.setText(
                        String.format("File: %s - %.1f%% (%.1f / %.1f MB)",
                                name,
                                cur,          // %
                                currentMB,    // MB
                                totalMB       // MB
                        )
                );
            }

            if (updateCurrentBar != null) {
                // The bar max is 1000, so 37.5% becomes 375.
                updateCurrentBar.setProgress((int)(cur * 10));
            }

            if (updateOverallText != null) {
                updateOverallText.setText(
                        String.format("Total: %.1f%%",
                                lastOverallPercent
                        )
                );
            }

            if (updateOverallBar != null) {
                // 62.4% overall gives (0.624 × 1000) = 624.
                int barVal = (int)((lastOverallPercent / 100f) * 1000);
                updateOverallBar.setProgress(barVal);
            }
        });
    }
    // 0.0~1.0 범위로 자르는 helper
    private static float clamp01(float v) {
        return (v < 0f) ? 0f : (v > 1f) ? 1f : v;
    }

    /**
     * The monotonic floor for overall progress; only createUpdateOverlay resets it.
     */
    private static float lastOverallPercent = 0f;

    /**
     * The overlay root and its parts, set by createUpdateOverlay and cleared by
     * removeUpdateOverlay; all are touched only on the UI thread.
     */
    private static View updateOverlayView = null;
    private static TextView updateStatusText = null;
    private static TextView updateCurrentText = null;
    private static ProgressBar updateCurrentBar = null;
    private static TextView updateOverallText = null;
    private static ProgressBar updateOverallBar = null;
    /**
     * Must run on the UI thread. It adds a full-screen transparent layer to the decor view, with a
     * bottom panel holding status text, current-file text and bar, and overall text and bar. The
     * decor view is cast to FrameLayout. It returns early when an overlay already exists, and each
     * new overlay resets the overall floor to 0.
     */
    private static void createUpdateOverlay(AppActivity a) {
        if (updateOverlayView != null) return; // 이미 있음

        FrameLayout decor = (FrameLayout) a.getWindow().getDecorView();

        // 투명 배경
        FrameLayout root = new FrameLayout(a);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        root.setBackgroundColor(0x00000000); // 필요하면 0x80000000로 살짝 어둡게

        // 하단 정보 패널
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(a,16), dp(a,8), dp(a,16), dp(a,16));
        panel.setBackgroundColor(0x00000000);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        panelParams.gravity = Gravity.BOTTOM;
        panel.setLayoutParams(panelParams);

        // 상태 텍스트
        updateStatusText = new TextView(a);
        updateStatusText.setTextColor(0xFFFFFFFF);
        updateStatusText.setTextSize(14f);
        updateStatusText.setText("");
        panel.addView(updateStatusText);

        // 현재 파일 텍스트
        updateCurrentText = new TextView(a);
        updateCurrentText.setTextColor(0xFFFFFFFF);
        updateCurrentText.setTextSize(13f);
        updateCurrentText.setText("");
        panel.addView(updateCurrentText);

        // 현재 파일 progress bar
        updateCurrentBar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        // Max 1000 gives 0.1% steps; updateUpdateOverlay multiplies percentages by 10 to match.
        updateCurrentBar.setMax(1000);
        updateCurrentBar.setProgress(0);
        LinearLayout.LayoutParams curBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(a,12)
        );
        curBarLp.topMargin = dp(a,4);
        updateCurrentBar.setLayoutParams(curBarLp);
        panel.addView(updateCurrentBar);

        // 전체 진행률 텍스트
        updateOverallText = new TextView(a);
        updateOverallText.setTextColor(0xFFFFFFFF);
        updateOverallText.setTextSize(13f);
        updateOverallText.setText("");
        LinearLayout.LayoutParams ovTextLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ovTextLp.topMargin = dp(a,10);
        updateOverallText.setLayoutParams(ovTextLp);
        panel.addView(updateOverallText);

        // 전체 진행률 progress bar
        updateOverallBar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        updateOverallBar.setMax(1000);
        updateOverallBar.setProgress(0);
        LinearLayout.LayoutParams ovBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(a,12)
        );
        ovBarLp.topMargin = dp(a,4);
        updateOverallBar.setLayoutParams(ovBarLp);
        panel.addView(updateOverallBar);

        root.addView(panel);

        // 실제로 Android View로 올리기
        decor.addView(root);

        updateOverlayView = root;
        lastOverallPercent = 0f;
    }

    /**
     * Sizes the per-slot progress and buffer arrays; updateProgress always sums all 8 slots,
     * whatever number of parts a download uses.
     */
    private static final int NUM_THREADS = 8;                   // 세그먼트 = 스레드 개수
    private static final long MAX_MEMORY_BUFFER_SIZE = 200L * 1024 * 1024;      // 200MB
    /**
     * A single thread runs queued downloads one after another, and isDownloading makes
     * startNativeDownload refuse a second one while the first runs.
     */
    private static ExecutorService downloadExecutor = Executors.newSingleThreadExecutor(); // 다운로드 전용
    private static OkHttpClient okHttpClient = null;            // OkHttp 클라이언트 (재사용)
    /**
     * volatile so the flag that the executor thread clears is seen by callers of
     * startNativeDownload on other threads.
     */
    private static volatile boolean isDownloading = false;      // 다운로드 진행 중 플래그
    /**
     * Increased before each new download, so the first id handed out is 1.
     */
    private static volatile long currentDownloadId = 0;         // 현재 다운로드 ID

    // 병렬 다운로드를 위한 스레드별 진행 상태 추적
    private static long[] threadDownloaded = new long[NUM_THREADS];
    private static long totalFileSize = 0;
    private static int lastLoggedPercent = -1;                  // 마지막으로 기록한 진행률(%)
    private static long downloadStartTime = 0;
    /**
     * Time and byte count of the last progress forwarded to native code; the 100 ms / 256 KiB
     * throttle compares against these.
     */
    private static long lastProgressCbMs = 0;                   // 스로틀: 마지막 콜백 시각
    private static long lastProgressCbBytes = 0;                // 스로틀: 마지막 콜백 바이트
    /**
     * volatile so the double-checked initialization in getCronetEngine publishes a fully built
     * engine.
     */
    private static volatile org.chromium.net.CronetEngine sCronet = null;

    // 메모리 버퍼 방식 파트 다운로드용
    private static byte[][] threadBuffers = new byte[NUM_THREADS][];
    private static long[] threadStartByte = new long[NUM_THREADS];
    private static int[] threadActualSize = new int[NUM_THREADS];

    /**
     * Lazy, double-checked: the volatile read skips locking once the engine exists, and the second
     * check under the class lock stops two threads from building two engines. It blocks on
     * Tasks.await until installSource completes, which Tasks.await refuses on the main thread. Any
     * failure returns null without being cached, so the next call tries again.
     */
    private static org.chromium.net.CronetEngine getCronetEngine() {
        AppActivity a = getInstance();
        if (a == null) return null;
        if (sCronet != null) return sCronet;
        synchronized (AppActivity.class) {
            if (sCronet != null) return sCronet;
            try {
                // Cronet 프로바이더 설치 후 완료까지 대기
                TaskCompletionSource<Void> installSource = new TaskCompletionSource<>();
                Task<Void> installTask = installSource.getTask();
                boolean providerInstalled;
                synchronized (m1.a_2.b) {
                    providerInstalled = m1.a_2.c != null;
                }
                // The check of m1.a_2.c happens under the lock on m1.a_2.b. When it is non-null
                // the task is completed at once; otherwise a new thread is handed installSource.
                if (providerInstalled) {
                    installSource.setResult(null);
                } else {
                    new Thread(new m1.b_2(a, installSource, 0)).start();
                }
                Tasks.await(installTask);
                // HTTP/2 on and QUIC off for every request made through this engine.
                sCronet = new org.chromium.net.CronetEngine.Builder(a)
                        .enableHttp2(true)
                        .enableQuic(false)
                        .build();
                Log.d(TAG, "[Cronet] Engine ready");
                return sCronet;
            } catch (Throwable t) {
                Log.w(TAG, "[Cronet] Not available, fallback to HttpURLConnection: " + t);
                sCronet = null;
                return null;
            }
        }
    }

    /**
     * Sends GET with Range: bytes=0-0 and waits on the latch with no timeout, so it returns only
     * after the callback counts the latch down. An error left in err is rethrown wrapped. The
     * single-thread executor is created per probe and shut down afterwards.
     */
    private static RangeProbeResult cronetProbeRange(org.chromium.net.CronetEngine engine, String url) throws Exception {
        RangeProbeResult r = new RangeProbeResult();
        r.rangeSupported = false;
        r.totalSize = 0L;

        CountDownLatch latch = new CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<Throwable> err = new java.util.concurrent.atomic.AtomicReference<>(null);
        ExecutorService ex = java.util.concurrent.Executors.newSingleThreadExecutor();

        org.chromium.net.UrlRequest.Builder b = engine
                .newUrlRequestBuilder(url, new CronetRangeProbeCallback(r, err, latch), ex)
                .setHttpMethod("GET")
                .addHeader("Range", "bytes=0-0")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android) CronetProbe/1.0");
        b.build().start();
        latch.await();
        ex.shutdown();

        Throwable t = err.get();
        if (t != null) throw new Exception(t);
        return r;
    }

    /**
     * Streams a single GET to destPath with redirects followed and 30 s connect and read timeouts;
     * any non-2xx status throws. Each 64 KiB chunk is written, counted in slot 0 and passed to
     * updateProgress. Streams and the connection are closed in finally, and a partly written file
     * is left in place on failure.
     */
    private static void downloadHttpUrlConnection(String urlStr, String destPath, long downloadId) throws Exception {
        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) NativeDownload/1.0");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

            long total = -1L;
            try { total = conn.getContentLengthLong(); } catch (Throwable ignored) {}
            // An unknown length (-1) is stored as 0, which updateProgress treats as "no
            // percentage".
            totalFileSize = (total > 0) ? total : 0;

            input = new BufferedInputStream(conn.getInputStream(), 64 * 1024);
            fos = new FileOutputStream(new File(destPath));
            long written = 0;
            byte[] buf = new byte[65536];
            int read;
            while ((read = input.read(buf)) >= 0) {
                if (read == 0) continue;
                fos.write(buf, 0, read);
                written += read;
                // Only slot 0 is used. runNativeDownload zeroes all slots first, so the summed
                // total equals the bytes written.
                threadDownloaded[0] = written;
                updateProgress(downloadId);
            }
            fos.flush();
        } finally {
            try { if (input != null) input.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Tries the multi-part path first. When that returns false or throws, it streams one request
     * to destPath through CronetStreamCallback and waits on the latch with no timeout. If the
     * callback left an error in err, the output file is deleted and the error is rethrown wrapped.
     */
    private static void downloadCronet(org.chromium.net.CronetEngine engine, String urlStr, String destPath, long downloadId) throws Exception {
        Log.d(TAG, "[Cronet] GET " + urlStr);
        if (urlStr != null && urlStr.endsWith("")) {
            try {
                if (downloadCronetMultiPartPak(engine, urlStr, destPath, downloadId)) return;
            } catch (Throwable e) {
                Log.w(TAG, "[Cronet] Multi-part failed, fallback to single: " + e);
            }
        }

        CountDownLatch latch = new CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<Throwable> err = new java.util.concurrent.atomic.AtomicReference<>(null);
        java.util.concurrent.atomic.AtomicReference<Long> written = new java.util.concurrent.atomic.AtomicReference<>(0L);

        File out = new File(destPath);
        FileOutputStream fos = new FileOutputStream(out);
        java.nio.channels.FileChannel ch = fos.getChannel();
        ExecutorService ex = java.util.concurrent.Executors.newSingleThreadExecutor();

        org.chromium.net.UrlRequest.Builder b = engine
            .newUrlRequestBuilder(urlStr, new CronetStreamCallback(
                ch,
                written,
                downloadId,
                err,
                fos,
                latch
            ), ex)
            .setHttpMethod("GET")
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android) CronetDownload/1.0");

        org.chromium.net.UrlRequest req = b.build();
        req.start();
        latch.await();
        ex.shutdown();

        Throwable t = err.get();
        if (t != null) {
            try { out.delete(); } catch (Throwable ignored) {}
            throw new Exception(t);
        }
    }

    /**
     * Returns false so the caller streams one request when the probe reports no range support, an
     * unknown size, or a size under 8 MiB. Otherwise the file is pre-sized and ranged requests run
     * in parallel, all writing through one FileChannel. The method waits for every part, flushes
     * and closes the file, and deletes it and throws if any part recorded an error.
     */
    private static boolean downloadCronetMultiPartPak(org.chromium.net.CronetEngine engine, String urlStr, String destPath, long downloadId) throws Exception {
        RangeProbeResult probe = cronetProbeRange(engine, urlStr);
        if (!probe.rangeSupported || probe.totalSize <= 0) {
            Log.d(TAG, "[Cronet] Range not supported or unknown size; single download");
            return false;
        }
        if (probe.totalSize < (8L * 1024 * 1024)) return false;
        // Example: 104,857,600 bytes (100 MiB) is at least 64 MiB, so 6 parts; 20 MiB gives 4.
        int parts = (probe.totalSize >= (64L * 1024 * 1024)) ? 6 : 4;
        Log.d(TAG, "[Cronet] Multi-part parts=" + parts + " sizeMB=" + (probe.totalSize / 1024 / 1024));

        File out = new File(destPath);
        try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            // The file is pre-sized to the full length so each part writes at its own offset
            // inside it.
            raf.setLength(probe.totalSize);
        }
        final RandomAccessFile raf2 = new RandomAccessFile(out, "rw");
        final java.nio.channels.FileChannel ch = raf2.getChannel();
        totalFileSize = probe.totalSize;
        // Progress state is reset so the summed count reflects only this download and the throttle
        // lets the first update through.
        for (int i = 0; i < NUM_THREADS; i++) threadDownloaded[i] = 0;
        lastLoggedPercent = -1; lastProgressCbMs = 0; lastProgressCbBytes = 0;
        // One count per part; the catch below counts down for a part whose request could not be
        // started.
        CountDownLatch latch = new CountDownLatch(parts);
        java.util.concurrent.atomic.AtomicReference<Throwable> err = new java.util.concurrent.atomic.AtomicReference<>(null);
        long[] ranged = new long[parts];
        // One pool starts the requests and a separate pool is given to Cronet as the callback
        // executor; both are shut down after the latch opens.
        ExecutorService kick = Executors.newFixedThreadPool(parts);
        ExecutorService cb = Executors.newFixedThreadPool(parts);
        for (int p = 0; p < parts; p++) {
            final int partIdx = p;
            // Integer split with contiguous ranges. For 104,857,600 bytes in 6 parts: part 0 is
            // 0–17,476,265, part 1 starts at 17,476,266, and the last part ends at 104,857,599, so
            // every byte is requested once.
            final long start = (probe.totalSize * partIdx) / parts;
            final long end = (partIdx == parts - 1) ? (probe.totalSize - 1) : ((probe.totalSize * (partIdx + 1)) / parts - 1);
            kick.execute(() -> {
                try {
                    org.chromium.net.UrlRequest.Builder b2 = engine
                        .newUrlRequestBuilder(urlStr, new CronetPartCallback(
                            start,
                            err,
                            ch,
                            ranged,
                            partIdx,
                            parts,
                            downloadId,
                            latch
                        ), cb)
                        .setHttpMethod("GET")
                        .addHeader("Range", "bytes=" + start + "-" + end)
                        .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android) CronetRange/1.0");
                    b2.build().start();
                } catch (Throwable t) {
                    // Keeps only the first error: compareAndSet succeeds while err is null;
                    // otherwise an error is already stored and the loop exits.
                    while (true) {
                        if (err.compareAndSet(null, t)) break;
                        if (err.get() != null) break;
                    }
                    latch.countDown();
                }
            });
        }
        // No timeout: this waits until every part has counted down.
        latch.await();
        kick.shutdown();
        cb.shutdown();
        // force(true) pushes the written bytes to storage before the file is reported to native
        // code.
        try { ch.force(true); } catch (Throwable ignored) {}
        try { ch.close(); } catch (Throwable ignored) {}
        try { raf2.close(); } catch (Throwable ignored) {}

        Throwable t = err.get();
        if (t != null) {
            try { out.delete(); } catch (Throwable ignored) {}
            throw new Exception(t);
        }
        return true;
    }

    /**
     * 네이티브 다운로드 시작 함수
     * @param url 다운로드할 URL
     * @param destPath 저장할 파일 경로
     * @return 다운로드 ID (-1이면 이미 다운로드 중)
     */
    public static long startNativeDownload(String url, String destPath) {
        // Returns -1 while a download is running. Otherwise it takes the next id, marks the
        // download busy and queues it. The outcome reaches native code through
        // nativeOnDownloadSuccess or nativeOnDownloadError with that id.
        if (isDownloading) {
            Log.w(TAG, "[Download] Already downloading, please wait...");
            return -1; // 이미 다운로드 중
        }

        final long downloadId = ++currentDownloadId;
        isDownloading = true;

        downloadExecutor.execute(() -> {runNativeDownload(destPath, url, downloadId);});

        return downloadId;
    }

    /**
     * Runs on downloadExecutor. It resets progress, creates parent directories, then uses Cronet
     * for non-https URLs when an engine is available and HttpURLConnection otherwise. Any failure
     * gets exactly one more HttpURLConnection attempt. isDownloading is cleared in finally on
     * every outcome, so the next startNativeDownload is accepted.
     */
    private static void runNativeDownload(String destPath, String url, long downloadId) {
        try {
            downloadStartTime = System.currentTimeMillis();
            // 진행률 상태 초기화
            for (int i = 0; i < NUM_THREADS; i++) { threadDownloaded[i] = 0; }
            lastLoggedPercent = -1;
            lastProgressCbMs = 0;
            lastProgressCbBytes = 0;
            totalFileSize = 0;
            
            // 디렉토리 생성
            File tempFile = new File(destPath);
            File dir = tempFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // HTTPS는 Cronet을 거치지 않고 HttpURLConnection으로 처리
            boolean preferPlainHttp = (url != null && url.startsWith("https://"));

            org.chromium.net.CronetEngine engine = null;
             try {
             if (!preferPlainHttp) engine = getCronetEngine();
            if (engine != null) {
                 downloadCronet(engine, url, destPath, downloadId);
            } else {
                    downloadHttpUrlConnection(url, destPath, downloadId);
                }
            } catch (Throwable eCronet) {
                Log.w(TAG, "[NativeDownload] Primary path failed, fallback to HttpURLConnection: " + eCronet);
                downloadHttpUrlConnection(url, destPath, downloadId);
            }

            // 다운로드 성공
            try {
                // An exception from the native success callback is swallowed, so a completed
                // download is never also reported as an error.
                nativeOnDownloadSuccess(downloadId, destPath);
            } catch (Exception e) {}
            
        } catch (Exception e) {
            e.printStackTrace();
            // 다운로드 실패
            try {
                // The error code is always -1; the exception message is the only detail passed on.
                nativeOnDownloadError(downloadId, -1, e.getMessage());
            } catch (Exception ex) {
                // 무시
            }
        } finally {
            // 다운로드 완료 후 플래그 초기화
            isDownloading = false;
        }
    }

    /**
     * Streams one OkHttp GET into destPath with a 1 MiB buffer and counts bytes in slot 0. Any
     * status outside 2xx or a missing body throws before the file is opened.
     */
    private static void downloadSingleThread(String urlStr, String destPath, long downloadId) throws Exception {
        // 안전 폴백: 원자적 스레드 없이 단일 연결로 스트리밍 저장
        Request.Builder request = new Request.Builder();
        request.url(urlStr);
        request.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) Chrome/120.0.0.0");
        Request req = request.build();
        
        OkHttpClient client = getOkHttpClient();
        Response response = client.newCall(req).execute();
        
        if (response.code() < 200 || response.code() >= 300) {
            throw new Exception("Server returned: " + response.code());
        }
        
        ResponseBody body = response.body();
        if (body == null) throw new Exception("Empty body");
        
        long contentLength = body.contentLength();
        // An unknown content length (-1) is stored as 0, so updateProgress skips the percentage.
        if (contentLength > 0) totalFileSize = contentLength; else totalFileSize = 0;
        // Zeroing the throttle state makes the first chunk's update pass the 100 ms gate.
        lastProgressCbMs = 0; lastProgressCbBytes = 0; // 진행률 적용 강제 트리거 가능하도록 초기화
        
        File tempFile = new File(destPath);
        InputStream inputStream = body.source().inputStream();
        FileOutputStream fos = new FileOutputStream(tempFile);
        
        byte[] buffer = new byte[1048576]; // 1MB 버퍼
        int bytesRead;
        long downloaded = 0;
        
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            fos.write(buffer, 0, bytesRead);
            downloaded += bytesRead;
            // 진행률 추적도 함께 업데이트
            threadDownloaded[0] = downloaded; // 단일 스레드이므로 0번에 저장
            updateProgress(downloadId);
        }
        
        fos.close();
        response.close();
    }

    /**
     * Fetches the inclusive range startByte..endByte, so 0–1023 is 1024 bytes. Memory mode fills
     * threadBuffers[partIndex], sized from partSize cast to int, and records the start offset and
     * bytes received. Disk mode seeks to startByte in destPath and writes there. Both modes add to
     * threadDownloaded[partIndex], so that slot must be zeroed before the part starts.
     */
    private static void downloadPart(String url, String destPath, int partIndex,
                                   long startByte, long endByte, long downloadId, boolean useMemoryBuffer) throws Exception {
        // 각 스레드가 독립적으로 파일의 특정 부분을 다운로드
        long partSize = endByte - startByte + 1;
        
        // User-Agent, Range 헤더 설정
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) Chrome/120.0.0.0");
        request.addHeader("Range", "bytes=" + startByte + "-" + endByte);
        Request req = request.build();
        
        OkHttpClient client = getOkHttpClient();
        Response response = client.newCall(req).execute();
        
        if (response.code() < 200 || response.code() >= 300 && response.code() != 206) {
            throw new Exception("Thread " + partIndex + " failed: " + response.code());
        }
        
        ResponseBody body = response.body();
        if (body == null) throw new Exception("Empty body");
        
        InputStream inputStream = body.source().inputStream();
        byte[] buffer = new byte[524288]; // 512KB 버퍼
        int bytesRead;
        
        if (useMemoryBuffer) {
            // 메모리 버퍼 사용 (작은 파일)
            threadBuffers[partIndex] = new byte[(int) partSize];
            threadStartByte[partIndex] = startByte;
            threadActualSize[partIndex] = 0;
            
            int totalRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                System.arraycopy(buffer, 0, threadBuffers[partIndex], totalRead, bytesRead);
                totalRead += bytesRead;
                threadDownloaded[partIndex] += bytesRead;
                threadActualSize[partIndex] = totalRead;
                updateProgress(downloadId);
            }
        } else {
            // 디스크 I/O 사용 (큰 파일)
            RandomAccessFile raf = new RandomAccessFile(destPath, "rw");
            raf.seek(startByte);
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                raf.write(buffer, 0, bytesRead);
                threadDownloaded[partIndex] += bytesRead;
                updateProgress(downloadId);
            }
            raf.close();
        }
        
        response.close();
    }

    /**
     * Builds one shared client on first use, with a 30 s connect timeout, 300 s read and write
     * timeouts and retry on connection failure; later calls reuse it.
     */
    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            Dispatcher dispatcher = new Dispatcher();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.dispatcher(dispatcher);
            builder.connectTimeout(30L, TimeUnit.SECONDS);  // 연결 타임아웃 30초
            builder.readTimeout(300L, TimeUnit.SECONDS);
            builder.writeTimeout(300L, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);

            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    /**
     * Synchronized so parts reporting at the same time do not interleave the throttle state. It
     * sums every slot and forwards to native code when 100 ms have passed or 256 KiB more has
     * arrived. Example: 64 KiB chunks every 10 ms are forwarded every fourth chunk by the byte
     * gate. It also raises lastLoggedPercent: 52,428,800 of 104,857,600 gives 50.
     */
    private static synchronized void updateProgress(long downloadId) {
        // 전체 다운로드 진행률 계산
        long totalDownloaded = 0;
        for (int i = 0; i < NUM_THREADS; i++) {
            totalDownloaded += threadDownloaded[i];
        }
        
        // C++로 실제 진행률 상태 전달 (스로틀링: 시간 ≥100ms, 바이트 ≥256KB)
        long nowMs = System.currentTimeMillis();
        boolean timeGate = (nowMs - lastProgressCbMs) >= 100;
        boolean byteGate = (totalDownloaded - lastProgressCbBytes) >= (256 * 1024);
        if (timeGate || byteGate) {
            lastProgressCbMs = nowMs;
            lastProgressCbBytes = totalDownloaded;
            try {
                // An exception from the native callback is ignored so the download loop continues.
                nativeOnDownloadProgress(downloadId, totalDownloaded, totalFileSize);
            } catch (Exception e) {
                // 다운로드 중 문제 시 예외 무시
            }
        }
        
        // 1% 단위 진행률 추적
        if (totalFileSize > 0) {
            // Skipped when the total is 0 (unknown length), which avoids dividing by zero.
            int percentDownloaded = (int)((totalDownloaded * 100) / totalFileSize);
            if (percentDownloaded > lastLoggedPercent) {
                lastLoggedPercent = percentDownloaded;
            }
        }
    }

    /**
     * totalBytes is 0 when the server gave no length.
     */
    public static native void nativeOnDownloadProgress(long downloadId, long currentBytes, long totalBytes);

    /**
     * Called once per download id, after the file is fully written.
     */
    public static native void nativeOnDownloadSuccess(long downloadId, String filePath);

    /**
     * Called with code -1 and the exception message when both download attempts fail.
     */
    public static native void nativeOnDownloadError(long downloadId, int errorCode, String errorMessage);

}
