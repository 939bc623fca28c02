// Stand-in for Mojang brigadier: a text message of a command result or error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
