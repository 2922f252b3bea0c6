/*
 * Round-trip tests of BackupHelper against the DataStore, AppConfig and AdBlocker shared through
 * AppHolder. Each test puts data in place and builds a backup map with buildBackupMap, whose last
 * argument selects restricted mode. It then removes that data and feeds the backup to
 * applyBackupJson as JSON text, checking that everything comes back. A third test checks that
 * input which is not a backup returns false.
 */
package mark.via.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.adblock.AdBlocker;
import mark.via.backup.BackupHelper;
import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;
import mark.via.model.AddonItem;
import mark.via.model.ConfigValue;
import mark.via.model.HistoryItem;
import mark.via.settings.SettingsData;
import mark.via.viewmodel.AppHolder;

/** A backup of the app's data restores it. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Taken from AppHolder when each test instance is created, so these fields are the same
     * objects the app itself uses.
     */
    private final DataStore store = AppHolder.getDataStore();
    private final AppConfig config = AppHolder.getConfig();
    private final AdBlocker adBlocker = AppHolder.getAdBlocker();

    private static String decode(String base64) {
        // In the restricted map the values are Base64 text once they are URL-decoded; this turns
        // one back into its UTF-8 content.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The oid decides which scripts a restricted backup keeps: the test expects an oid 0 script to
     * be present and an oid 7 one to be absent.
     */
    private static AddonItem script(String url, String code, int oid) {
        AddonItem item = new AddonItem();
        item.setUrl(url);
        item.setCode(code);
        item.setOid(oid);
        return item;
    }

    private static boolean hasScript(List<AddonItem> rules, String code) {
        // Linear scan for an exact code match; code is the receiver, so an add-on with a null code
        // simply does not match.
        for (AddonItem item : rules) {
            if (code.equals(item.getCode())) {
                return true;
            }
        }
        return false;
    }

    /** Full mode: bookmarks, favourites, settings, ad rules, scripts, stored agents and site settings come back. */
    @Test
    public void fullBackupRestoresEveryPart() throws Exception {
        store.saveBookmarks(new ArrayList<>(List.of(new HistoryItem("https://example.org/", "Example", ""))));
        store.saveEntries(new ArrayList<>(List.of(new HistoryItem("https://fav.example/", "Fav", "", 0))));
        config.setFullscreen(true);
        adBlocker.addCustomFilter("||ads.example^");
        store.insertAddon(script("example.org", "document.title='x'", 0));
        int agent = store.getSettingsStore().add(SettingsData.createType1("Mine", "Agent/1"));
        config.setUserAgentId(agent);
        ConfigValue site = new ConfigValue();
        site.setEnabled(true);
        site.setJavaScriptEnabled(false);
        store.putSiteSetting("example.org", site);

        // The map is turned into a JSON string, which is the same form applyBackupJson reads back.
        String backup = new JSONObject(BackupHelper.buildBackupMap(config, store, adBlocker, false)).toString();

        // Each part is undone here, so anything present after the restore must have come from the
        // backup.
        store.deleteBookmarksByUrl("https://example.org/");
        store.removeTempSetting("https://fav.example/");
        config.setFullscreen(false);
        adBlocker.removeCustomFilter("||ads.example^");
        store.replaceAddons(new ArrayList<>());
        store.getSettingsStore().deleteById(agent);
        // -1 clears the chosen agent, so the later lookup depends on the restore setting the id
        // again.
        config.setUserAgentId(-1);
        store.removeSiteSetting("example.org");

        assertTrue(BackupHelper.applyBackupJson(config, store, adBlocker, backup));

        assertEquals("Example", store.findEntry("https://example.org/").getTitle());
        assertTrue(store.listAllEntries().stream().anyMatch(f -> f.getUrl().equals("https://fav.example/") && f.getTitle().equals("Fav")));
        assertTrue(config.isFullscreen());
        assertTrue(adBlocker.exportSettings(-1).optString("custom").contains("||ads.example^"));
        assertTrue(hasScript(store.getAddons(), "document.title='x'"));
        // The agent is looked up by whatever id the config holds after the restore, not by the
        // original id.
        assertEquals("Agent/1", store.getSettingsStore().findById(config.getUserAgentId()).getContent());
        assertEquals(site, store.getSiteSetting("example.org"));
    }

    /**
     * Restricted mode (the cloud upload): only ad rules, bookmarks, settings and the add-ons,
     * URL-encoded, with long settings and downloaded scripts left out; a restore of it still works.
     */
    @Test
    public void restrictedBackupKeepsTheSharedPartsOnly() throws Exception {
        store.insertAddon(script("a.example", "mine()", 0));
        store.insertAddon(script("b.example", "downloaded()", 7));
        // new char[5000] is all NUL characters, so replace gives 5000 x's. A setting that long is
        // expected to be left out of restricted settings.
        config.putString("customCss", new String(new char[5000]).replace('\0', 'x'));
        config.setFullscreen(true);

        Map<String, String> map = BackupHelper.buildBackupMap(config, store, adBlocker, true);

        // Restricted mode gives exactly these four keys, and the percent sign shows that the
        // values are URL-encoded.
        assertEquals(Set.of("adrules", "bookmark", "settings", "other"), map.keySet());
        assertTrue(map.get("settings").contains("%"));
        Map<String, String> plain = new HashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Each value is URL-decoded first. decode() then turns settings and other from Base64
            // into JSON or script text.
            plain.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
        }
        String other = decode(plain.get("other"));
        assertTrue(other.contains("mine()"));
        assertFalse(other.contains("downloaded()"));
        JSONObject settings = new JSONObject(decode(plain.get("settings")));
        assertTrue(settings.getBoolean("fullscreen"));
        assertFalse(settings.has("customCss"));

        store.replaceAddons(new ArrayList<>());
        config.setFullscreen(false);
        // The decoded map, written as JSON, restores the fullscreen setting and the oid 0 script.
        assertTrue(BackupHelper.applyBackupJson(config, store, adBlocker, new JSONObject(plain).toString()));
        assertTrue(config.isFullscreen());
        assertTrue(hasScript(store.getAddons(), "mine()"));
    }

    /** A reply that is no backup restores nothing. */
    @Test
    public void invalidBackupIsRefused() {
        // Text that is not JSON, and a bookmark value that is not Base64, both make
        // applyBackupJson return false instead of throwing.
        assertFalse(BackupHelper.applyBackupJson(config, store, adBlocker, "not json"));
        assertFalse(BackupHelper.applyBackupJson(config, store, adBlocker, "{\"bookmark\": \"@@@\"}"));
    }
}
