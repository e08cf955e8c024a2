/*
 * Stand-in for the app's Flutter screens, whose Dart code is not here. Over the Dart end of the
 * engine's messenger it calls a plug-in's host API as the screens would, and receives every
 * message that the plug-in sends to its Flutter API, printing each one when asked to.
 */
package com.welrerio.standins;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartSide {

    /** One message that reached Dart. */
    public static final class Message {
        public final String method;
        public final Object value;

        Message(String method, Object value) {
            this.method = method;
            this.value = value;
        }
    }

    private final BinaryMessenger messenger;
    private final MessageCodec<Object> codec;
    private final String hostApi;
    private final boolean print;
    public final List<Message> received = new CopyOnWriteArrayList<>();

    public DartSide(FlutterActivity activity, MessageCodec<Object> codec, String hostApi, String flutterApi,
                    boolean print, String... flutterMethods) {
        this.messenger = activity.getFlutterEngine().getDartExecutor().getDartSide();
        this.codec = codec;
        this.hostApi = hostApi;
        this.print = print;
        for (String method : flutterMethods) {
            new BasicMessageChannel<>(messenger, "dev.flutter.pigeon." + flutterApi + "." + method, codec)
                    .setMessageHandler((message, reply) -> {
                        // Only the first argument is kept, so a Flutter API method with several
                        // arguments is seen here only in part.
                        Object value = ((List<?>) message).get(0);
                        received.add(new Message(method, value));
                        if (print) {
                            System.out.println("  dart <- " + method + " " + describe(value));
                        }
                        reply.reply(null);
                    });
        }
    }

    /** Calls a host API method and returns its result; an error reply throws. */
    public Object call(String method, Object... args) {
        if (print) {
            System.out.println("dart -> " + method + " " + describe(Arrays.asList(args)));
        }
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(messenger, "dev.flutter.pigeon." + hostApi + "." + method, codec)
                .send(new ArrayList<>(Arrays.asList(args)), value -> reply[0] = value);
        List<?> wrapped = (List<?>) reply[0];
        if (wrapped == null || wrapped.size() != 1) {
            // Generated Dart code turns an error reply, or no reply, into a PlatformException;
            // here any reply that is not a one-element list throws IllegalStateException.
            throw new IllegalStateException(method + " failed: " + wrapped);
        }
        if (print) {
            System.out.println("  reply to " + method + ": " + describe(wrapped.get(0)));
        }
        return wrapped.get(0);
    }

    /** The values of the messages of one Flutter API method, in arrival order. */
    @SuppressWarnings("unchecked")
    public <T> List<T> values(String method) {
        List<T> values = new ArrayList<>();
        for (Message message : received) {
            if (message.method.equals(method)) {
                values.add((T) message.value);
            }
        }
        return values;
    }

    public static String describe(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        if (value instanceof Double || value instanceof Float) {
            return String.format(Locale.ROOT, "%.3f", ((Number) value).doubleValue());
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value == null || value.getClass().getEnclosingClass() == null) {
            return String.valueOf(value);
        }
        List<String> fields = new ArrayList<>();
        for (Field field : value.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                fields.add(field.getName() + "=" + describe(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return value.getClass().getSimpleName() + fields;
    }
}
