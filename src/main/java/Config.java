/*
 * Keeps named string values and byte blobs in one static PersistStore and answers reads through a
 * chain: the in-memory value, then the MIDlet's application property, then the caller's default.
 * The many getters and setters all pass through getString and setValue, so a change there reaches
 * every alias. Numeric reads go through lookup, so an unset name is parsed as a literal itself.
 * Nothing is written out except through flush, save or close.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Settings, variables and videos, kept in a {@link PersistStore}.
 * A name with no value reads the MIDlet's application property of that name.
 */
public final class Config {

    public static final String mainPriorityKey = "PRIORITY::MAIN";
    public static final String demuxPriorityKey = "PRIORITY::DEMUX";
    public static final String renderPriorityKey = "PRIORITY::RENDER";
    public static final String logKey = "sys.log";

    /**
     * Null until init; until then getManifestValue gives null for every name.
     */
    private static MIDlet midlet = null;
    private static PersistStore table = new PersistStore();

    private Config() {
    }

    /**
     * Keeps the MIDlet and loads the saved variables, videos and images
     */
    public static void init(MIDlet owner) {
        midlet = owner;
        // Replaces the table object made at class load, so later reads and writes go to the new
        // one.
        table = new PersistStore();
        table.loadVideos();
        table.loadImages();
    }

    public static String getManifestValue(String name) {
        if (midlet == null) {
            return null;
        }
        return midlet.getAppProperty(name);
    }

    /**
     * Only null falls through, so a stored empty string is returned as is; with no stored "title"
     * and no such application property, getString("title", "x") gives "x".
     */
    public static String getString(String name, String defaultValue) {
        String value = (String) table.values.get(name);
        if (value == null) {
            value = getManifestValue(name);
        }
        return value != null ? value : defaultValue;
    }

    public static String getString(String name) {
        return getString(name, "");
    }

    public static String get(String name) {
        return getString(name, "");
    }

    public static String getText(String name) {
        return getString(name, "");
    }

    public static String getText(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public static String getVariable(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public static String getSetting(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public static String getStringOrDefault(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public static String readStringOrDefault(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public static String getStringOrNull(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public static String readDefault(String name) {
        return getString(name, "");
    }

    public static String getPostString(String name) {
        return getString(name, "");
    }

    /**
     * @return The token's value when it is set, else the token itself
     */
    public static String lookup(String token) {
        // Lets a token be a variable name or a literal: lookup("delay") gives the variable's value
        // if set, else the text "delay" itself.
        return getString(token, token);
    }

    public static String resolve(String token) {
        return lookup(token);
    }

    public static long getLong(String name, long defaultValue) {
        try {
            // Because lookup falls back to the name, getLong("250", 0) gives 250 when no variable
            // "250" exists, while an unset "delay" fails to parse and gives the default.
            return Long.parseLong(lookup(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getInt(String name, int defaultValue) {
        // Casts without a range check, so a value beyond the int range wraps.
        return (int) getLong(name, defaultValue);
    }

    public static long getSeconds(String name) {
        return getLong(name, 0L);
    }

    /**
     * Reads a value as {@link AttributeReader#readBoolean()} does; an unset name counts
     * as a literal only when it is one of T, F, 1, 0, true, false
     */
    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name, null);
        if (value == null) {
            if (",T,F,1,0,true,false,".indexOf("," + name + ",") < 0) {
                return defaultValue;
            }
            value = name;
        }
        // True unless the value is empty or starts with 0, f or F: "yes" and "no" both give true,
        // "False" gives false.
        return value.length() > 0 && "0fF".indexOf(value.charAt(0)) < 0;
    }

    public static boolean isKnown(String name) {
        return getString(name, null) != null;
    }

    public static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    public static void setValue(String name, String value) {
        // Removing the name makes later reads fall back to the application property or the
        // default.
        if (value == null) {
            table.values.remove(name);
        } else {
            table.values.put(name, value);
        }
    }

    public static void set(String name, String value) {
        setValue(name, value);
    }

    public static void setString(String name, String value) {
        setValue(name, value);
    }

    public static void setVariable(String name, String value) {
        setValue(name, value);
    }

    public static void setInt(String name, int value) {
        setValue(name, String.valueOf(value));
    }

    /**
     * Sets a variable and marks it to be saved
     */
    public static void store(String name, String value) {
        setValue(name, value);
        // Unlike setValue, also marks the name so flush or save writes it.
        table.putVar(name);
    }

    public static void setOverride(String name, String value) {
        store(name, value);
    }

    public static void setBytes(String name, byte[] bytes) {
        if (bytes == null) {
            table.blobs.remove(name);
        } else {
            table.blobs.put(name, bytes);
        }
    }

    public static byte[] getPostBytes(String name) {
        return (byte[]) table.blobs.get(name);
    }

    /**
     * Saves the marked variables
     */
    public static void flush() {
        // Writes only the variables; save writes videos and images too.
        table.saveVars();
    }

    public static void save() {
        table.saveVars();
        table.saveVideos();
        table.saveImages();
    }

    public static void close() {
        save();
    }

    /**
     * Forgets the values in memory
     */
    public static void reset() {
        // Nothing is saved or loaded here, so reads fall back to application properties and
        // defaults until values are set again.
        table.values.clear();
        table.blobs.clear();
    }

    /**
     * Gives the settings to the static fields that read them
     */
    public static void apply() {
        // Each field's current value is the default, so an unset or unparsable setting leaves it
        // unchanged.
        MainScreen.volumelabel = getString("volumeLabel", MainScreen.volumelabel);
        MainScreen.defaultVolume = getInt("defaultVolume", MainScreen.defaultVolume);
        CachedImage.maxBytes = getInt("imageCacheBytes", CachedImage.maxBytes);
    }
}
