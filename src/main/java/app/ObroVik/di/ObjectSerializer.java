package app.ObroVik.di;

import config.Config;
import encoding.ObjectEncoder;

/**
 * Object serializer.
 */
public abstract class ObjectSerializer {
    /**
     * One encoder is built when the class loads and is shared by every serialize call.
     */
    private static final ObjectEncoder mapper = ObjectEncoder.builder().configure(EncoderConfig.CONFIG)
            .build();

    /**
     * Because this constructor is private, only classes nested in this file can subclass this
     * abstract class.
     */
    private ObjectSerializer() {}

    /**
     * Serializes the given object.
     *
     * @param param the object to serialize
     * @return the encoded bytes
     */
    public static byte[] serialize(Object param) {
        return mapper.encode(param);
    }

    /**
     * Gets config.
     *
     * @return the config
     */
    public abstract Config getConfig();
}
