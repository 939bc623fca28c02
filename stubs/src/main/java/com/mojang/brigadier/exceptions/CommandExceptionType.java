// Stand-in for Mojang brigadier (not served): marker of a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
