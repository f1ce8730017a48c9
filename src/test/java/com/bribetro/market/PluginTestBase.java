package com.bribetro.market;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in server on a fresh folder for each test.
 */
abstract class PluginTestBase {
    @TempDir
    Path folder;
    StandInServer server;
    QuietMarket plugin;

    @BeforeEach
    void startServer() {
        start(true, true);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void start(boolean vault, boolean placeholderApi) {
        server = StandInServer.start(folder, vault, placeholderApi);
        server.runUntilIdle();
        plugin = (QuietMarket) server.getPlugin("QuietMarket");
    }

    /** Stops the server, writes the plug-in's config.yml and starts again on the same folder. */
    void restartWithConfig(String yaml) throws IOException {
        server.stop();
        Files.writeString(folder.resolve("plugins/QuietMarket/config.yml"), yaml);
        start(true, true);
    }

    StandInPlayer join(String name) {
        return join(name, "en_us");
    }

    StandInPlayer join(String name, String locale) {
        StandInPlayer player = server.join(name, locale);
        server.runUntilIdle();
        return player;
    }

    /** Runs a command as the player and gives back what the player was told, colour codes removed. */
    String run(StandInPlayer player, String line) {
        player.messages().clear();
        server.dispatch(player, line);
        server.runUntilIdle();
        return said(player);
    }

    String console(String line) {
        server.console().messages().clear();
        server.dispatch(server.console(), line);
        server.runUntilIdle();
        return String.join("\n", server.console().messages()).replaceAll("§.", "");
    }

    static String said(StandInPlayer player) {
        return String.join("\n", player.messages()).replaceAll("§.", "");
    }

    void click(StandInPlayer player, int rawSlot) {
        player.messages().clear();
        player.click(rawSlot, org.bukkit.event.inventory.ClickType.LEFT);
        server.runUntilIdle();
    }

    double balance(Player player) {
        return plugin.getEconomyService().getBalance(player);
    }

    void setBalance(Player player, double amount) {
        plugin.getEconomyService().deposit(player, amount - balance(player));
    }

    /** The title of the player's open top inventory ("Crafting" when none is open). */
    String openTitle(StandInPlayer player) {
        return player.getOpenInventory() == null ? null
                : ((standin.StandInInventory) player.getOpenInventory().getTopInventory()).getTitle();
    }
}
