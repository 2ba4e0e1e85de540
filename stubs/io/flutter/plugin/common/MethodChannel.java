// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodChannel (not served on Maven
// Central): method calls over a BinaryMessenger. A reply is null for "not implemented", a
// one-element array for a success and {code, message, details} for an error.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // A handler that throws here throws back to the sender, unlike Flutter, which catches it and
    // replies with an "error" envelope.
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
        handler.onMethodCall((MethodCall) message, new Result() {
          public void success(Object result) {
            reply.reply(new Object[] {result});
          }

          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(new Object[] {errorCode, errorMessage, errorDetails});
          }

          public void notImplemented() {
            reply.reply(null);
          }
        }));
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
      Object[] envelope = (Object[]) reply;
      if (envelope == null) {
        callback.notImplemented();
      } else if (envelope.length == 1) {
        callback.success(envelope[0]);
      } else {
        callback.error((String) envelope[0], (String) envelope[1], envelope[2]);
      }
    });
  }
}
