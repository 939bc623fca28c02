/*
 * What the brigadier bridge needs from a platform for a command source of type S: the caller id
 * (the console and other non-players as CommandsAPI.serverId), a permission check and a way to
 * send it a message.
 */
package io.github.garmerio.commandsapi.brigadier;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

public record BrigadierBridgeContext<S>(Function<S, UUID> callerId,
                                        BiPredicate<S, String> permissionCheck,
                                        BiConsumer<S, String> messageSender) {
}
