package belvenor.bluelight.nightshift.prefs;

/**
 * Keys of the filter's settings in the default shared preferences.
 */
public class FilterPrefKeys {
    /** The overlay colour, as #AARRGGBB. */
    public static final String FILTER_COLOR = "filter_color";
}
