// Stand-in for Mojang brigadier: marker of a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
