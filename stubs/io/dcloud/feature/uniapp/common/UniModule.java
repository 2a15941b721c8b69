// Stand-in for the uni-app SDK's native module base (not served by any registry): the host sets
// the instance, whose context is the uni-app Activity.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public Instance mUniSDKInstance = new Instance();

    public static class Instance {
        private Context context;

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }
}
