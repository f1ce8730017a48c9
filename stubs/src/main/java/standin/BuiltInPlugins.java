// Stand-ins for the Vault and PlaceholderAPI plug-ins: present and enabled; PlaceholderAPI resolves %identifier_params%.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class BuiltInPlugins {
    private BuiltInPlugins() {}

    /** Vault itself does nothing: economies register with the services manager. */
    public static final class Vault extends JavaPlugin {}

    public static final class PlaceholderApi extends JavaPlugin {
        private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");
        private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

        public boolean register(PlaceholderExpansion expansion) {
            String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
            if (expansions.putIfAbsent(id, expansion) != null) return false;
            getLogger().info("Successfully registered expansion: " + id + " [" + expansion.getVersion() + "]");
            return true;
        }

        /**
         * The real plug-in offers this as the static PlaceholderAPI.setPlaceholders rather than a
         * method of the plug-in instance.
         */
        public String apply(OfflinePlayer player, String text) {
            Matcher m = PLACEHOLDER.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
                String value = e == null ? null : e.onRequest(player, m.group(2));
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
            }
            return m.appendTail(out).toString();
        }

        @Override public void onDisable() { expansions.clear(); }
    }
}
