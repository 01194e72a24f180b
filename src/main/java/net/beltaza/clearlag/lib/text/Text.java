package net.beltaza.clearlag.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Chat text: {@code &} colour codes and {@code %key%} placeholders. */
public final class Text {

    private Text() {
    }

    /** Turns {@code &} colour codes into chat colours. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Replaces each {@code %key%} by its value. */
    public static String apply(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return text;
    }

    /** Shows the text, colour codes turned, in the player's action bar. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
