// Stand-in for Flutter's method channel, of which only the reply is used: the Flutter engine hands
// it in, and the host implements it.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
