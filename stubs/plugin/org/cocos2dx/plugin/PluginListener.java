// Stand-in for the Cocos2d-x plug-in framework: the activity lifecycle calls that a plug-in
// registered through PluginWrapper.addListener receives.
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {

    void onResume();

    void onPause();

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
