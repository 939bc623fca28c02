// Stand-in for NeoForge FML's FMLCommonSetupEvent: posted on each mod bus after construction.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}
