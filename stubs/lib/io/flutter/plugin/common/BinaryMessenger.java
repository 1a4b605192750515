// Stand-in for the Flutter embedding (not served): io.flutter.plugin.common.BinaryMessenger. Without a Dart
// engine, messages are passed as decoded MethodCalls instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of calls arriving on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(MethodCall call, MethodChannel.Result reply);
    }
}
