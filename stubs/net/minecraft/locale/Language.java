// Stand-in for Minecraft's Language: the en_us table, read from each mod's lang file and the
// host's own few names.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One static table, filled only from each namespace's en_us file on the classpath and by put,
 * takes the place of the game's selected language.
 */
public final class Language {
    private static final Map<String, String> TABLE = new HashMap<>();

    private Language() {
    }

    public static void put(String key, String value) {
        TABLE.put(key, value);
    }

    public static void load(String namespace) {
        try (InputStream stream = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (stream != null) {
                Map<String, String> entries = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                TABLE.putAll(entries);
            }
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Cannot read the " + namespace + " language file", exception);
        }
    }

    public static String getOrDefault(String key) {
        return TABLE.getOrDefault(key, key);
    }

    public static boolean has(String key) {
        return TABLE.containsKey(key);
    }
}
