package io.mpos.shared.localization;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server class that loads i18n dictionary.
 *
 */
public class LocalizationServer {

    private static final String TAG = "I18n";
    /**
     * Both files load into one dictionary in this order, so a key in "reasons" replaces the same
     * key from "prompts".
     */
    private static final String[] LOCALIZATION_FILES_PREFIXES = {"prompts", "reasons"};
    /**
     * Used for widths below every entry of DISPLAY_SIZES, e.g. 16.
     */
    private static final String DEFAULT_DISPLAY_SIZE = "20x4";
    /**
     * A line width, not a size string. It is the builder default and resolves to "40x2".
     */
    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;
    /**
     * Must not occur in a display size or locale string, since internalLoadIntoCache splits the
     * key on it.
     */
    private static final String KEY_SEPARATOR = ";";
    private static final LocalizationServer INSTANCE = new LocalizationServer();
    public final static Locale FALLBACK_DEFAULT = Locale.US;
    /**
     * Order matters: the language-only fallback picks the first entry with that language.
     */
    public static Locale[] supportedLocales = {Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY,
            new Locale("nl", "BE"),
            new Locale("pt", "PT"),
            new Locale("es", "ES"),
            new Locale("fi", "FI"),
            new Locale("pl", "PL"),
            new Locale("sv", "SE"),
            new Locale("cs", "CZ"),
            new Locale("da", "DK"),
            new Locale("hu", "HU"),
            new Locale("lt", "LT"),
            new Locale("lv", "LV"),
            new Locale("nb", "NO")
    };
    /**
     * Widest first. displaySizeForAccessory takes the first row whose width fits, e.g. 48 gives
     * "40x2" and 32 gives "20x4".
     */
    private final static int[][] DISPLAY_SIZES = {
            {40, 2},
            {20, 4}
    };

    private AtomicBoolean mErrorCacheInitialized = new AtomicBoolean(false);
    private Map<String, Map<String, String[]>> mCache = new HashMap<String, Map<String, String[]>>();

    private LocalizationServer() {
    }

    /**
     * e.g. width 40 with Locale.GERMANY gives "40x2;de_DE".
     */
    private String buildKey(Locale locale, int lineWidth) {
        return new StringBuilder().
                append(displaySizeForAccessory(lineWidth))
                .append(KEY_SEPARATOR).
                        append(checkAndAssignLocaleWithFallbackToLanguage(locale)).toString();
    }

    /**
     * Centers the text based on the line width.
     * @param text The text to center
     * @param lineWidth The width of the line
     * @return Centered text
     */
    public static String center(String text, int lineWidth) {
        // Worked example: text "ABCD" at lineWidth 10 gives 24 chars, mid 12, start 7, end 17, so
        // "   ABCD   ". Longer text is cut equally at both ends: 14 chars at width 10 lose 2 at
        // each end. A string already exactly lineWidth long comes back unchanged, so centering
        // twice does no harm.
        String result = String.format("%" + lineWidth + "s%s%" + lineWidth + "s", "", text, "");
        float mid = (result.length() / 2);
        float start = mid - lineWidth / 2;
        float end = start + lineWidth;
        return result.substring((int) start, (int) end);
    }

    /**
     * Centers a String array based in a specific line width.
     * @param input The array to center
     * @param lineWidth The width of the line
     * @return Centered String array
     */
    public static String[] centerArrayLines(String[] input, int lineWidth) {
        // Zero or negative widths, including -1 for "vipa", return the input array itself.
        if (lineWidth <= 0) {
            return input;
        } else {
            String[] tempCentered = new String[input.length];
            for (int i = 0; i < input.length; i++) {
                tempCentered[i] = center(input[i], lineWidth);
            }
            return tempCentered;
        }

    }

    /**
     * Checks and assigns a locale.
     * If not supported, it will fallback to the default locale.
     *
     * @param locale The locale.
     *
     * @return The locale or fallback value.
     */
    public static Locale checkAndAssignLocaleWithFallbackToLanguage(Locale locale) {
        if (locale == null) {
            return FALLBACK_DEFAULT;
        }

        // Exact match first, then language only: en_GB gives Locale.US, de_AT gives
        // Locale.GERMANY, ja_JP gives Locale.US.
        for (Locale loc: supportedLocales) {
            if (loc.equals(locale)) {
                return loc;
            }
        }
        for (Locale loc: supportedLocales) {
            if (loc.getLanguage().equals(locale.getLanguage())) {
                return loc;
            }
        }

        return FALLBACK_DEFAULT;
    }


    private boolean dictionaryLoaded(String key) {
        return mCache.containsKey(key);
    }

    private String displaySizeForAccessory(int lineWidth) {
        // -1 selects the "vipa" dictionary.
        if (lineWidth == -1) {
            return "vipa";
        }
        for (int[] size : DISPLAY_SIZES) {
            if (lineWidth >= size[0]) {
                return size[0] + "x" + size[1];
            }
        }
        return DEFAULT_DISPLAY_SIZE;
    }

    private String generateFilePath(String base,
                                    String displaySize,
                                    String locale,
                                    String prefix) {
        // e.g. ("displays", "40x2", "de_DE", "prompts") gives
        // "i18n/displays/40x2/prompts-40x2-de_DE.json".
        return "i18n/" + base + "/" + displaySize + "/" + prefix + "-" + displaySize + "-" + locale + ".json";
    }

    /**
     * Returns the api format for a specific locale.
     * Example: en_US will be converted to en-US which applies to the rest API.
     * @param locale The locale to be converted.
     *
     * @return The converted string
     */
    public static String getInApiFormat(Locale locale) {
        // en_US becomes "en-US".
        return locale.toString().replace("_", "-");
    }

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }

    private String[] getLocalizationArray(LocalizationPromptParameters parameters) {
        String primaryKey = parameters.getMainPrompt();
        String secondaryKey = parameters.getSubPrompt();
        int displaySize = parameters.getLineWidth();
        Locale locale = parameters.getLocale();

        // A null or empty main prompt returns null without loading any dictionary.
        if (primaryKey == null || primaryKey.equals("")) {
            return null;
        }

        String cacheKey = buildKey(locale, displaySize);
        if (!dictionaryLoaded(cacheKey)) {
            internalLoadIntoCache(cacheKey);
        }
        String[] instructions = internalLoadFromCache(cacheKey, primaryKey, secondaryKey, displaySize);

        if (instructions != null) {
            return instructions;
        }
        Log.w(TAG, "Could not load localization for prompt=" + primaryKey + ", " + "key=" + cacheKey
                + ", " + "locale=" + locale + ", lineWidth=" + displaySize);
        return null;
    }

    private String[] internalLoadFromCache(String cacheKey, String key) {
        Map<String, String[]> languageCache = mCache.get(cacheKey);
        if (languageCache == null) {
            return null;
        }
        String[] tempValues = languageCache.get(key);
        // Copied so callers that write into the result, such as argument substitution, never
        // change the cached lines. This matters when width is zero or less, because centering then
        // returns this same array.
        return tempValues != null ? Arrays.copyOf(tempValues, tempValues.length) : null;
    }

    private String[] internalLoadFromCache(String cacheKey, String primaryKey, String secondaryKey,
                                           int lineWidth) {
        // e.g. main "X" and sub "Y" try "X.Y" first, then "X".
        if (secondaryKey != null && secondaryKey.length() > 0) {
            String[] langRet = internalLoadFromCache(cacheKey, String.format("%s.%s", primaryKey,
                    secondaryKey));
            if (langRet != null) {

                return centerArrayLines(langRet, lineWidth);
            } else {
                langRet = internalLoadFromCache(cacheKey, primaryKey);
                if (langRet != null) {
                    return centerArrayLines(langRet, lineWidth);
                }
            }
        } else {
            String[] langRet = internalLoadFromCache(cacheKey, primaryKey);
            if (langRet != null) {
                return centerArrayLines(langRet, lineWidth);
            }
        }
        return null;
    }

    private void internalLoadIntoCache(final String key) {
        // Registered before reading so readAssetIntoCache finds the map. A missing or malformed
        // file still marks the key as loaded and is not retried.
        mCache.put(key, new HashMap<String, String[]>());

        String[] cacheKeyComponents = key.split(KEY_SEPARATOR);
        final String displaySize = cacheKeyComponents[0];
        final String langAndCountry = cacheKeyComponents[1];
        for (String prefix : LOCALIZATION_FILES_PREFIXES) {
            final String path = generateFilePath("displays", displaySize, langAndCountry, prefix);
            readAssetIntoCache(key, path);
        }
    }

    private void readAssetIntoCache(String cacheKey, String path) {
        String assetContent = AssetsHandler.getInstance().readAssetIntoString(path);
        try {
            // A JSONException stops this file, but entries put before it stay cached.
            JSONObject jsonDisplays = new JSONObject(assetContent).getJSONObject("localization");
            for (Iterator iter = jsonDisplays.keys(); iter.hasNext(); ) {
                String k = (String) iter.next();
                JSONArray jsonValues = jsonDisplays.optJSONArray(k);
                String[] tempValues = new String[jsonValues.length()];
                for (int i = 0; i < jsonValues.length(); i++) {
                    tempValues[i] = jsonValues.getString(i);
                }
                mCache.get(cacheKey).put(k, tempValues);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can't read asset=" + path, e);
        }
    }


    /**
     * Clears the cached dictionaries.
     */
    public void clearCache() {
        mCache.clear();
    }

    /**
     * @param parameters Container object with a prompt and the display size
     *
     * @return Centered an localized prompt based on the given prompt and display size.
     * @see LocalizationPromptParameters
     */
    public String[] getCenteredLocalizationArray(LocalizationPromptParameters parameters) {
        String[] messages = getLocalizationArray(parameters);
        if (messages == null) {
            return null;
        }
        // Each argument goes, in order, into the first line that still contains "$". Arguments
        // beyond the last such line are ignored.
        if (!(parameters.getArguments() == null || parameters.getArguments().length <= 0)) {
            for (String argument : parameters.getArguments()) {
                for (int i = 0; i < messages.length; i++) {
                    String line = messages[i];
                    if (line.contains("$")) {
                        // The match is greedy and runs from the first to the last "$" on the line,
                        // so two placeholders on one line take a single argument. quoteReplacement
                        // keeps "$" and "\" in the argument literal. An argument that contains "$"
                        // leaves its line eligible for the next argument.
                        messages[i] = line.replaceAll("\\$.*\\$", Matcher.quoteReplacement(argument));
                        break;
                    }
                }
            }
        }
        // Recentered because substitution changed the line lengths.
        return centerArrayLines(messages, parameters.getLineWidth());
    }

    /**
     * Gets a message.
     *
     * @param parameters Prompt and display size
     *
     * @return Possibly multi-line message
     */
    public String[] getCenteredLocalizationError(LocalizationPromptParameters parameters) {
        return getCenteredLocalizationError(parameters.getLocale(), parameters.getLineWidth(),
                parameters.getMainPrompt(), parameters.getSubPrompt());
    }

    /**
     * Gets a message.
     *
     * @param locale The locale of the message
     * @param lineWidth Line width
     * @param primaryKey Primary key in the resources file
     * @param secondaryKey Secondary key in the resources file
     *
     * @return Possibly multi-line message
     */
    public String[] getCenteredLocalizationError(Locale locale, int lineWidth, String primaryKey, String secondaryKey) {

        locale = checkAndAssignLocaleWithFallbackToLanguage(locale);
        // Error dictionaries key on the exact width, not a bucket: 20 with Locale.GERMANY gives
        // "20x1;de_DE" and file "i18n/errors/20x1/errors-20x1-de_DE.json". These keys end in "x1",
        // so they never equal prompt keys.
        final String cacheKey = lineWidth + "x1" + KEY_SEPARATOR + locale.toString();

        if (!mCache.containsKey(cacheKey)) {
            mCache.put(cacheKey, new HashMap<String, String[]>());
            String displaySize = lineWidth + "x1";
            final String path = generateFilePath("errors", displaySize, locale.toString(), "errors");
            readAssetIntoCache(cacheKey, path);
        }

        // Only the main key is checked here. A "primary.secondary" entry is still preferred when
        // present.
        if (mCache.get(cacheKey).containsKey(primaryKey)) {
            // The inner call already centers; the second pass leaves exact-width lines unchanged.
            return centerArrayLines(internalLoadFromCache(cacheKey, primaryKey, secondaryKey, lineWidth), lineWidth);
        }

        return null;
    }

    /**
     * Checks if the prompt with an appropriate key (Display, locale) exists.
     *
     * @param primaryKey        Primary key in the resources file
     * @param locale            The locale of the prompt
     * @param displayLineLength The length of the line on a display for which the prompt is intended
     *
     * @return flag denoting if the prompt exists or not
     */
    public boolean promptExists(String primaryKey, Locale locale, int displayLineLength) {
        if (primaryKey.equals("")) {
            return false;
        }
        String cacheKey = buildKey(locale, displayLineLength);
        String[] langRet = internalLoadFromCache(cacheKey, primaryKey);
        if (langRet != null) {
            return true;
        } else {
            // A key absent from the dictionary makes every call re-read both files, replacing the
            // cached map for that size and locale.
            internalLoadIntoCache(cacheKey);
            langRet = internalLoadFromCache(cacheKey, primaryKey);
            if (langRet != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces variables in prompts by actual values.
     *
     * @param messagesArray Prompts taken from a dictionary
     * @param pattern String placeholder that need to be replaced by an appropriate prompt
     * @param value Value that replaces the placeholder
     * @param displaySize Line width
     * @return Prompts with actual values
     */
    public String[] replaceAndRecenter(String[] messagesArray, String pattern, String value, int displaySize) {
        final String[] ret = new String[messagesArray.length];
        for (int i = 0; i < ret.length; i++) {
            // Lines are trimmed and stripped of backslashes before replacement, so centering
            // starts from the bare text. The pattern is matched literally, not as a regex.
            ret[i] = messagesArray[i].trim().replace("\\", "");
            if (ret[i].contains(pattern)) {
                ret[i] = ret[i].replace(pattern, value);
            }
        }
        return centerArrayLines(ret, displaySize);
    }

}
