/*
 * Defines the typed messages passed between the Flutter side and the Android host, and the two
 * channel bindings that carry them. Each message class turns itself into a String-keyed map and
 * back. Two StandardMessageCodec subclasses write those maps behind a one-byte custom tag of 128
 * or more. PlatformApi.setUp opens one BasicMessageChannel per host method, hands the first list
 * element to call, and replies with a result-or-error map. Api works the other way: it sends a
 * one-element list to a Dart channel and passes the reply to a Reply callback. The tag numbers
 * differ between the two codecs (128 is ApiResult in one and AddressResult in the other), so each
 * codec must stay with its own channels.
 */
package co.garrebex.fluttv.plugins;

import co.garrebex.fluttv.error.DeviceNotFoundException;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Communication between Flutter and Host platform(Android)
 */
public class Community {

    /** Builds the error map (message, code, details) for an exception. */
    static Map<String, Object> wrapError(Throwable exception) {
        // Builds a new map on each call, so callers can add to or change the result freely.
        // Example: an IllegalArgumentException with message "unknown PlatformApi method foo" gives
        // message "java.lang.IllegalArgumentException: unknown PlatformApi method foo" and code
        // "IllegalArgumentException".
        Map<String, Object> errorMap = new HashMap<>();
        // Throwable.toString is the fully qualified class name, followed by ": " and the message
        // when there is one, so a null message still yields the class name.
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        // The key is written with a null value, so the error map keeps the same three keys
        // whatever the exception.
        errorMap.put("details", null);
        return errorMap;
    }

    /** Represents data sent in messages. */
    public static class Command {
        /**
         * The command text and target address below travel together; both may be null when their
         * keys are missing from the incoming map.
         */
        private String command;

        public String getCommand() {
            return command;
        }

        public void setCommand(String setterArg) {
            this.command = setterArg;
        }

        private String deviceIPAddress;

        public String getDeviceIPAddress() {
            return deviceIPAddress;
        }

        public void setDeviceIPAddress(String setterArg) {
            this.deviceIPAddress = setterArg;
        }

        /**
         * Reads each key by name. A missing key leaves that field null, and a value that is not a
         * String makes the cast throw ClassCastException while the codec is decoding.
         */
        static Command fromMap(Map<String, Object> map) {
            Command pigeonResult = new Command();
            Object command = map.get("command");
            pigeonResult.setCommand((String) command);
            Object deviceIPAddress = map.get("deviceIPAddress");
            pigeonResult.setDeviceIPAddress((String) deviceIPAddress);
            return pigeonResult;
        }

        /**
         * Writes both keys even when their values are null, so fromMap(toMap()) gives back equal
         * field values.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("command", command);
            toMapResult.put("deviceIPAddress", deviceIPAddress);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class Device {
        /**
         * Holds the device description exchanged in both directions, on PlatformApiCodec tag 132
         * and ApiCodec tag 132.
         */
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String setterArg) {
            this.type = setterArg;
        }

        private String id;

        public String getId() {
            return id;
        }

        public void setId(String setterArg) {
            this.id = setterArg;
        }

        private String ipAddress;

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String setterArg) {
            this.ipAddress = setterArg;
        }

        /**
         * Held as text, not a number; fromMap casts it to String, so a numeric port in the
         * incoming map would throw ClassCastException.
         */
        private String port;

        public String getPort() {
            return port;
        }

        public void setPort(String setterArg) {
            this.port = setterArg;
        }

        private String friendlyName;

        public String getFriendlyName() {
            return friendlyName;
        }

        public void setFriendlyName(String setterArg) {
            this.friendlyName = setterArg;
        }

        private String modelName;

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String setterArg) {
            this.modelName = setterArg;
        }

        private String manufacturer;

        public String getManufacturer() {
            return manufacturer;
        }

        public void setManufacturer(String setterArg) {
            this.manufacturer = setterArg;
        }

        private String service;

        public String getService() {
            return service;
        }

        public void setService(String setterArg) {
            this.service = setterArg;
        }

        private String modelNumber;

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String setterArg) {
            this.modelNumber = setterArg;
        }

        /**
         * Boxed and nullable: an absent key leaves null here, and unboxing it in a plain if would
         * throw NullPointerException.
         */
        private Boolean isConnected;

        public Boolean getIsConnected() {
            return isConnected;
        }

        public void setIsConnected(Boolean setterArg) {
            this.isConnected = setterArg;
        }

        /**
         * Opaque text that is passed through as it is; nothing in this class reads or checks its
         * contents.
         */
        private String marshalled;

        public String getMarshalled() {
            return marshalled;
        }

        public void setMarshalled(String setterArg) {
            this.marshalled = setterArg;
        }

        /**
         * Also a nullable Boolean; it is null when the incoming map lacks "wasRemoved".
         */
        private Boolean wasRemoved;

        public Boolean getWasRemoved() {
            return wasRemoved;
        }

        public void setWasRemoved(Boolean setterArg) {
            this.wasRemoved = setterArg;
        }

        /**
         * Copies the twelve keys one by one. Ten are cast to String and two (isConnected,
         * wasRemoved) to Boolean, so a value of any other type throws ClassCastException here.
         */
        static Device fromMap(Map<String, Object> map) {
            Device pigeonResult = new Device();
            Object type = map.get("type");
            pigeonResult.setType((String) type);
            Object id = map.get("id");
            pigeonResult.setId((String) id);
            Object ipAddress = map.get("ipAddress");
            pigeonResult.setIpAddress((String) ipAddress);
            Object port = map.get("port");
            pigeonResult.setPort((String) port);
            Object friendlyName = map.get("friendlyName");
            pigeonResult.setFriendlyName((String) friendlyName);
            Object modelName = map.get("modelName");
            pigeonResult.setModelName((String) modelName);
            Object manufacturer = map.get("manufacturer");
            pigeonResult.setManufacturer((String) manufacturer);
            Object service = map.get("service");
            pigeonResult.setService((String) service);
            Object modelNumber = map.get("modelNumber");
            pigeonResult.setModelNumber((String) modelNumber);
            Object isConnected = map.get("isConnected");
            pigeonResult.setIsConnected((Boolean) isConnected);
            Object marshalled = map.get("marshalled");
            pigeonResult.setMarshalled((String) marshalled);
            Object wasRemoved = map.get("wasRemoved");
            pigeonResult.setWasRemoved((Boolean) wasRemoved);
            return pigeonResult;
        }

        /**
         * Key names must match fromMap exactly; renaming a key on one side only would quietly
         * leave that field null after a round trip.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("type", type);
            toMapResult.put("id", id);
            toMapResult.put("ipAddress", ipAddress);
            toMapResult.put("port", port);
            toMapResult.put("friendlyName", friendlyName);
            toMapResult.put("modelName", modelName);
            toMapResult.put("manufacturer", manufacturer);
            toMapResult.put("service", service);
            toMapResult.put("modelNumber", modelNumber);
            toMapResult.put("isConnected", isConnected);
            toMapResult.put("marshalled", marshalled);
            toMapResult.put("wasRemoved", wasRemoved);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class ApiResult {
        /**
         * Nullable: a missing "isSuccess" key gives null, not false.
         */
        private Boolean isSuccess;

        public Boolean getIsSuccess() {
            return isSuccess;
        }

        public void setIsSuccess(Boolean setterArg) {
            this.isSuccess = setterArg;
        }

        /**
         * Decoded from PlatformApiCodec tag 128 and ApiCodec tags 129 and 130.
         */
        static ApiResult fromMap(Map<String, Object> map) {
            ApiResult pigeonResult = new ApiResult();
            Object isSuccess = map.get("isSuccess");
            pigeonResult.setIsSuccess((Boolean) isSuccess);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isSuccess", isSuccess);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class ConnectionError {
        /**
         * Nested message; it is serialized as its own map inside this one, not through a separate
         * codec tag.
         */
        private Device device;

        public Device getDevice() {
            return device;
        }

        public void setDevice(Device setterArg) {
            this.device = setterArg;
        }

        private String category;

        public String getCategory() {
            return category;
        }

        public void setCategory(String setterArg) {
            this.category = setterArg;
        }

        private String cause;

        public String getCause() {
            return cause;
        }

        public void setCause(String setterArg) {
            this.cause = setterArg;
        }

        private String serviceType;

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String setterArg) {
            this.serviceType = setterArg;
        }

        /**
         * The nested device arrives as a plain map, because toMap flattens it, so it is rebuilt
         * here with Device.fromMap.
         */
        static ConnectionError fromMap(Map<String, Object> map) {
            ConnectionError pigeonResult = new ConnectionError();
            Object device = map.get("device");
            // If the map has no "device" entry, Device.fromMap receives null and its first map.get
            // throws NullPointerException.
            pigeonResult.setDevice(Device.fromMap((Map<String, Object>) device));
            Object category = map.get("category");
            pigeonResult.setCategory((String) category);
            Object cause = map.get("cause");
            pigeonResult.setCause((String) cause);
            Object serviceType = map.get("serviceType");
            pigeonResult.setServiceType((String) serviceType);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // Unlike fromMap, a null device is allowed here and is written as a null value under
            // "device".
            toMapResult.put("device", (device == null) ? null : device.toMap());
            toMapResult.put("category", category);
            toMapResult.put("cause", cause);
            toMapResult.put("serviceType", serviceType);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class SeekingInfo {
        /**
         * Milliseconds as a boxed Long, nullable when the key is absent.
         */
        private Long totalMilliSeconds;

        public Long getTotalMilliSeconds() {
            return totalMilliSeconds;
        }

        public void setTotalMilliSeconds(Long setterArg) {
            this.totalMilliSeconds = setterArg;
        }

        private Long position;

        public Long getPosition() {
            return position;
        }

        public void setPosition(Long setterArg) {
            this.position = setterArg;
        }

        static SeekingInfo fromMap(Map<String, Object> map) {
            SeekingInfo pigeonResult = new SeekingInfo();
            // StandardMessageCodec hands back whole numbers that fit in 32 bits as Integer and
            // larger ones as Long, so both types must be accepted.
            Object totalMilliSeconds = map.get("totalMilliSeconds");
            // In the ternary the Integer branch is promoted to long and boxed again as Long.
            // Example: 90000 arrives as Integer and is stored as 90000L; 5000000000 arrives as
            // Long and is kept; null stays null.
            pigeonResult.setTotalMilliSeconds(
                    (totalMilliSeconds == null)
                            ? null
                            : ((totalMilliSeconds instanceof Integer)
                            ? (Integer) totalMilliSeconds
                            : (Long) totalMilliSeconds));
            // Same widening as totalMilliSeconds: an Integer position becomes a Long, and a
            // missing key becomes null.
            Object position = map.get("position");
            pigeonResult.setPosition(
                    (position == null)
                            ? null
                            : ((position instanceof Integer) ? (Integer) position : (Long) position));
            return pigeonResult;
        }

        /**
         * Puts the Long values back as they are; the codec then chooses the wire width from the
         * value's Java type.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("totalMilliSeconds", totalMilliSeconds);
            toMapResult.put("position", position);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class FrameInfo {
        /**
         * Frame location as text; fromMap accepts only a String or null under "frameUrl".
         */
        private String frameUrl;

        public String getFrameUrl() {
            return frameUrl;
        }

        public void setFrameUrl(String setterArg) {
            this.frameUrl = setterArg;
        }

        /**
         * Decoded from PlatformApiCodec tag 135, so it only arrives on host-bound channels.
         */
        static FrameInfo fromMap(Map<String, Object> map) {
            FrameInfo pigeonResult = new FrameInfo();
            Object frameUrl = map.get("frameUrl");
            pigeonResult.setFrameUrl((String) frameUrl);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("frameUrl", frameUrl);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class WebAppState {
        /**
         * Both flags are nullable Booleans; a missing key leaves null rather than false.
         */
        private Boolean launched;

        public Boolean getLaunched() {
            return launched;
        }

        public void setLaunched(Boolean setterArg) {
            this.launched = setterArg;
        }

        private Boolean hasError;

        public Boolean getHasError() {
            return hasError;
        }

        public void setHasError(Boolean setterArg) {
            this.hasError = setterArg;
        }

        /**
         * Decoded from ApiCodec tag 142 and sent only toward Dart, through notifyWebAppState.
         */
        static WebAppState fromMap(Map<String, Object> map) {
            WebAppState pigeonResult = new WebAppState();
            Object launched = map.get("launched");
            pigeonResult.setLaunched((Boolean) launched);
            Object hasError = map.get("hasError");
            pigeonResult.setHasError((Boolean) hasError);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("launched", launched);
            toMapResult.put("hasError", hasError);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class MediaResult {
        /**
         * Nullable completion flag reported through notifyMediaLoading, under ApiCodec tag 137.
         */
        private Boolean isCompleted;

        public Boolean getIsCompleted() {
            return isCompleted;
        }

        public void setIsCompleted(Boolean setterArg) {
            this.isCompleted = setterArg;
        }

        static MediaResult fromMap(Map<String, Object> map) {
            MediaResult pigeonResult = new MediaResult();
            Object isCompleted = map.get("isCompleted");
            pigeonResult.setIsCompleted((Boolean) isCompleted);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isCompleted", isCompleted);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class VolumeInfo {
        /**
         * Boxed Double; fromMap casts straight to Double with no widening.
         */
        private Double volume;

        public Double getVolume() {
            return volume;
        }

        public void setVolume(Double setterArg) {
            this.volume = setterArg;
        }

        static VolumeInfo fromMap(Map<String, Object> map) {
            VolumeInfo pigeonResult = new VolumeInfo();
            Object volume = map.get("volume");
            // Only a Double is accepted; an Integer under "volume" throws ClassCastException,
            // unlike the Long fields, which take both widths.
            pigeonResult.setVolume((Double) volume);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("volume", volume);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class StateInfo {
        /**
         * Four independent nullable flags; nothing here keeps them consistent with one another,
         * for example isPlaying together with isFinish.
         */
        private Boolean isPlaying;

        public Boolean getIsPlaying() {
            return isPlaying;
        }

        public void setIsPlaying(Boolean setterArg) {
            this.isPlaying = setterArg;
        }

        private Boolean isFinish;

        public Boolean getIsFinish() {
            return isFinish;
        }

        public void setIsFinish(Boolean setterArg) {
            this.isFinish = setterArg;
        }

        private Boolean isLive;

        public Boolean getIsLive() {
            return isLive;
        }

        public void setIsLive(Boolean setterArg) {
            this.isLive = setterArg;
        }

        private Boolean isIdling;

        public Boolean getIsIdling() {
            return isIdling;
        }

        public void setIsIdling(Boolean setterArg) {
            this.isIdling = setterArg;
        }

        /**
         * Each key is cast to Boolean, so absent keys give null and values of any other type throw
         * ClassCastException.
         */
        static StateInfo fromMap(Map<String, Object> map) {
            StateInfo pigeonResult = new StateInfo();
            Object isPlaying = map.get("isPlaying");
            pigeonResult.setIsPlaying((Boolean) isPlaying);
            Object isFinish = map.get("isFinish");
            pigeonResult.setIsFinish((Boolean) isFinish);
            Object isLive = map.get("isLive");
            pigeonResult.setIsLive((Boolean) isLive);
            Object isIdling = map.get("isIdling");
            pigeonResult.setIsIdling((Boolean) isIdling);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isPlaying", isPlaying);
            toMapResult.put("isFinish", isFinish);
            toMapResult.put("isLive", isLive);
            toMapResult.put("isIdling", isIdling);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class PlayMediaRequest {
        /**
         * Media location as text; it is passed on as it is, without parsing or checking.
         */
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String setterArg) {
            this.url = setterArg;
        }

    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String setterArg) {
      this.mimeType = setterArg;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String setterArg) {
      this.title = setterArg;
    }

    private String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String setterArg) {
      this.icon = setterArg;
    }

    /**
     * Nullable Boolean; a missing "loop" key gives null.
     */
    private Boolean loop;

    public Boolean getLoop() {
        return loop;
    }

    public void setLoop(Boolean setterArg) {
      this.loop = setterArg;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String setterArg) {
      this.description = setterArg;
    }

    private Boolean inPlaylist;

    public Boolean getInPlaylist() {
        return inPlaylist;
    }

    public void setInPlaylist(Boolean setterArg) {
      this.inPlaylist = setterArg;
    }

    /**
     * Copies seven keys: url, mimeType, title, icon and description as String, loop and inPlaylist
     * as Boolean.
     */
    static PlayMediaRequest fromMap(Map<String, Object> map) {
      PlayMediaRequest pigeonResult = new PlayMediaRequest();
      Object url = map.get("url");
      pigeonResult.setUrl((String) url);
      Object mimeType = map.get("mimeType");
      pigeonResult.setMimeType((String) mimeType);
      Object title = map.get("title");
      pigeonResult.setTitle((String) title);
      Object icon = map.get("icon");
      pigeonResult.setIcon((String) icon);
      Object loop = map.get("loop");
      pigeonResult.setLoop((Boolean) loop);
      Object description = map.get("description");
      pigeonResult.setDescription((String) description);
      Object inPlaylist = map.get("inPlaylist");
      pigeonResult.setInPlaylist((Boolean) inPlaylist);
      return pigeonResult;
    }

    /**
     * Writes all seven keys, including nulls, matching the names read by fromMap.
     */
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("url", url);
      toMapResult.put("mimeType", mimeType);
      toMapResult.put("title", title);
      toMapResult.put("icon", icon);
      toMapResult.put("loop", loop);
      toMapResult.put("description", description);
      toMapResult.put("inPlaylist", inPlaylist);
      return toMapResult;
    }
  }

  /** Represents data sent in messages. */
  public static class OpenAppRequest {
    /**
     * Free-form content string handed to the app launch methods; its format is left to the
     * PlatformApi implementation.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String setterArg) {
      this.content = setterArg;
    }

    /**
     * Nullable Long; Integer and Long inputs are both accepted, as in SeekingInfo.
     */
    private Long startTime;

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long setterArg) {
      this.startTime = setterArg;
    }

    /**
     * Decoded from any of PlatformApiCodec tags 136 to 140.
     */
    static OpenAppRequest fromMap(Map<String, Object> map) {
      OpenAppRequest pigeonResult = new OpenAppRequest();
      Object content = map.get("content");
      pigeonResult.setContent((String) content);
      Object startTime = map.get("startTime");
      // Example: startTime 30 arrives as Integer 30 and is stored as 30L; a missing key stays
      // null.
      pigeonResult.setStartTime(
          (startTime == null)
              ? null
              : ((startTime instanceof Integer) ? (Integer) startTime : (Long) startTime));
      return pigeonResult;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("content", content);
      toMapResult.put("startTime", startTime);
      return toMapResult;
    }
  }

    /** Represents data sent in messages. */
    public static class SendTextRequest {
        /**
         * Single text payload used by sendText, on PlatformApiCodec tag 144.
         */
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String setterArg) {
            this.text = setterArg;
        }

        static SendTextRequest fromMap(Map<String, Object> map) {
            SendTextRequest pigeonResult = new SendTextRequest();
            Object text = map.get("text");
            pigeonResult.setText((String) text);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("text", text);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class VolumeRequest {
        /**
         * Requested volume as a Double; an Integer value makes fromMap throw ClassCastException.
         */
        private Double volume;

        public Double getVolume() {
            return volume;
        }

        public void setVolume(Double setterArg) {
            this.volume = setterArg;
        }

        static VolumeRequest fromMap(Map<String, Object> map) {
            VolumeRequest pigeonResult = new VolumeRequest();
            Object volume = map.get("volume");
            pigeonResult.setVolume((Double) volume);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("volume", volume);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class PairKeyRequest {
        /**
         * Pairing key as text, decoded from PlatformApiCodec tag 141.
         */
        private String key;

        public String getKey() {
            return key;
        }

        public void setKey(String setterArg) {
            this.key = setterArg;
        }

        static PairKeyRequest fromMap(Map<String, Object> map) {
            PairKeyRequest pigeonResult = new PairKeyRequest();
            Object key = map.get("key");
            pigeonResult.setKey((String) key);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("key", key);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class FileRequest {
        /**
         * File path sent to Dart by buildUrlFromPath under ApiCodec tag 136.
         */
        private String path;

        public String getPath() {
            return path;
        }

        public void setPath(String setterArg) {
            this.path = setterArg;
        }

        static FileRequest fromMap(Map<String, Object> map) {
            FileRequest pigeonResult = new FileRequest();
            Object path = map.get("path");
            pigeonResult.setPath((String) path);
            return pigeonResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("path", path);
            return toMapResult;
        }
    }

    /** Represents data sent in messages. */
    public static class TVApp {
        /**
         * App identifier; together with name and iconURL it travels to the host in openApp and
         * back to Dart in notifyAppFound.
         */
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String setterArg) {
            this.id = setterArg;
        }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String setterArg) {
      this.name = setterArg;
    }

    private String iconURL;

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String setterArg) {
      this.iconURL = setterArg;
    }

    /**
     * Reads three String keys; a missing key leaves that field null.
     */
    static TVApp fromMap(Map<String, Object> map) {
      TVApp pigeonResult = new TVApp();
      Object id = map.get("id");
      pigeonResult.setId((String) id);
      Object name = map.get("name");
      pigeonResult.setName((String) name);
      Object iconURL = map.get("iconURL");
      pigeonResult.setIconURL((String) iconURL);
      return pigeonResult;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("id", id);
      toMapResult.put("name", name);
      toMapResult.put("iconURL", iconURL);
      return toMapResult;
    }
  }

  /** Represents data sent in messages. */
  public static class DeviceFilter {
    /**
     * Filter sent to discover; type is text and services is an untyped map.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String setterArg) {
      this.type = setterArg;
    }

    /**
     * Raw map that is stored as the codec decoded it; its keys and values can be any type the
     * standard codec supports.
     */
    private Map<Object, Object> services;

    public Map<Object, Object> getServices() {
        return services;
    }

    public void setServices(Map<Object, Object> setterArg) {
      this.services = setterArg;
    }

    static DeviceFilter fromMap(Map<String, Object> map) {
      DeviceFilter pigeonResult = new DeviceFilter();
      Object type = map.get("type");
      pigeonResult.setType((String) type);
      Object services = map.get("services");
      // Unchecked cast: no entry is checked, and fromMap keeps the decoded map instance itself.
      pigeonResult.setServices((Map<Object, Object>) services);
      return pigeonResult;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("type", type);
      // Puts the same map reference back, so changes made through getServices show up in the
      // result.
      toMapResult.put("services", services);
      return toMapResult;
    }
  }

  /** Represents data sent in messages. */
  public static class AddressResult {
    /**
     * Address returned by the Dart side for buildUrlFromPath.
     */
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String setterArg) {
      this.address = setterArg;
    }

    /**
     * Decoded from ApiCodec tag 128; a missing "address" key gives a null address.
     */
    static AddressResult fromMap(Map<String, Object> map) {
      AddressResult pigeonResult = new AddressResult();
      Object address = map.get("address");
      pigeonResult.setAddress((String) address);
      return pigeonResult;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("address", address);
      return toMapResult;
    }
  }
  /**
   * Codec for the host-bound PlatformApi channels; it adds custom tags 128 to 146 on top of the
   * standard types.
   */
  static class PlatformApiCodec extends StandardMessageCodec {
    /**
     * Shared single instance; the class has no fields, so one instance can serve every channel.
     */
    public static final PlatformApiCodec INSTANCE = new PlatformApiCodec();

    /**
     * Private, so INSTANCE is the only way to get this codec.
     */
    private PlatformApiCodec() {}

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // Maps a custom tag to a message class. The bytes after the tag are a standard-encoded
            // map, read with readValue and then rebuilt with fromMap.
            switch (type) {
                // Java bytes are signed, so (byte) 128 is -128; the cast makes the label match the
                // signed byte the codec reads.
                case (byte) 128:
                    return Community.ApiResult.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 129:
                    return Community.Command.fromMap((Map<String, Object>) readValue(buffer));

                // Tags 129, 130 and 131 all decode to Command, so any of the three bytes produces
                // the same type.
                case (byte) 130:
                    return Community.Command.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 131:
                    return Community.Command.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 132:
                    return Community.Device.fromMap((Map<String, Object>) readValue(buffer));

                // Tags 132 and 133 both decode to Device.
                case (byte) 133:
                    return Community.Device.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 134:
                    return Community.DeviceFilter.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 135:
                    return Community.FrameInfo.fromMap((Map<String, Object>) readValue(buffer));

                // Tags 136 to 140 all decode to OpenAppRequest.
                case (byte) 136:
                    return Community.OpenAppRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 137:
                    return Community.OpenAppRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 138:
                    return Community.OpenAppRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 139:
                    return Community.OpenAppRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 140:
                    return Community.OpenAppRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 141:
                    return Community.PairKeyRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 142:
                    return Community.PlayMediaRequest.fromMap(
                            (Map<String, Object>) readValue(buffer));

                case (byte) 143:
                    return Community.SeekingInfo.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 144:
                    return Community.SendTextRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 145:
                    return Community.TVApp.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 146:
                    return Community.VolumeRequest.fromMap((Map<String, Object>) readValue(buffer));

                // Tags below 128 are the standard codec's own types, such as lists, maps, strings
                // and numbers.
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      // The instanceof tests run in order and the first match picks the tag; the map that follows
      // is written by calling writeValue again, which reaches super for the HashMap. Example:
      // ApiResult with isSuccess true is written as byte 128 and then the map {"isSuccess": true}.
      if (value instanceof ApiResult) {
        stream.write(128);
        writeValue(stream, ((ApiResult) value).toMap());
      } else if (value instanceof Command) {
        // The first Command test matches, so a Command is written with tag 129.
        stream.write(129);
        writeValue(stream, ((Command) value).toMap());
      } else if (value instanceof Command) {
        stream.write(130);
        writeValue(stream, ((Command) value).toMap());
      } else if (value instanceof Command) {
        stream.write(131);
        writeValue(stream, ((Command) value).toMap());
      } else if (value instanceof Device) {
        // The first Device test matches, so a Device is written with tag 132.
        stream.write(132);
        writeValue(stream, ((Device) value).toMap());
      } else if (value instanceof Device) {
        stream.write(133);
        writeValue(stream, ((Device) value).toMap());
      } else if (value instanceof DeviceFilter) {
        stream.write(134);
        writeValue(stream, ((DeviceFilter) value).toMap());
      } else if (value instanceof FrameInfo) {
        stream.write(135);
        writeValue(stream, ((FrameInfo) value).toMap());
      } else if (value instanceof OpenAppRequest) {
        // The first OpenAppRequest test matches, so this type is written with tag 136.
        stream.write(136);
        writeValue(stream, ((OpenAppRequest) value).toMap());
      } else if (value instanceof OpenAppRequest) {
        stream.write(137);
        writeValue(stream, ((OpenAppRequest) value).toMap());
      } else if (value instanceof OpenAppRequest) {
        stream.write(138);
        writeValue(stream, ((OpenAppRequest) value).toMap());
      } else if (value instanceof OpenAppRequest) {
        stream.write(139);
        writeValue(stream, ((OpenAppRequest) value).toMap());
      } else if (value instanceof OpenAppRequest) {
        stream.write(140);
        writeValue(stream, ((OpenAppRequest) value).toMap());
      } else if (value instanceof PairKeyRequest) {
        stream.write(141);
        writeValue(stream, ((PairKeyRequest) value).toMap());
      } else if (value instanceof PlayMediaRequest) {
        stream.write(142);
        writeValue(stream, ((PlayMediaRequest) value).toMap());
      } else if (value instanceof SeekingInfo) {
        stream.write(143);
        writeValue(stream, ((SeekingInfo) value).toMap());
      } else if (value instanceof SendTextRequest) {
        stream.write(144);
        writeValue(stream, ((SendTextRequest) value).toMap());
      } else if (value instanceof TVApp) {
        stream.write(145);
        writeValue(stream, ((TVApp) value).toMap());
      } else if (value instanceof VolumeRequest) {
        stream.write(146);
        writeValue(stream, ((VolumeRequest) value).toMap());
      } else {
        // Plain values, including the argument list and the {"result"} or {"error"} reply maps
        // built in setUp, go through the standard encoding.
        super.writeValue(stream, value);
      }
    }
  }

  /**
   * Host-side operations the Dart side can invoke; an Android implementation is passed to setUp.
   */
  public interface PlatformApi {
    void openYoutube(OpenAppRequest request);

    void openNetflix(OpenAppRequest request);

    void openHulu(OpenAppRequest request);

    void openApp(TVApp request);

    void openBrowser(OpenAppRequest request);

    void sendPairKey(PairKeyRequest request);

    /**
     * The checked exceptions are thrown to call and turned into an error reply by setUp.
     */
    void discover(DeviceFilter request) throws DeviceNotFoundException, ClassNotFoundException;

    void stopDiscover();

    void closeMedia();

    void listApp();

    void seek(SeekingInfo seekInfo);

    void postCommand(Command request);

    void setVolume(VolumeRequest request);

    void sendText(SendTextRequest request);

    /**
     * A JSONException thrown here is also sent back as an error map, with code "JSONException".
     */
    void sendFrameData(FrameInfo request) throws JSONException;

    void playMedia(PlayMediaRequest request);

    /**
     * The only method here that returns a value; its ApiResult becomes the "result" entry of the
     * reply.
     */
    ApiResult connect(Device request) throws JSONException;

    void disconnect(Device request) throws JSONException;

    void connectBroadcast(OpenAppRequest request);

    void keyHold(Command request);

    void keyRelease(Command request);

    /** The codec used by PlatformApi. */
    static MessageCodec<Object> getCodec() {
      // Returns the shared PlatformApiCodec, so these channels decode only with its tag table.
      return PlatformApiCodec.INSTANCE;
    }

    /**
     * Opens one channel per method, named "dev.flutter.pigeon.PlatformApi.<method>", whose
     * handler calls api with the first element of the message list. The reply is {"result": value}
     * (null for void methods) or {"error": wrapError(e)} for anything the call throws. A null api
     * removes every handler.
     */
    static void setUp(BinaryMessenger binaryMessenger, PlatformApi api) {
      // Each name is used both in a channel name and as a case label in call, so the two lists
      // must match. A name here without a case gets an error reply from the default branch.
      String[] methods = {
        "openYoutube", "openNetflix", "openHulu", "openApp", "openBrowser", "sendPairKey",
        "discover", "stopDiscover", "closeMedia", "listApp", "seek", "postCommand", "setVolume",
        "sendText", "sendFrameData", "playMedia", "connect", "disconnect", "connectBroadcast",
        "keyHold", "keyRelease"
      };
      // Runs once per name, so setUp opens 21 channels.
      for (String method : methods) {
        // A channel is only a name bound to the messenger and codec; creating it again for the
        // same name reaches the same Dart channel.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.PlatformApi." + method, getCodec());
        // With a null api the handler is cleared instead of installed, so later messages on that
        // channel get no host handler.
        if (api == null) {
          channel.setMessageHandler(null);
          continue;
        }
        // The lambda captures this iteration's method value, so each channel dispatches under its
        // own name.
        channel.setMessageHandler(
            (message, reply) -> {
              Map<String, Object> wrapped = new HashMap<>();
              try {
                // The decoded message is expected to be the argument list; any other type makes
                // the cast throw, and the catch below turns that into an error reply.
                ArrayList<Object> args = (ArrayList<Object>) message;
                // A null or empty list gives a null argument, which the no-argument methods such
                // as stopDiscover never read.
                Object arg = (args == null || args.isEmpty()) ? null : args.get(0);
                wrapped.put("result", call(api, method, arg));
              } catch (Throwable exception) {
                wrapped.put("error", wrapError(exception));
              }
              // Sent once per message, with exactly one of the keys "result" or "error".
              reply.reply(wrapped);
            });
      }
    }

    /** Calls the named method with its argument; void methods give null. */
    private static Object call(PlatformApi api, String method, Object arg) throws Exception {
      // Dispatches on the channel's method name and casts the argument to that method's request
      // type; a null argument passes the cast unchanged.
      switch (method) {
        case "openYoutube": api.openYoutube((OpenAppRequest) arg); return null;
        case "openNetflix": api.openNetflix((OpenAppRequest) arg); return null;
        case "openHulu": api.openHulu((OpenAppRequest) arg); return null;
        // openApp takes a TVApp, unlike the other open methods, which take OpenAppRequest.
        case "openApp": api.openApp((TVApp) arg); return null;
        case "openBrowser": api.openBrowser((OpenAppRequest) arg); return null;
        case "sendPairKey": api.sendPairKey((PairKeyRequest) arg); return null;
        // Checked exceptions from discover pass up through the throws clause to the handler's
        // catch.
        case "discover": api.discover((DeviceFilter) arg); return null;
        case "stopDiscover": api.stopDiscover(); return null;
        case "closeMedia": api.closeMedia(); return null;
        case "listApp": api.listApp(); return null;
        case "seek": api.seek((SeekingInfo) arg); return null;
        case "postCommand": api.postCommand((Command) arg); return null;
        case "setVolume": api.setVolume((VolumeRequest) arg); return null;
        case "sendText": api.sendText((SendTextRequest) arg); return null;
        case "sendFrameData": api.sendFrameData((FrameInfo) arg); return null;
        case "playMedia": api.playMedia((PlayMediaRequest) arg); return null;
        // The returned ApiResult is written with tag 128 when the reply map is encoded.
        case "connect": return api.connect((Device) arg);
        case "disconnect": api.disconnect((Device) arg); return null;
        case "connectBroadcast": api.connectBroadcast((OpenAppRequest) arg); return null;
        case "keyHold": api.keyHold((Command) arg); return null;
        case "keyRelease": api.keyRelease((Command) arg); return null;
        // Reached only for a name in setUp's list that has no case here; the exception becomes an
        // error reply.
        default: throw new IllegalArgumentException("unknown PlatformApi method " + method);
      }
    }
  }
  /** Flutter messages that can be called from Java. */
  public static class Api {
    /**
     * The only state Api holds; every call builds a new channel on this messenger.
     */
    private final BinaryMessenger binaryMessenger;

    public Api(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    /** Public interface for sending reply. */
    public interface Reply<T> {
      /**
       * Called from the channel's reply path once the Dart side has answered.
       */
      void reply(T reply);
    }

    /** The codec used by Api. */
    static MessageCodec<Object> getCodec() {
      // Returns ApiCodec, whose tag numbers differ from PlatformApiCodec's; Dart-bound channels
      // must use this one.
      return ApiCodec.INSTANCE;
    }

    /**
     * notifiy flutter device found
     */
    public void notifyDeviceFound(Device deviceArg, Reply<Void> callback) {
      // The channel is not cached; a new one with the same name is built on each call.
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyDeviceFound", getCodec());
      // The device is wrapped in a one-element list and encoded with ApiCodec tag 132. The Dart
      // reply is ignored and the callback always receives null.
      channel.send(
          new ArrayList<Object>(Arrays.asList(deviceArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter device removed
     */
    public void notifyDeviceRemoved(Device deviceArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyDeviceRemoved", getCodec());
      // Same framing as notifyDeviceFound: one Device under tag 132, and null passed to the
      // callback whatever Dart answers.
      channel.send(
          new ArrayList<Object>(Arrays.asList(deviceArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter on connection error
     */
    public void notifyConnectionError(ConnectionError errorArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyConnectionError", getCodec());
      // The ConnectionError goes out under ApiCodec tag 131, and its device is written as a nested
      // map inside it.
      channel.send(
          new ArrayList<Object>(Arrays.asList(errorArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter on connection failed
     */
    public void notifyConnectionFailed(ApiResult resultArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyConnectionFailed", getCodec());
      // ApiResult is written with ApiCodec tag 129, because the first ApiResult test in
      // ApiCodec.writeValue matches.
      channel.send(
          new ArrayList<Object>(Arrays.asList(resultArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter device connected
     */
    public void notifyDeviceConnected(Device deviceArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyDeviceConnected", getCodec());
      // Tag 132 again; Dart can tell this event apart from the other Device notifications only by
      // the channel name.
      channel.send(
          new ArrayList<Object>(Arrays.asList(deviceArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter device disconnected
     */
    public void notifyDeviceDisconnected(Device deviceArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyDeviceDisconnected", getCodec());
      // Device under tag 132 on the disconnected channel; the callback receives null.
      channel.send(
          new ArrayList<Object>(Arrays.asList(deviceArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter pair key is required
     */
    public void notifyPairRequire(ApiResult response, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyPairRequire", getCodec());
      // Sends an ApiResult (tag 129) to report that pairing is needed; the reply is not used.
      channel.send(
          new ArrayList<Object>(Arrays.asList(response)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter app found
     */
    public void notifyAppFound(TVApp appArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyAppFound", getCodec());
      // TVApp is written with ApiCodec tag 140, not the 145 that PlatformApiCodec uses for the
      // same class.
      channel.send(
          new ArrayList<Object>(Arrays.asList(appArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter media state change
     */
    public void notifyMediaPlayState(StateInfo stateArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyMediaPlayState", getCodec());
      // StateInfo goes out under ApiCodec tag 139, with all four flags written even when null.
      channel.send(
          new ArrayList<Object>(Arrays.asList(stateArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter media seeking
     */
    public void notifyMediaSeeking(SeekingInfo seekingArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyMediaSeeking", getCodec());
      // SeekingInfo is tag 138 here; its Long fields are written at whatever width their Java type
      // has.
      channel.send(
          new ArrayList<Object>(Arrays.asList(seekingArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notifiy flutter browser app state change
     */
    public void notifyWebAppState(WebAppState stateArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyWebAppState", getCodec());
      // WebAppState is written with tag 142, and the callback always receives null.
      channel.send(
          new ArrayList<Object>(Arrays.asList(stateArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * ask flutter to build an address for a file path
     */
    public void buildUrlFromPath(FileRequest requestArg, Reply<AddressResult> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.buildUrlFromPath", getCodec());
      // The only Api method whose callback receives the Dart reply; the FileRequest goes out under
      // tag 136.
      channel.send(
          new ArrayList<Object>(Arrays.asList(requestArg)),
          channelReply -> {
            // The reply is decoded with ApiCodec, so an AddressResult comes back under tag 128. A
            // null reply passes the cast as null, and a reply of any other type throws
            // ClassCastException here.
            AddressResult output = (AddressResult) channelReply;
            callback.reply(output);
          });
    }
    /**
     * notifiy flutter volume state change
     */
    public void notifyVolumeState(VolumeInfo volumeInfoArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyVolumeState", getCodec());
      // VolumeInfo is written with tag 141; its volume stays a Double on the wire.
      channel.send(
          new ArrayList<Object>(Arrays.asList(volumeInfoArg)),
          channelReply -> callback.reply(null));
    }
    /**
     * notify flutter media loading result
     */
    public void notifyMediaLoading(MediaResult resultArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger, "dev.flutter.pigeon.Api.notifyMediaLoading", getCodec());
      // MediaResult is written with tag 137; the reply is ignored.
      channel.send(
          new ArrayList<Object>(Arrays.asList(resultArg)),
          channelReply -> callback.reply(null));
    }
  }

  /**
   * Codec for the Dart-bound Api channels, using tags 128 to 142 with a table of its own.
   */
  private static class ApiCodec extends StandardMessageCodec {
    /**
     * Shared single instance returned by Api.getCodec.
     */
    public static final ApiCodec INSTANCE = new ApiCodec();

    /**
     * Private, so the only instance is INSTANCE.
     */
    private ApiCodec() {}

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // The same signed-byte matching as PlatformApiCodec; each case reads the following map
            // and rebuilds the class with fromMap.
            switch (type) {
                // Here tag 128 is AddressResult, while in PlatformApiCodec it is ApiResult.
                case (byte) 128:
                    return Community.AddressResult.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 129:
                    return Community.ApiResult.fromMap((Map<String, Object>) readValue(buffer));

                // Tags 129 and 130 both decode to ApiResult.
                case (byte) 130:
                    return Community.ApiResult.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 131:
                    return Community.ConnectionError.fromMap((Map<String, Object>) readValue(buffer));

                // Tags 132 to 135 all decode to Device.
                case (byte) 132:
                    return Community.Device.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 133:
                    return Community.Device.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 134:
                    return Community.Device.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 135:
                    return Community.Device.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 136:
                    return Community.FileRequest.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 137:
                    return Community.MediaResult.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 138:
                    return Community.SeekingInfo.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 139:
                    return Community.StateInfo.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 140:
                    return Community.TVApp.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 141:
                    return Community.VolumeInfo.fromMap((Map<String, Object>) readValue(buffer));

                case (byte) 142:
                    return Community.WebAppState.fromMap((Map<String, Object>) readValue(buffer));

                // Values without a custom tag fall back to the standard codec's types.
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      // The tag is chosen by the first matching instanceof, as in PlatformApiCodec. Example: a
      // Device gets tag 132, and then its toMap result is written through the standard map
      // encoding.
      if (value instanceof AddressResult) {
        stream.write(128);
        writeValue(stream, ((AddressResult) value).toMap());
      } else if (value instanceof ApiResult) {
        stream.write(129);
        writeValue(stream, ((ApiResult) value).toMap());
      } else if (value instanceof ApiResult) {
        stream.write(130);
        writeValue(stream, ((ApiResult) value).toMap());
      } else if (value instanceof ConnectionError) {
        stream.write(131);
        writeValue(stream, ((ConnectionError) value).toMap());
      } else if (value instanceof Device) {
        stream.write(132);
        writeValue(stream, ((Device) value).toMap());
      } else if (value instanceof Device) {
        stream.write(133);
        writeValue(stream, ((Device) value).toMap());
      } else if (value instanceof Device) {
        stream.write(134);
        writeValue(stream, ((Device) value).toMap());
      } else if (value instanceof Device) {
        stream.write(135);
        writeValue(stream, ((Device) value).toMap());
      } else if (value instanceof FileRequest) {
        stream.write(136);
        writeValue(stream, ((FileRequest) value).toMap());
      } else if (value instanceof MediaResult) {
        stream.write(137);
        writeValue(stream, ((MediaResult) value).toMap());
      } else if (value instanceof SeekingInfo) {
        stream.write(138);
        writeValue(stream, ((SeekingInfo) value).toMap());
      } else if (value instanceof StateInfo) {
        stream.write(139);
        writeValue(stream, ((StateInfo) value).toMap());
      } else if (value instanceof TVApp) {
        stream.write(140);
        writeValue(stream, ((TVApp) value).toMap());
      } else if (value instanceof VolumeInfo) {
        stream.write(141);
        writeValue(stream, ((VolumeInfo) value).toMap());
      } else if (value instanceof WebAppState) {
        stream.write(142);
        writeValue(stream, ((WebAppState) value).toMap());
      } else {
        // Lists, such as the one-element argument lists built in Api, and other plain values are
        // written by the standard codec.
        super.writeValue(stream, value);
      }
    }
  }
}
