// Stand-in for the uni-app SDK's JS callback (not served by any registry).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
