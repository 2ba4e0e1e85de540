// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (not served on
// Maven Central). There is no Dart VM: messages go between two in-memory ends, the platform end
// (getBinaryMessenger, used by the app) and the Dart end (getDartMessenger, used by a test playing
// Dart). A message sent on one end reaches the handler set for that channel on the other end,
// at once on the calling thread; with no handler there, the reply is null (not implemented).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
  private final End platform = new End();
  private final End dart = new End();

  public DartExecutor() {
    platform.other = dart;
    dart.other = platform;
  }

  public BinaryMessenger getBinaryMessenger() {
    return platform;
  }

  /** Not in Flutter: the end that Dart code would use, for tests that play Dart. */
  public BinaryMessenger getDartMessenger() {
    return dart;
  }

  private static final class End implements BinaryMessenger {
    final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    End other;

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
      BinaryMessageHandler handler = other.handlers.get(channel);
      BinaryReply reply = callback != null ? callback : r -> { };
      if (handler == null) {
        reply.reply(null);
      } else {
        handler.onMessage(message, reply);
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }
  }
}
