// Stand-in for the Flutter embedding (not served): io.flutter.plugin.common.PluginRegistry.
package io.flutter.plugin.common;

/** What plugins register with; the host app has none besides its own channel. */
public interface PluginRegistry {
}
