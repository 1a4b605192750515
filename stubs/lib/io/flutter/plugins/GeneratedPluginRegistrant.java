// Stand-in for the Flutter tool's generated io.flutter.plugins.GeneratedPluginRegistrant.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    /** The app uses no Flutter plugins, so there is nothing to register. */
    public static void registerWith(PluginRegistry registry) {
    }
}
