/*
 * Wraps a native library behind one synchronized entry point, callNative, which loads the library
 * once, remembers a failed load, and otherwise passes an integer tag and an argument array to the
 * native method b. initialize stores the application, then posts setup work to the shared handler.
 * That work creates the string encryptor, registers a listener that forwards events for
 * non-default displays to native code, runs ArmorInitializer, and makes the first native call. It
 * stores either that call's result or a Base64 JSON error record in encodedResult. Other helpers
 * forward touch events, encrypt strings through the engine, check an RSA SHA-1 signature against
 * an embedded key, and test whether a host resolves to a loopback address.
 */
package com.bytedance.sdk.component.panglarmor;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;

import com.xiaomi.ad.mediation.sdk.StringEncryptor;
import com.xiaomi.ad.mediation.sdk.ArmorInitializer;
import com.xiaomi.ad.mediation.sdk.HandlerProvider;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.json.JSONObject;

public abstract class SoftDecTool {

    private static String appKey;

    /**
     * Set by initialize and read by the display listener and the first native call, so initialize
     * must run before either is used.
     */
    private static Application appContext;

    public static volatile boolean active = false;
    private static long sessionToken = 0;


    /**
     * Holds the Throwable from a failed System.loadLibrary until initialize reports it and clears
     * it.
     */
    private static volatile Throwable loadError;

    public static volatile boolean initialized = false;

    private static int sessionMode = 0;

    /**
     * Starts empty so initialize can tell that nothing has been stored yet; both the posted setup
     * and buildErrorResult write it.
     */
    private static String encodedResult = "";
    /**
     * Shared across all isLocalHost calls, so it holds the answer of the most recently finished
     * lookup, not necessarily the host just asked about.
     */
    private static boolean localHostDetected = false;

    private static String publicKeyString = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKtjHB7PDkflFl5bX4x/25mE9x2/C6kd\n" +
       "8wVgzXFiC67Jx+meptu1hL54XgnPnI+AvxXhEgN/+DZUmrRPdvB+UZECAwEAAQ==";

    /**
     * Guards registerDisplayListener so repeated initialize calls register the listener at most
     * once.
     */
    private static volatile boolean displayListenerRegistered = false;

    private static volatile DisplayManager.DisplayListener displayListener;

    public static volatile boolean enabled = false;

    private static volatile boolean libraryLoaded = false;

    /**
     * Once set, callNative never retries loading and answers status 4 at once.
     */
    private static volatile boolean libraryLoadFailed = false;

    /**
     * Null until the posted setup runs, and encrypt returns null while it is.
     */
    private static StringEncryptor engine;


    /**
     * The setup body is posted, not run here, so the first call usually returns the fallback
     * constant, and a later call returns whatever an earlier run stored.
     */
    public static String initialize(Application application, String appKey) {
        appContext = application;
        SoftDecTool.appKey = appKey;
        final Handler handler = HandlerProvider.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Assigned first so encrypt can work even if a later setup step throws.
                    engine = StringEncryptor.getInstance(appContext);
                    SoftDecTool.registerDisplayListener(handler);
                    ArmorInitializer.init(appContext);
                    // Slot 0 is callNative's status: 4 means the library could not be loaded, and
                    // 0 means the native call ran and slot 1 holds its return value.
                    Object[] result = callNative(1001, new Object[]{appContext});
                    if ((int) result[0] == 4) {
                        Throwable error;
                        // A Throwable returned in slot 1 comes first, then one saved earlier, e.g.
                        // by a touch report whose load failed before initialize ran. loadError is
                        // cleared either way so the failure is reported once.
                        if (result[1] != null) {
                            error = (Throwable) result[1];
                            loadError = null;
                        } else if (loadError != null) {
                            error = loadError;
                            loadError = null;
                        } else {
                            error = null;
                        }
                        encodedResult = buildErrorResult(error, 4);
                    } else if ((int) result[0] == 0) {
                        // String.valueOf turns a null native return into the text "null".
                        encodedResult = String.valueOf(result[1]);
                    }
                } catch (Throwable e) {
                    // Any throw during setup, including from ArmorInitializer or the encryptor, is
                    // recorded with status 3.
                    encodedResult = buildErrorResult(e, 3);
                }
            }
        });

        if (TextUtils.isEmpty(encodedResult)) {
            return "eyJzdHRzIjoxfQ==";
        } else {
            return encodedResult;
        }
    }

    /**
     * Called only from callNative, after the library has loaded.
     */
    private static native String b(int tag, Object[] payload);

    /**
     * Returns null both before the engine exists and when it throws, so callers cannot tell the
     * two apart.
     */
    public static String encrypt (String str, long seed) {
        try {
            if (engine != null) {
                return engine.encrypt(str, seed);
            }
        } catch (Throwable t) {
        }
        return null;
    }

    public static void setSession(long token, int mode) {
        sessionToken = token;
        sessionMode = mode;
    }

    /**
     * Skips events whose raw X and Y are both zero or negative; one positive coordinate is enough,
     * e.g. (0, 15) is still reported.
     */
    public static void reportTouch(final MotionEvent event, final Object payload) {
        if (event == null) {
            return;
        }
        if ((event.getRawX() <= 0.0f) && (event.getRawY() <= 0.0f)) return;

        HandlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The result is discarded, so a failed load here only sets libraryLoadFailed and
                // loadError for initialize to report.
                callNative(1002, new Object[]{event.getDeviceId(), payload});
            }
        });
    }

    /**
     * The embedded key is re-encoded and rebuilt through a new KeyFactory before verifying. The
     * message uses the platform default charset, and the signature must be Base64 without line
     * wrapping. A mismatch returns false, while bad Base64 throws IllegalArgumentException.
     */
    public static boolean verifySignature (String msg, String signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        PublicKey publicKey = getPublicKey();
        byte[] buffer = publicKey.getEncoded();
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(keySpec);
        Signature verifier = Signature.getInstance("Sha1withRSA");
        verifier.initVerify(key);
        verifier.update(msg.getBytes());
        return verifier.verify(Base64.decode(signature.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
    }

    /**
     * Synchronized so the one-time load and every native call from the handler thread and callers
     * are serialized. It returns {0, native result}, {4, Throwable} on the first failed load, and
     * {4, null} after that.
     */
    public static synchronized Object[] callNative(int key, Object[] payload) {
        if (libraryLoadFailed) {
            return new Object[] {4, null};
        }
        if (!libraryLoaded) {
            try {
                System.loadLibrary("panglarmor");
                libraryLoaded = true;
            } catch (Throwable t) {
                libraryLoadFailed = true;
                loadError = t;
                return new Object[] {4, t};
            }
        }

        return new Object[] {0, b(key, payload)};
    }

    /**
     * Keys other than "stts" end in a colon as written, so readers must use the exact names.
     * Status 4 with a null error yields a record holding only stts. Besides returning the text, it
     * also stores it in encodedResult.
     */
    private static String buildErrorResult(Throwable error, int status) {
        JSONObject items = new JSONObject();
        try {
            items.put("stts", status);
            if (error != null) {
                items.put("exception:", error.toString());
                StackTraceElement[] traces = error.getStackTrace();
                items.put("stacktrace:", Arrays.toString(traces));
                Throwable cause = error.getCause();
                items.put("cause:", String.valueOf(cause));
            }
            encodedResult = Base64.encodeToString(items.toString().
               getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Throwable t) {
            t.printStackTrace();
            // Fallback constant used when the record cannot be built.
            encodedResult = "eyJzdHRzIjozfQ==";
        }
        return encodedResult;
    }

    public static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Invalid Base64 in the key text makes this throw IllegalArgumentException.
        byte[] buffer = Base64.decode(publicKeyString.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(buffer);
        return keyFactory.generatePublic(pubKeySpec);
    }

    private static void registerDisplayListener(Handler handler) {
        if (displayListenerRegistered) return;
        // The flag is set before registering, so if getSystemService or registration throws, later
        // calls will not retry.
        displayListenerRegistered = true;
        if (displayListener == null) {
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int d) {
                    // The built-in display is filtered out, so only added displays reach native
                    // code, with tags 1003, 1005 and 1004 for add, change and remove.
                    if (d == Display.DEFAULT_DISPLAY) {
                        return;
                    }
                    try {
                        callNative(1003, new Object[]{d, appContext});
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisplayChanged(int d) {
                    if (d == Display.DEFAULT_DISPLAY) {
                        return;
                    }
                    try {
                        callNative(1005, new Object[]{d, appContext});
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisplayRemoved(int d) {
                    if (d == Display.DEFAULT_DISPLAY) {
                        return;
                    }
                    try {
                        callNative(1004, new Object[]{d, appContext});
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        DisplayManager manager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
        // Callbacks run on the same handler as the setup work.
        manager.registerDisplayListener(displayListener, handler);
    }

    /**
     * Returns the stored value before this lookup runs, so the first call returns false and this
     * host's answer shows up only on a later call.
     */
    public static boolean isLocalHost(final String host) {
        try {
            HandlerProvider.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    String ip = "";
                    try {
                        ip = InetAddress.getByName(host)
                           .getHostAddress();
                    } catch (Exception e) {
                    }
                    // A failed lookup leaves ip empty, which counts as not loopback; only these
                    // two exact strings count.
                    localHostDetected = ip.equals("127.0.0.1") || ip.equals("::1");
                }
            });
        } catch (UnsatisfiedLinkError t) {
            t.printStackTrace();
        }
        return localHostDetected;
    }

}
