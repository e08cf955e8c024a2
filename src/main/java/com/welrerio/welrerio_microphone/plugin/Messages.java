/*
 * The microphone's message classes, in the shape that Flutter's pigeon generator gives them from
 * the plug-in's Dart definitions. Dart calls the plug-in through LedWifiMicApi, one channel a
 * method; the plug-in reaches Dart through WifiFlutterMicApi. Every message travels as a list of
 * its fields, under its own type byte in the codec; enums travel as their index.
 */
package com.welrerio.welrerio_microphone.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Every fromList casts the entries of an untyped list, and the codec casts each decoded value to
 * ArrayList; these casts are unchecked, so a field of another type shows up as ClassCastException
 * only when a cast actually runs.
 */
@SuppressWarnings({"unchecked", "unused"})
public class Messages {

    @NonNull
    private static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        // Builds the three-entry error reply: Throwable.toString (class name and message), the
        // simple class name, and null details. A successful call replies with a one-entry list
        // instead, so the reply's length separates the two cases.
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(), null));
    }

    private static Long toLong(Object value) {
        // The standard codec decodes a whole number that fits in 32 bits as Integer and a larger
        // one as Long, so fields go through Number to end up Long either way; for example an
        // fftCount of 8 arrives as Integer 8 and is stored as 8L. Null stays null.
        return value == null ? null : ((Number) value).longValue();
    }

    // Sent as its ordinal, so start is 0 and stop is 1; reordering the constants changes what the
    // other side reads.
    public enum PlayerState {
        start, stop
    }

    // Same index encoding as PlayerState: start is 0, stop is 1.
    public enum LifeState {
        start, stop
    }

    // Fields are nullable and fromList reads them by position, so the order in toList (enableFft,
    // then fftCount) is the wire layout and must stay in step with fromList.
    public static final class MicFFT {
        private Boolean enableFft;
        private Long fftCount;

        public Boolean getEnableFft() {
            return enableFft;
        }

        public void setEnableFft(Boolean setterArg) {
            this.enableFft = setterArg;
        }

        public Long getFftCount() {
            return fftCount;
        }

        public void setFftCount(Long setterArg) {
            this.fftCount = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(enableFft, fftCount));
        }

        static @NonNull MicFFT fromList(@NonNull ArrayList<Object> list) {
            MicFFT pigeonResult = new MicFFT();
            pigeonResult.setEnableFft((Boolean) list.get(0));
            pigeonResult.setFftCount(toLong(list.get(1)));
            return pigeonResult;
        }
    }

    public static final class SensitivityRate {
        private Long value;

        public Long getValue() {
            return value;
        }

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(value));
        }

        static @NonNull SensitivityRate fromList(@NonNull ArrayList<Object> list) {
            SensitivityRate pigeonResult = new SensitivityRate();
            pigeonResult.setValue(toLong(list.get(0)));
            return pigeonResult;
        }
    }

    // The fft bytes travel as the standard codec's byte array type; the getter and setter hand
    // over the same array object.
    public static final class MicData {
        private byte[] fft;
        private Long light;

        public byte[] getFft() {
            return fft;
        }

        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(fft, light));
        }

        static @NonNull MicData fromList(@NonNull ArrayList<Object> list) {
            MicData pigeonResult = new MicData();
            pigeonResult.setFft((byte[]) list.get(0));
            pigeonResult.setLight(toLong(list.get(1)));
            return pigeonResult;
        }
    }

    public static final class MicIOSData {
        private List<Double> fft;
        private Long light;

        public List<Double> getFft() {
            return fft;
        }

        public void setFft(List<Double> setterArg) {
            this.fft = setterArg;
        }

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(fft, light));
        }

        static @NonNull MicIOSData fromList(@NonNull ArrayList<Object> list) {
            MicIOSData pigeonResult = new MicIOSData();
            // The cast checks only that the entry is a List; its elements are not checked to be
            // Double until they are read.
            pigeonResult.setFft((List<Double>) list.get(0));
            pigeonResult.setLight(toLong(list.get(1)));
            return pigeonResult;
        }
    }

    public static final class PlayerStateMessage {
        private PlayerState micState;

        public PlayerState getMicState() {
            return micState;
        }

        public void setMicState(PlayerState setterArg) {
            this.micState = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // Writes the enum's index, for example stop as 1, or null when unset.
            return new ArrayList<>(Arrays.asList(micState == null ? null : micState.ordinal()));
        }

        static @NonNull PlayerStateMessage fromList(@NonNull ArrayList<Object> list) {
            PlayerStateMessage pigeonResult = new PlayerStateMessage();
            Object micState = list.get(0);
            // The cast to int needs the decoded entry to be an Integer, which the standard codec
            // gives for small whole numbers; an index beyond the constants throws
            // ArrayIndexOutOfBoundsException.
            pigeonResult.setMicState(micState == null ? null : PlayerState.values()[(int) micState]);
            return pigeonResult;
        }
    }

    public static final class AppLifeStateMessage {
        private LifeState lifeState;

        public LifeState getLifeState() {
            return lifeState;
        }

        public void setLifeState(LifeState setterArg) {
            this.lifeState = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(lifeState == null ? null : lifeState.ordinal()));
        }

        static @NonNull AppLifeStateMessage fromList(@NonNull ArrayList<Object> list) {
            AppLifeStateMessage pigeonResult = new AppLifeStateMessage();
            Object lifeState = list.get(0);
            pigeonResult.setLifeState(lifeState == null ? null : LifeState.values()[(int) lifeState]);
            return pigeonResult;
        }
    }

    // Callback for a message sent to Dart; WifiFlutterMicApi calls it with null once Dart answers.
    public interface Reply<T> {
        void reply(T reply);
    }

    // Adds the six message classes to the standard codec, each under type byte 128 plus its
    // position in TYPES, with its fields written as a plain list.
    private static class MessagesCodec extends StandardMessageCodec {
        public static final MessagesCodec INSTANCE = new MessagesCodec();

        /**
         * Positions here set the type bytes that writeValue writes and must match the cases in
         * readValueOfType: MicData at index 2 is written as 130 and read back through case 130.
         */
        private static final List<Class<?>> TYPES = Arrays.asList(MicFFT.class, SensitivityRate.class,
                MicData.class, MicIOSData.class, PlayerStateMessage.class, AppLifeStateMessage.class);

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            switch (type) {
                case (byte) 128:
                    // Each custom value is its type byte followed by one encoded list, so
                    // readValue reads that list before fromList rebuilds the object.
                    return MicFFT.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 129:
                    return SensitivityRate.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 130:
                    return MicData.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 131:
                    return MicIOSData.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 132:
                    return PlayerStateMessage.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 133:
                    return AppLifeStateMessage.fromList((ArrayList<Object>) readValue(buffer));
                default:
                    // Any other type byte belongs to the standard codec's own types.
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            // Matches the exact runtime class, and null gives -1, so null and every type not in
            // TYPES fall through to the standard encoding.
            int index = value == null ? -1 : TYPES.indexOf(value.getClass());
            if (index < 0) {
                super.writeValue(stream, value);
                return;
            }
            stream.write(128 + index);
            try {
                // toList is found by reflection, and the list it returns goes back through this
                // same writeValue, so its entries, such as a byte array or a Long, use the
                // standard encodings. A reflection failure surfaces as IllegalStateException.
                writeValue(stream, value.getClass().getMethod("toList").invoke(value));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface LedWifiMicApi {

        void start();

        void startForOriginFft();

        void setFtt(@NonNull MicFFT arg);

        void stop();

        void setSensitivityRate(@NonNull SensitivityRate arg);

        /** The codec used by LedWifiMicApi. */
        static @NonNull MessageCodec<Object> getCodec() {
            return MessagesCodec.INSTANCE;
        }

        /** Sets up an instance of `LedWifiMicApi` to handle messages through the `binaryMessenger`. */
        static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable LedWifiMicApi api) {
            // Each method gets its own channel named after it, all using this codec; with a null
            // api every one of the five channels has its handler removed and the lambdas are never
            // run.
            handle(binaryMessenger, "start", api, args -> api.start());
            handle(binaryMessenger, "startForOriginFft", api, args -> api.startForOriginFft());
            // By this point the codec has already turned the first argument into a MicFFT through
            // its type byte 128.
            handle(binaryMessenger, "setFtt", api, args -> api.setFtt((MicFFT) args.get(0)));
            handle(binaryMessenger, "stop", api, args -> api.stop());
            handle(binaryMessenger, "setSensitivityRate", api, args -> api.setSensitivityRate((SensitivityRate) args.get(0)));
        }

        private static void handle(BinaryMessenger binaryMessenger, String method, LedWifiMicApi api, Consumer<ArrayList<Object>> body) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi." + method, getCodec());
            if (api == null) {
                channel.setMessageHandler(null);
                return;
            }
            // Any Throwable from the call, including an Error or a ClassCastException from the
            // argument cast, becomes an error reply, and exactly one reply is sent for each
            // message.
            channel.setMessageHandler((message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    body.accept((ArrayList<Object>) message);
                    // Success is a one-entry list holding null, since none of these methods
                    // returns a value.
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
            });
        }
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
    public static class WifiFlutterMicApi {
        private final @NonNull BinaryMessenger binaryMessenger;

        public WifiFlutterMicApi(@NonNull BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        private void send(String method, Object arg, Reply<Void> callback) {
            // A fresh channel is made for each call, and the argument goes out as a one-entry
            // list.
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi." + method, LedWifiMicApi.getCodec());
            // The callback gets null whatever Dart sends back, so it reports only that an answer
            // arrived, not its content.
            channel.send(new ArrayList<>(Arrays.asList(arg)), channelReply -> callback.reply(null));
        }

        /**
         * The four senders differ only in the channel name and the message class.
         */
        public void onMicDataUpdate(@NonNull MicData dataArg, @NonNull Reply<Void> callback) {
            send("onMicDataUpdate", dataArg, callback);
        }

        public void onMicIOSDataUpdate(@NonNull MicIOSData dataArg, @NonNull Reply<Void> callback) {
            send("onMicIOSDataUpdate", dataArg, callback);
        }

        public void onMicStateChanged(@NonNull PlayerStateMessage stateArg, @NonNull Reply<Void> callback) {
            send("onMicStateChanged", stateArg, callback);
        }

        public void onAppLifeChanged(@NonNull AppLifeStateMessage stateArg, @NonNull Reply<Void> callback) {
            send("onAppLifeChanged", stateArg, callback);
        }
    }
}
