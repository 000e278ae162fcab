/*
 * Its a() passes the package name to a.a as a key and value pair, then sends it again inside a map
 * under "app_launch".
 */
package com.mivorio.dev698257.app743972;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class LaunchCallback implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev698257.app743972");
        final Map<String, String> map = new HashMap<String, String>();
        map.put("package_name", "com.mivorio.dev698257.app743972");
        a.a("app_launch", map);

    }
}
