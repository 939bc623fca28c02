/*
 * Keeps the single BIT code registry for RTP core, reserves the core namespace prefixes under one
 * owner string, and registers owner classes' components with the runner. initialise merges three
 * sources in order: the fixed OWNERS list, classes queued earlier through addOwners, and classes
 * passed to the call. It forces each class to initialise, then scans it for public static final
 * BitComponent fields and hands each one to RtpBit.RUNNER. addOwners must be called before
 * initialiseOwners for its classes to be included, and the shared REGISTRY is returned.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCodeNamespace;
import io.github.garmerio.bit.BitCodeRegistry;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.rtp.common.action.ActionCbitCounters;
import io.github.garmerio.rtp.common.action.ActionConfigConstraints;
import io.github.garmerio.rtp.common.action.ActionDefinitionValidator;
import io.github.garmerio.rtp.common.action.ActionEngineSelfTest;
import io.github.garmerio.rtp.common.bit.config.ConfigPbit;
import io.github.garmerio.rtp.common.bit.config.ConfigReferenceCheck;
import io.github.garmerio.rtp.common.bit.config.DirectiveConfigCheck;
import io.github.garmerio.rtp.common.bit.config.EffectsGroupValidator;
import io.github.garmerio.rtp.common.bit.config.MessagesConfigCheck;
import io.github.garmerio.rtp.common.bit.config.NetworkConfigCheck;
import io.github.garmerio.rtp.common.commands.test.TestAccessorCmd;
import io.github.garmerio.rtp.common.commands.test.TestApiCompatCmd;
import io.github.garmerio.rtp.common.commands.test.TestChunkTicketCmd;
import io.github.garmerio.rtp.common.commands.test.TestEventsCmd;
import io.github.garmerio.rtp.common.commands.test.TestSchedulerCmd;
import io.github.garmerio.rtp.common.commands.test.TestTeleportCmd;
import io.github.garmerio.rtp.common.selection.region.RegionConfigConstraints;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Owner registry for all built-in RTP BIT surfaces. */
public final class RtpBitCodes {
    /**
     * The same owner string is used for every prefix reserved below, so all core prefixes belong
     * to one owner in REGISTRY.
     */
    public static final String OWNER = "rtp-core";

    public static final BitCodeRegistry REGISTRY = new BitCodeRegistry();

    /**
     * A concurrent set, so addOwners can be called from any thread and duplicates collapse.
     * Nothing ever removes entries, so an owner added once is part of every later initialise.
     */
    private static final Set<Class<?>> ADDITIONAL_OWNERS = ConcurrentHashMap.newKeySet();

    /**
     * This order decides which classes are initialised first and which components are registered
     * first, because initialise copies it into a LinkedHashSet before the other sources.
     */
    public static final List<Class<?>> OWNERS = List.of(
            ActionDefinitionValidator.class,
            ActionCbitCounters.class,
            ActionEngineSelfTest.class,
            ConfigPbit.class,
            CoreFallbackCbitCounters.class,
            DirectiveConfigCheck.class,
            GovernorBitComponent.class,
            PipelineCbitCounters.class,
            TestBitCodes.class,
            PlatformHookBitComponent.class,
            ConfigReferenceCheck.class,
            RegionConfigConstraints.class,
            ActionConfigConstraints.class,
            MessagesConfigCheck.class,
            NetworkConfigCheck.class,
            EffectsGroupValidator.class,
            TestAccessorCmd.class,
            TestApiCompatCmd.class,
            TestChunkTicketCmd.class,
            TestEventsCmd.class,
            TestSchedulerCmd.class,
            TestTeleportCmd.class
    );

    /**
     * Static initialisers run in textual order, so REGISTRY must stay declared above these
     * reservations or reserve would be called on null.
     */
    public static final BitCodeNamespace RTP = REGISTRY.reserve("RTP", OWNER);
    public static final BitCodeNamespace ACTION = REGISTRY.reserve("ACTION", OWNER);
    public static final BitCodeNamespace TEST = REGISTRY.reserve("TEST", OWNER);
    public static final BitCodeNamespace PROBE = REGISTRY.reserve("PROBE", OWNER);
    public static final BitCodeNamespace HEATMAP = REGISTRY.reserve("HEATMAP", OWNER);
    public static final BitCodeNamespace GOVERNOR = REGISTRY.reserve("GOVERNOR", OWNER);

    /**
     * Only the collection itself is rejected here; null elements inside it are caught per owner in
     * initialise.
     */
    public static BitCodeRegistry initialiseOwners(Collection<Class<?>> additionalOwners) {
        Objects.requireNonNull(additionalOwners, "additionalOwners must not be null");
        return initialise(additionalOwners);
    }

    /**
     * Elements are checked one at a time, so if a null appears midway, the owners before it have
     * already been added and stay in the set.
     */
    public static void addOwners(Collection<Class<?>> owners) {
        Objects.requireNonNull(owners, "owners must not be null");
        for (Class<?> owner : owners) {
            ADDITIONAL_OWNERS.add(Objects.requireNonNull(owner, "owner must not be null"));
        }
    }

    public static BitCodeRegistry initialiseOwners() {
        return initialise(List.of());
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats. An owner that is both built in
     * and requested is initialised and scanned only once per call.
     */
    private static BitCodeRegistry initialise(Collection<Class<?>> requestedOwners) {
        LinkedHashSet<Class<?>> owners = new LinkedHashSet<>(OWNERS);
        owners.addAll(ADDITIONAL_OWNERS);
        owners.addAll(requestedOwners);
        for (Class<?> owner : owners) {
            // A null element can only arrive here from requestedOwners, because addOwners rejects
            // nulls before storing them.
            Objects.requireNonNull(owner, "owner must not be null");
            try {
                // Runs the owner's static initialisers so its codes get registered.
                Class.forName(owner.getName(), true, owner.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("BIT code owner could not be initialised: " + owner.getName(), e);
            }
            // The scan runs after the forced initialisation, so the static BitComponent fields
            // already hold their values when they are read.
            registerComponents(owner);
        }
        return REGISTRY;
    }

    private static void registerComponents(Class<?> owner) {
        // getDeclaredFields sees only fields declared on the owner itself, not inherited ones.
        for (Field field : owner.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // The type check uses exact equality, so a field declared as a subtype or supertype of
            // BitComponent is skipped. Fields that are not public static final are skipped
            // silently.
            if (field.getType() != BitComponent.class
                    || !Modifier.isPublic(modifiers)
                    || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers)) continue;
            try {
                // A null receiver is used because the field is static.
                BitComponent component = (BitComponent) field.get(null);
                // A null component after initialisation is an error rather than a skip, so a
                // missing descriptor stops startup with the field name.
                if (component == null) {
                    throw new IllegalStateException("BIT component field is null: " + owner.getName()
                            + "." + field.getName());
                }
                RtpBit.RUNNER.register(component);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("BIT component field is inaccessible: " + owner.getName()
                        + "." + field.getName(), e);
            }
        }
    }

    private RtpBitCodes() {
    }
}
