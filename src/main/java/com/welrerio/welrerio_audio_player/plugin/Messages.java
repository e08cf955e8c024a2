/*
 * The audio player's message classes, in the shape that Flutter's pigeon generator gives them
 * from the plug-in's Dart definitions. Dart calls the plug-in through LedWifiMusicApi, one
 * channel a method; the plug-in reaches Dart through WifiFlutterMusicApi. Every message travels
 * as a list of its fields, under its own type byte in the codec; enums travel as their index.
 */
package com.welrerio.welrerio_audio_player.plugin;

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
import java.util.function.BiConsumer;

/**
 * Carries audio player calls and events between Dart and the plug-in, with one BasicMessageChannel
 * per method, each using MessagesCodec. An incoming call arrives as a list of arguments whose
 * message objects the codec rebuilds through fromList. It then runs on the LedWifiMusicApi given
 * to setup and goes back as a one-item list, or as a three-item error list when the body throws.
 * Events go the other way through WifiFlutterMusicApi, whose messages the codec flattens with
 * toList. Type bytes, field order in toList and fromList, and enum constant order must all match
 * the Dart side, because only positions travel.
 */
@SuppressWarnings({"unchecked", "unused"})
public class Messages {

    // Builds the error reply: the exception text, its simple class name and a null third item. Its
    // three items set it apart from the one-item success list that wrap makes.
    @NonNull
    private static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(), null));
    }

    // StandardMessageCodec decodes a Dart int as an Integer when it fits in 32 bits and as a Long
    // otherwise, so both are widened here: 5000 arrives as Integer 5000 and leaves as 5000L. Null
    // passes through as null.
    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    // Sent as the ordinal, so play is 0 and release is 3; reordering or inserting constants
    // changes what each number means on the wire.
    public enum AudioState {
        play, pause, complete, release
    }

    // Sent by ordinal as well: start is 0 and stop is 1.
    public enum LifeState {
        start, stop
    }

    public static final class MediaDataSource {
        private String url;
        private Boolean enableFft;

        public String getUrl() {
            return url;
        }

        public void setUrl(String setterArg) {
            this.url = setterArg;
        }

        public Boolean getEnableFft() {
            return enableFft;
        }

        public void setEnableFft(Boolean setterArg) {
            this.enableFft = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // Item 0 is url and item 1 is enableFft; fromList reads the same positions, so both
            // must change together.
            return new ArrayList<>(Arrays.asList(url, enableFft));
        }

        /**
         * Reads by position with plain casts, so a list holding a wrong type there throws
         * ClassCastException.
         */
        static @NonNull MediaDataSource fromList(@NonNull ArrayList<Object> list) {
            MediaDataSource pigeonResult = new MediaDataSource();
            pigeonResult.setUrl((String) list.get(0));
            pigeonResult.setEnableFft((Boolean) list.get(1));
            return pigeonResult;
        }
    }

    public static final class SetDataResult {
        private Boolean isSuccess;

        public Boolean getIsSuccess() {
            return isSuccess;
        }

        public void setIsSuccess(Boolean setterArg) {
            this.isSuccess = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(isSuccess));
        }

        static @NonNull SetDataResult fromList(@NonNull ArrayList<Object> list) {
            SetDataResult pigeonResult = new SetDataResult();
            pigeonResult.setIsSuccess((Boolean) list.get(0));
            return pigeonResult;
        }
    }

    public static final class MusicPosition {
        private Long position;
        private Long duration;

        public Long getPosition() {
            return position;
        }

        public void setPosition(Long setterArg) {
            this.position = setterArg;
        }

        public Long getDuration() {
            return duration;
        }

        public void setDuration(Long setterArg) {
            this.duration = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            return new ArrayList<>(Arrays.asList(position, duration));
        }

        static @NonNull MusicPosition fromList(@NonNull ArrayList<Object> list) {
            MusicPosition pigeonResult = new MusicPosition();
            // Goes through toLong because a position such as 1200 ms comes back from the codec as
            // an Integer, not a Long.
            pigeonResult.setPosition(toLong(list.get(0)));
            pigeonResult.setDuration(toLong(list.get(1)));
            return pigeonResult;
        }
    }

    public static final class AudioPlayerStateMessage {
        private AudioState audioState;
        private String url;

        public AudioState getAudioState() {
            return audioState;
        }

        public void setAudioState(AudioState setterArg) {
            this.audioState = setterArg;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String setterArg) {
            this.url = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // A null state stays null rather than being given an ordinal, so fromList can tell it
            // apart from index 0.
            return new ArrayList<>(Arrays.asList(audioState == null ? null : audioState.ordinal(), url));
        }

        static @NonNull AudioPlayerStateMessage fromList(@NonNull ArrayList<Object> list) {
            AudioPlayerStateMessage pigeonResult = new AudioPlayerStateMessage();
            Object audioState = list.get(0);
            // The index arrives boxed and picks the constant by position, so 1 gives pause. An
            // index beyond the constants throws ArrayIndexOutOfBoundsException.
            pigeonResult.setAudioState(audioState == null ? null : AudioState.values()[(int) audioState]);
            pigeonResult.setUrl((String) list.get(1));
            return pigeonResult;
        }
    }

    public static final class AudioAppLifeStateMessage {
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

        static @NonNull AudioAppLifeStateMessage fromList(@NonNull ArrayList<Object> list) {
            AudioAppLifeStateMessage pigeonResult = new AudioAppLifeStateMessage();
            Object lifeState = list.get(0);
            pigeonResult.setLifeState(lifeState == null ? null : LifeState.values()[(int) lifeState]);
            return pigeonResult;
        }
    }

    public static final class VisualizerValue {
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

        static @NonNull VisualizerValue fromList(@NonNull ArrayList<Object> list) {
            VisualizerValue pigeonResult = new VisualizerValue();
            pigeonResult.setValue(toLong(list.get(0)));
            return pigeonResult;
        }
    }

    public static final class MusicFFTData {
        private byte[] fft;

        public byte[] getFft() {
            return fft;
        }

        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // The cast fixes the list's element type to Object, so the whole array becomes the
            // single item and the result fits ArrayList<Object>.
            return new ArrayList<>(Arrays.asList((Object) fft));
        }

        static @NonNull MusicFFTData fromList(@NonNull ArrayList<Object> list) {
            MusicFFTData pigeonResult = new MusicFFTData();
            pigeonResult.setFft((byte[]) list.get(0));
            return pigeonResult;
        }
    }

    public static final class PlatformMusicsResponse {
        private List<Object> musicsJson;

        public List<Object> getMusicsJson() {
            return musicsJson;
        }

        public void setMusicsJson(List<Object> setterArg) {
            this.musicsJson = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // As with the FFT array, the cast makes the whole list one item, not the list's own
            // elements.
            return new ArrayList<>(Arrays.asList((Object) musicsJson));
        }

        static @NonNull PlatformMusicsResponse fromList(@NonNull ArrayList<Object> list) {
            PlatformMusicsResponse pigeonResult = new PlatformMusicsResponse();
            pigeonResult.setMusicsJson((List<Object>) list.get(0));
            return pigeonResult;
        }
    }

    // Lets an implementation answer later: setup sends the reply only when success is called, so a
    // Result that is never completed leaves the Dart call waiting.
    public interface Result<T> {
        void success(T result);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    // Adds the eight message classes to StandardMessageCodec under type bytes 128 to 135. Every
    // other value goes to the standard encoding.
    private static class MessagesCodec extends StandardMessageCodec {
        public static final MessagesCodec INSTANCE = new MessagesCodec();

        /**
         * A class's position here plus 128 is its type byte, so MusicPosition at index 2 is
         * written as 130. The order must match the cases in readValueOfType.
         */
        private static final List<Class<?>> TYPES = Arrays.asList(MediaDataSource.class, SetDataResult.class,
                MusicPosition.class, AudioPlayerStateMessage.class, AudioAppLifeStateMessage.class,
                VisualizerValue.class, MusicFFTData.class, PlatformMusicsResponse.class);

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            // The casts are needed because byte is signed: (byte) 128 is -128. After the type byte
            // comes the message's field list, which readValue decodes before fromList rebuilds the
            // object.
            switch (type) {
                case (byte) 128:
                    return MediaDataSource.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 129:
                    return SetDataResult.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 130:
                    return MusicPosition.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 131:
                    return AudioPlayerStateMessage.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 132:
                    return AudioAppLifeStateMessage.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 133:
                    return VisualizerValue.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 134:
                    return MusicFFTData.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 135:
                    return PlatformMusicsResponse.fromList((ArrayList<Object>) readValue(buffer));
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            // Matches the exact runtime class; null gets -1 and any class not listed falls through
            // to the standard encoding.
            int index = value == null ? -1 : TYPES.indexOf(value.getClass());
            if (index < 0) {
                super.writeValue(stream, value);
                return;
            }
            // 128 plus the index always fits in one unsigned byte, since there are only eight
            // types.
            stream.write(128 + index);
            try {
                // toList is called by reflection, and its ArrayList is written through this same
                // method. That list is not listed, so it gets the standard list encoding, while a
                // message nested inside it gets its own type byte again.
                writeValue(stream, value.getClass().getMethod("toList").invoke(value));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface LedWifiMusicApi {

        void setDataSource(@NonNull MediaDataSource dataSource, @NonNull Result<SetDataResult> result);

        void pause();

        void play();

        @NonNull
        MusicPosition getCurrentPosition();

        void seekTo(@NonNull MusicPosition position);

        void registerPositionListener();

        void registerVisualizerListener();

        void registerStateChangedListener();

        void getMusics(@NonNull Result<PlatformMusicsResponse> result);

        void release();

        /** The codec used by LedWifiMusicApi. */
        static @NonNull MessageCodec<Object> getCodec() {
            return MessagesCodec.INSTANCE;
        }

        /** Sets up an instance of `LedWifiMusicApi` to handle messages through the `binaryMessenger`. */
        static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable LedWifiMusicApi api) {
            // Both this handler and getMusics reply only when the implementation calls
            // result.success. The others call the method and then reply with a null payload, or
            // the returned value for getCurrentPosition.
            handle(binaryMessenger, "setDataSource", api, (args, reply) ->
                    api.setDataSource((MediaDataSource) args.get(0), result -> reply.reply(wrap(result))));
            handle(binaryMessenger, "pause", api, (args, reply) -> {
                api.pause();
                reply.reply(wrap(null));
            });
            handle(binaryMessenger, "play", api, (args, reply) -> {
                api.play();
                reply.reply(wrap(null));
            });
            // Synchronous: the implementation must return a position at once, and its
            // MusicPosition is encoded through the codec's type byte 130.
            handle(binaryMessenger, "getCurrentPosition", api, (args, reply) -> reply.reply(wrap(api.getCurrentPosition())));
            handle(binaryMessenger, "seekTo", api, (args, reply) -> {
                api.seekTo((MusicPosition) args.get(0));
                reply.reply(wrap(null));
            });
            handle(binaryMessenger, "registerPositionListener", api, (args, reply) -> {
                api.registerPositionListener();
                reply.reply(wrap(null));
            });
            handle(binaryMessenger, "registerVisualizerListener", api, (args, reply) -> {
                api.registerVisualizerListener();
                reply.reply(wrap(null));
            });
            handle(binaryMessenger, "registerStateChangedListener", api, (args, reply) -> {
                api.registerStateChangedListener();
                reply.reply(wrap(null));
            });
            handle(binaryMessenger, "getMusics", api, (args, reply) ->
                    api.getMusics(result -> reply.reply(wrap(result))));
            handle(binaryMessenger, "release", api, (args, reply) -> {
                api.release();
                reply.reply(wrap(null));
            });
        }

        /**
         * The success reply is a list with one item, the result, which may be null.
         */
        private static ArrayList<Object> wrap(Object result) {
            ArrayList<Object> wrapped = new ArrayList<>();
            wrapped.add(result);
            return wrapped;
        }

        private static void handle(BinaryMessenger binaryMessenger, String method, LedWifiMusicApi api,
                                   BiConsumer<ArrayList<Object>, BasicMessageChannel.Reply<Object>> body) {
            // The channel name is the fixed prefix plus the method name, so "play" listens on
            // dev.flutter.pigeon.LedWifiMusicApi.play.
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi." + method, getCodec());
            // Passing a null api to setup clears the handler of each of the ten channels, and no
            // lambda that calls api is installed.
            if (api == null) {
                channel.setMessageHandler(null);
                return;
            }
            // The message is the argument list that Dart sent. Any Throwable from the body,
            // including a bad cast of an argument, becomes an error reply instead of escaping the
            // channel.
            channel.setMessageHandler((message, reply) -> {
                try {
                    body.accept((ArrayList<Object>) message, reply);
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
        }
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java. */
    public static class WifiFlutterMusicApi {
        private final @NonNull BinaryMessenger binaryMessenger;

        public WifiFlutterMusicApi(@NonNull BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Opens a new channel for each call, with the same codec as the incoming side, so event
         * messages are encoded with the same type bytes.
         */
        private void send(String method, Object arg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi." + method, LedWifiMusicApi.getCodec());
            // The single argument goes in a one-item list. Whatever Dart replies is dropped, and
            // callback always receives null once a reply comes.
            channel.send(new ArrayList<>(Arrays.asList(arg)), channelReply -> callback.reply(null));
        }

        /**
         * Like the four methods below, it only picks the channel name and passes its message to
         * send.
         */
        public void onMusicPositionUpdate(@NonNull MusicPosition positionArg, @NonNull Reply<Void> callback) {
            send("onMusicPositionUpdate", positionArg, callback);
        }

        public void onPlayerStateChanged(@NonNull AudioPlayerStateMessage stateArg, @NonNull Reply<Void> callback) {
            send("onPlayerStateChanged", stateArg, callback);
        }

        public void onAppLifeChanged(@NonNull AudioAppLifeStateMessage stateArg, @NonNull Reply<Void> callback) {
            send("onAppLifeChanged", stateArg, callback);
        }

        public void onVisualizerChange(@NonNull VisualizerValue valueArg, @NonNull Reply<Void> callback) {
            send("onVisualizerChange", valueArg, callback);
        }

        public void onVisualizerFftChange(@NonNull MusicFFTData fftArg, @NonNull Reply<Void> callback) {
            send("onVisualizerFftChange", fftArg, callback);
        }
    }
}
