/*
 * Checks that messages are chosen per player from the client locale and that an unknown locale
 * falls back to English. It also checks that JSON files in the plug-in's lang folder replace
 * single keys after a restart, and that server language mode overrides the per-player choice, for
 * the console too.
 */
package com.bribetro.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class LanguageTest extends PluginTestBase {

    private static final String PAY_USAGE_TR = "Kullanım: /pay <oyuncu> <tutar>";

    /** Writes (name, content) pairs into the plug-in's folder, then restarts. */
    private void restartWith(String... files) throws Exception {
        // Arguments alternate between name and content, with paths relative to the plug-in's data
        // folder.
        for (int i = 0; i < files.length; i += 2) Files.writeString(folder.resolve("plugins/QuietMarket").resolve(files[i]), files[i + 1]);
        server.stop();
        // Restarts on the same temporary folder, so the files written above are read at startup.
        start(true, true);
    }

    @Test
    void eachPlayerGetsOwnLanguageAndUnknownLocaleFallsBackToEnglish() {
        assertEquals("Your balance: $0", run(join("alice"), "/bal"));
        // The locale is given as tr_TR here and tr_tr elsewhere, and both reach the same Turkish
        // text.
        StandInPlayer bob = join("bob", "tr_TR");
        assertEquals("Bakiyen: $0", run(bob, "/bal"));
        assertEquals(PAY_USAGE_TR, run(bob, "/pay"));
        // xx_yy has no messages of its own, so English is used.
        assertEquals("Your balance: $0", run(join("carol", "xx_yy"), "/bal"));
        assertEquals("You don't have permission.", console("bal")); // the console: server language
    }

    @Test
    void fileInLangFolderOverridesSingleKeysAfterRestart() throws Exception {
        restartWith("lang/en_us.json", "{\"quietmarket.balance.self\": \"Cash: {amount}\"}",
                "lang/de_de.json", "{\"quietmarket.balance.self\": \"Geld: {amount}\"}",
                // Malformed files are skipped, and the plug-in starts all the same.
                "lang/fr_fr.json", "[\"not an object\"]", "item-names/de_de.json", "{broken");
        StandInPlayer alice = join("alice");
        assertEquals("Cash: $0", run(alice, "/bal"));
        // The override file holds one key only, and the other keys keep the built-in English.
        assertEquals("Usage: /pay <player> <amount>", run(alice, "/pay"));
        assertEquals("Bakiyen: $0", run(join("bob", "tr_tr"), "/bal"));
        StandInPlayer dora = join("dora", "de_de");
        assertEquals("Geld: $0", run(dora, "/bal"));
        // The German file also holds one key, and the missing usage line falls back to English.
        assertEquals("Usage: /pay <player> <amount>", run(dora, "/pay"));
    }

    @Test
    void serverLanguageModeGivesEveryoneTheServerLanguage() throws Exception {
        restartWith("lang-config.json", "{\"languageMode\": \"server\", \"serverLanguage\": \"tr_tr\"}");
        assertEquals(PAY_USAGE_TR, run(join("alice"), "/pay"));
        // In server mode the console's reply switches to the server language as well.
        assertEquals("Bunun için iznin yok.", console("bal"));
    }
}
