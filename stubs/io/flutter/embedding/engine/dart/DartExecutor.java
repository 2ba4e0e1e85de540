// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (not served on
// Maven Central). There is no Dart VM: messages go between two in-memory ends, the platform end
// (getBinaryMessenger, used by the app) and the Dart end (getDartMessenger, used by a test playing
// Dart), at once on the calling thread. A message for a channel that has no handler on the Dart
// end waits there until Dart sets one, as Flutter buffers messages sent before Dart listens; a
// message for a channel with no handler on the platform end gets a null reply (not implemented).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor {
  private final End platform = new End(false);
  private final End dart = new End(true);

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
    final Map<String, List<Object[]>> waiting = new HashMap<>();
    final boolean buffers;
    End other;

    End(boolean buffers) {
      this.buffers = buffers;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
      other.receive(channel, message, callback != null ? callback : r -> { });
    }

    private void receive(String channel, Object message, BinaryReply reply) {
      BinaryMessageHandler handler = handlers.get(channel);
      if (handler != null) {
        handler.onMessage(message, reply);
      } else if (buffers) {
        // Keeps every waiting message without limit, unlike Flutter's channel buffers, which by
        // default hold one per channel and drop the oldest.
        waiting.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Object[] {message, reply});
      } else {
        reply.reply(null);
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
        return;
      }
      handlers.put(channel, handler);
      List<Object[]> messages = waiting.remove(channel);
      for (Object[] m : messages == null ? new ArrayList<Object[]>() : messages) {
        handler.onMessage(m[0], (BinaryReply) m[1]);
      }
    }
  }
}
