// Stand-in for Mojang brigadier (not served): a text message of a command result or error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
