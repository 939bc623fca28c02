// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on the mod bus while payloads may be
// registered.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
}
