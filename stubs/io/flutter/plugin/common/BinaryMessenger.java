// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (not served on
// Maven Central). Messages are passed as objects (a MethodCall, a reply envelope) rather than as
// encoded bytes, since both ends run in the same JVM.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }

  void send(String channel, Object message, BinaryReply callback);

  void setMessageHandler(String channel, BinaryMessageHandler handler);
}
