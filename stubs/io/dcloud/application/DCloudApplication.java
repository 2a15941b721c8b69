// Stand-in for the uni-app SDK's Application (not served by any registry).
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
