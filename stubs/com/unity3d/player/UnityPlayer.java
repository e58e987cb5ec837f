// Stand-in for Unity's player view, which the engine provides at run time; Unity is not rebuilt
// here. It holds only the members that this plug-in calls.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    /** The view the engine draws in: the player itself. */
    public View getView() {
        return this;
    }

    /** Hands a message to a game object's method; here it is logged under "UnitySendMessage". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
