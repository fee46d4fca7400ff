package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: an online player, known by name. */
public interface Player extends CommandSender {

    String getName();
}
