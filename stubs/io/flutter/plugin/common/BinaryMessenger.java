// Stand-in for the Flutter messenger. It stands for the Dart side: a caller (the start, a test)
// calls a method on a channel and reads the handler's answer from the Reply, and reads what Java
// sent with invokeMethod. No codec, no threads of its own.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, List<MethodCall>> sent = new HashMap<>();

  // A null handler leaves the channel answering not implemented.
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  void send(String channel, MethodCall call) {
    sent(channel).add(call);
  }

  /** Calls method on channel as Dart would; the reply is filled in when the handler answers. */
  public Reply call(String channel, String method, Map<String, Object> arguments) {
    Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
    return reply;
  }

  /** What Java sent on channel with invokeMethod, oldest first; the list grows as Java sends. */
  public List<MethodCall> sent(String channel) {
    return sent.computeIfAbsent(channel, name -> new ArrayList<>());
  }

  /** The handler's answer: a value, an error, or not implemented. */
  public static final class Reply implements MethodChannel.Result {
    public volatile boolean answered;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;

    @Override
    public void success(Object result) {
      value = result;
      answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      answered = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      answered = true;
    }
  }
}
