package org.bukkit.command;

/** Stand-in for Bukkit's CommandSender: whoever runs a command and reads the replies. */
public interface CommandSender {

    void sendMessage(String message);
}
