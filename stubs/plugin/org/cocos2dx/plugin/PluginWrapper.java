// Stand-in for the Cocos2d-x plug-in framework, which the game engine provides and no registry
// serves: just what PluginAlnoliaEvent calls, plus the lifecycle calls a game's activity makes.
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {

    private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    /** Called by the game's activity from its own onResume. */
    public static void onResume() {
        for (PluginListener listener : sListeners)
            listener.onResume();
    }

    /** Called by the game's activity from its own onPause. */
    public static void onPause() {
        for (PluginListener listener : sListeners)
            listener.onPause();
    }
}
