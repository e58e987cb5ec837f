/*
 * Extends Unity's player activity to track the window's visible display frame and the Unity view's
 * position on screen, and to tell a Unity object when either changes. Layout changes, focus
 * changes, configuration changes and a polling loop started in onCreate all call
 * FetchDisplayFrame. It refreshes the shared DisplayFrame_ and LocationOnScreen_ fields and
 * messages the receiver set by SetUnityReceiver when a value changed or a send is forced.
 * ShowStatusBar switches the window to drawing system bar backgrounds. The layout listener picks
 * between a colored window background and transparent system bars, and public getters return the
 * cached values.
 */
package jp.selraria.mountainlib;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

public class MountainPlayerActivity extends UnityPlayerActivity {
    /**
     * Makes ShowStatusBar attach the system UI visibility listener only on its first call.
     */
    private boolean ListenerRegistered = false;
    /**
     * True when the layout listener last chose a colored window background over drawn system bar
     * backgrounds.
     */
    private boolean UseWindowBackground = false;

    /**
     * Empty until SetUnityReceiver runs, and while empty DispatchVisibleFrameChanged sends
     * nothing.
     */
    private String UnityReceiver_ = "";
    private String UnityCallbackMethod_ = "";
    /**
     * Holds the Unity view's x and y on screen, which getLocationOnScreen fills in place.
     */
    private int[] LocationOnScreen_ = new int[2];
    /**
     * The last visible frame read with a positive top, all zero until such a frame is seen.
     */
    private Rect DisplayFrame_ = new Rect(0, 0, 0, 0);
            
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        mUnityPlayer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FetchDisplayFrame(false);

                // True when the view starts below the frame's top, e.g. frame top 60 and view y 80
                // gives true, but view y 0 gives false.
                boolean bVisibleFrame = (DisplayFrame_.top > 0 && LocationOnScreen_[1] > 0 && LocationOnScreen_[1] > DisplayFrame_.top);
                // The view's bottom is relative to its parent, so y is added, e.g. frame bottom
                // 1920, bottom 1800 and y 80 gives 40 > 0, so true.
                boolean bVisibleKeyboard = (DisplayFrame_.bottom > 0 && ((DisplayFrame_.bottom - (bottom + LocationOnScreen_[1])) > 0));

                if(bVisibleFrame || bVisibleKeyboard) {

                    // Taken only when bar backgrounds are drawn and the layout is still held
                    // within screen limits; otherwise the else branch sets both flags.
                    if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0
                        && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0
                        )
                    {
                        Log.d("Unity Native", "Disable SystemBgDraw. Use WindowBg");

                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        int color;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // The theme-aware getColor overload is used from P upward and the
                            // single-argument form below it.
                            color = getResources().getColor(R.color.colorStatusBar, getTheme());
                        } else {
                            color = getResources().getColor(R.color.colorStatusBar);
                        }

                        getWindow().setBackgroundDrawable(new ColorDrawable(color));

                        UseWindowBackground = true;
                    } else {
                        Log.d("Unity Native", "Enable SystemBgDraw. No WindowBg");

                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        UseWindowBackground = false;
                    }
                }
            }
        });

        // Created on the thread running onCreate, so the polling runnable runs on that thread.
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Polling stops once a frame with a positive top is stored, and until then it
                // re-reads every 100 ms.
                if (DisplayFrame_.top > 0) {
                    return;
                }
                FetchDisplayFrame(false);
                handler.postDelayed(this, 100);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        FetchDisplayFrame(false);
        // The window is neither resized nor panned for the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FetchDisplayFrame(false);
    }

    public void SetUnityReceiver(String objectname, String callbackmethod) {
        UnityReceiver_ = objectname;
        UnityCallbackMethod_ = callbackmethod;

        // Forced, so the new receiver gets a message at once even when nothing has changed.
        FetchDisplayFrame(true);
    }

    public void ShowStatusBar() {
        // Window flags and view visibility are changed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Unity Native", "ShowStatusBar()");

                SetWindowFlags();
                SetSystemUiVisibility();
                FetchDisplayFrame(true);

                if (!ListenerRegistered) {
                    ListenerRegistered = true;

                    mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            Log.d("Unity Native", "WindowFlags: " + String.format("0x%08X", getWindow().getAttributes().flags) + ", SystemUiVisibility(arg): " + String.format("0x%08X", visibility) + ", SystemUiVisibility(instance): " + String.format("0x%08X", mUnityPlayer.getSystemUiVisibility()));

                            // Each visibility change puts back FORCE_NOT_FULLSCREEN and
                            // LAYOUT_STABLE and then forces a message.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            SetSystemUiVisibility();
                            FetchDisplayFrame(true);
                        }
                    });
                }
            }
        });
    }

    private void SetWindowFlags() {
        // The translucent flags are cleared because with them set the drawn bar background colors
        // are not applied.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // adds these bits: other window flags are kept
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void SetSystemUiVisibility() {
        // Replaces every visibility flag with LAYOUT_STABLE alone, so any hide or immersive flags
        // set earlier are dropped.
        mUnityPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public int DisplayFrameTop() {
        return DisplayFrame_.top;
    }

    public int DisplayFrameBottom() {
        return DisplayFrame_.bottom;
    }

    public int DisplayFrameLeft() {
        return DisplayFrame_.left;
    }

    public int DisplayFrameRight() {
        return DisplayFrame_.right;
    }

    public int DisplayFrameWidth() {
        // Derived from the cached frame as right minus left; height below is bottom minus top.
        return DisplayFrame_.width();
    }

    public int DisplayFrameHeight() {
        return DisplayFrame_.height();
    }

    public int LeftLocationOnScreen() {
        return LocationOnScreen_[0];
    }

    public int TopLocationOnScreen() {
        return LocationOnScreen_[1];
    }

    public boolean IsUseWindowBackground() {
        return UseWindowBackground;
    }

    private void FetchDisplayFrame(boolean ForceFire) {
        // Copies are taken first because DisplayFrame_ may be replaced and LocationOnScreen_ is
        // overwritten in place.
        Rect OldDisplayFrame = new Rect(DisplayFrame_);
        int[] OldLocationOnScreen = new int[2];
        System.arraycopy(LocationOnScreen_, 0, OldLocationOnScreen, 0, OldLocationOnScreen.length);

        Rect rect = new Rect();
        mUnityPlayer.getView().getWindowVisibleDisplayFrame(rect);
        // A frame with top 0 is ignored, so the previous frame with a positive top stays.
        if (rect.top > 0) {
            DisplayFrame_ = rect;
        }

        mUnityPlayer.getView().getLocationOnScreen(LocationOnScreen_);

        // A move from y 80 to y 0 makes the arrays differ, so the message is sent even without
        // ForceFire.
        if (ForceFire || DisplayFrame_.equals(OldDisplayFrame) == false
            || Arrays.equals(LocationOnScreen_, OldLocationOnScreen) == false
            ) {
            // 強制呼び出し or 値が違うと呼び出し
            DispatchVisibleFrameChanged();
        }
    }

    private void DispatchVisibleFrameChanged() {
        // The message carries no frame data, and the getter methods expose the values.
        if (UnityReceiver_.isEmpty() == false && DisplayFrame_.bottom > 0) {
            UnityPlayer.UnitySendMessage(UnityReceiver_, UnityCallbackMethod_, "Dummy");
        }
    }
}
