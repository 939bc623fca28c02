/*
 * Tracks how often each of twelve kinds of platform hook has fallen back, and turns those counts
 * into findings for a PBIT report. Each kind has its own registered BitCode, a CbitCounter and a
 * volatile string holding the last formatted detail. All of these are static and shared by every
 * caller. A record method increments the counter and overwrites the detail. Its Throwable overload
 * also logs a warning when that counter reaches exactly one. report(), wired into PLATFORM_HOOKS,
 * reads the same statics and emits one finding per kind with a nonzero count, and reset() returns
 * everything to zero and empty strings.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.CbitCounter;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * PBIT report for core-owned platform/server hooks that fall back to noop
 * or unsupported adapters. This component never attempts server calls; callers
 * record observed fallbacks through the {@code record*Degraded} methods.
 */
public final class PlatformHookBitComponent {

    /**
     * Timeout for the PBIT hook report.
     */
    private static final long COMPONENT_TIMEOUT_MILLIS = 5_000L;

    /**
     * Codes 4021 through 4032 are registered in the shared RtpBitCodes.TEST registry when the
     * class initializes, one per hook kind. All are WARNING and PBIT under the "platform" group.
     * report() takes each finding's severity and remediation text from these codes, so changing
     * them here changes every finding.
     */
    public static final BitCode ANVIL_INPUT_DEGRADED = RtpBitCodes.TEST.register(
            4021,
            "TEST_PLATFORM_ANVIL_INPUT_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check AnvilInputOpenerProvider linkage for this server version; chat/command fallback is active.");
    public static final BitCode MENU_RENDERER_DEGRADED = RtpBitCodes.TEST.register(
            4022,
            "TEST_PLATFORM_MENU_RENDERER_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check MenuRendererProvider / Adventure book support on this server; fallback rendering is active.");
    public static final BitCode WORLD_BORDER_DEGRADED = RtpBitCodes.TEST.register(
            4023,
            "TEST_PLATFORM_WORLD_BORDER_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Verify WorldBorder packet or native border API compatibility for this server version.");
    public static final BitCode PALETTE_RECONCILER_DEGRADED = RtpBitCodes.TEST.register(
            4024,
            "TEST_PLATFORM_PALETTE_RECONCILER_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Verify platform Material/Biome registry lookup compatibility; string normalization fallback is active.");
    public static final BitCode CUSTOM_ITEM_DEGRADED = RtpBitCodes.TEST.register(
            4025,
            "TEST_PLATFORM_CUSTOM_ITEM_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check custom item hook or skull profile API compatibility; material fallback is active.");
    public static final BitCode BIOME_COLOR_DEGRADED = RtpBitCodes.TEST.register(
            4026,
            "TEST_PLATFORM_BIOME_COLOR_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check Biome map-color or region biome sampling compatibility; categorical palette fallback is active.");
    public static final BitCode COMMAND_REGISTRAR_DEGRADED = RtpBitCodes.TEST.register(
            4027,
            "TEST_PLATFORM_COMMAND_REGISTRAR_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check command map or Brigadier tree sync compatibility for this server version.");
    public static final BitCode MESSAGE_FORMAT_DEGRADED = RtpBitCodes.TEST.register(
            4028,
            "TEST_PLATFORM_MESSAGE_FORMAT_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check PlaceholderAPI, MiniMessage, or Adventure component serializer compatibility on this server.");
    public static final BitCode PLAYER_HOOK_DEGRADED = RtpBitCodes.TEST.register(
            4029,
            "TEST_PLATFORM_PLAYER_HOOK_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check platform player hook compatibility (view distance, permissions, teleport, or client block changes) for this server version.");
    public static final BitCode WORLD_HOOK_DEGRADED = RtpBitCodes.TEST.register(
            4030,
            "TEST_PLATFORM_WORLD_HOOK_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check platform world, chunk, scoreboard, or server accessor hook compatibility for this server version.");
    public static final BitCode SAMPLER_DEGRADED = RtpBitCodes.TEST.register(
            4031,
            "TEST_PLATFORM_SAMPLER_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check backend state sampler or tick-time probe compatibility for this server version.");
    public static final BitCode ADDON_HOOK_DEGRADED = RtpBitCodes.TEST.register(
            4032,
            "TEST_PLATFORM_ADDON_HOOK_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "platform",
            "",
            "Check addon integration or third-party plugin hook compatibility for this server version.");

    /**
     * The component id "platform-hooks" matches the source string addFinding puts on every
     * finding. The report supplier is a method reference, so each run builds findings from the
     * counter and detail values current at that moment. COMPONENT_TIMEOUT_MILLIS gives 5000 ms.
     */
    public static final BitComponent PLATFORM_HOOKS = new BitComponent(
            "platform-hooks",
            "platform",
            BitTier.PBIT,
            BitSideEffect.SAFE,
            COMPONENT_TIMEOUT_MILLIS,
            PlatformHookBitComponent::report);

    /**
     * Counts observations that are not fallbacks: explicit observe() calls plus one for every
     * report() run. observations() adds its total to those of the twelve fallback counters below.
     */
    private static final CbitCounter HOOK_OBSERVATIONS = new CbitCounter();
    private static final CbitCounter ANVIL_INPUT_FALLBACKS = new CbitCounter();
    private static final CbitCounter MENU_RENDERER_FALLBACKS = new CbitCounter();
    private static final CbitCounter WORLD_BORDER_FALLBACKS = new CbitCounter();
    private static final CbitCounter PALETTE_RECONCILER_FALLBACKS = new CbitCounter();
    private static final CbitCounter CUSTOM_ITEM_FALLBACKS = new CbitCounter();
    private static final CbitCounter BIOME_COLOR_FALLBACKS = new CbitCounter();
    private static final CbitCounter COMMAND_REGISTRAR_FALLBACKS = new CbitCounter();
    private static final CbitCounter MESSAGE_FORMAT_FALLBACKS = new CbitCounter();
    private static final CbitCounter PLAYER_HOOK_FALLBACKS = new CbitCounter();
    private static final CbitCounter WORLD_HOOK_FALLBACKS = new CbitCounter();
    private static final CbitCounter SAMPLER_FALLBACKS = new CbitCounter();
    private static final CbitCounter ADDON_HOOK_FALLBACKS = new CbitCounter();
    /**
     * Detail fields are written by the String overload of each record method and read by report().
     * Only the sampler detail is also exposed, through lastSamplerDetail(). They are volatile so a
     * report on another thread reads the latest write. The counter increment and the detail write
     * are still two separate steps.
     */
    private static volatile String lastAnvilInputDetail = "";
    private static volatile String lastMenuRendererDetail = "";
    private static volatile String lastWorldBorderDetail = "";
    private static volatile String lastPaletteReconcilerDetail = "";
    private static volatile String lastCustomItemDetail = "";
    private static volatile String lastBiomeColorDetail = "";
    private static volatile String lastCommandRegistrarDetail = "";
    private static volatile String lastMessageFormatDetail = "";
    private static volatile String lastPlayerHookDetail = "";
    private static volatile String lastWorldHookDetail = "";
    private static volatile String lastSamplerDetail = "";
    private static volatile String lastAddonHookDetail = "";

    private PlatformHookBitComponent() {
    }

    /**
     * Marks one observation on the shared counter without recording any fallback.
     */
    public static void observe() {
        HOOK_OBSERVATIONS.observe();
    }

    /**
     * Passes the sample count straight to the shared counter; how it is accumulated is up to
     * CbitCounter.observe(long).
     */
    public static void observe(long samples) {
        HOOK_OBSERVATIONS.observe(samples);
    }

    /**
     * Sums the observation totals of all thirteen counters. This differs from the per-kind getters
     * below, which return count() instead.
     */
    public static long observations() {
        return HOOK_OBSERVATIONS.observations()
                + ANVIL_INPUT_FALLBACKS.observations()
                + MENU_RENDERER_FALLBACKS.observations()
                + WORLD_BORDER_FALLBACKS.observations()
                + PALETTE_RECONCILER_FALLBACKS.observations()
                + CUSTOM_ITEM_FALLBACKS.observations()
                + BIOME_COLOR_FALLBACKS.observations()
                + COMMAND_REGISTRAR_FALLBACKS.observations()
                + MESSAGE_FORMAT_FALLBACKS.observations()
                + PLAYER_HOOK_FALLBACKS.observations()
                + WORLD_HOOK_FALLBACKS.observations()
                + SAMPLER_FALLBACKS.observations()
                + ADDON_HOOK_FALLBACKS.observations();
    }

    /**
     * Because report() itself calls observe() on the shared counter, this becomes true after the
     * first report run and stays true until reset().
     */
    public static boolean isObserved() {
        return observations() > 0L;
    }

    /**
     * Each per-kind getter returns count(), the same value report() compares against zero to
     * decide whether that kind produces a finding.
     */
    public static long anvilInputFallbackCount() {
        return ANVIL_INPUT_FALLBACKS.count();
    }

    public static long menuRendererFallbackCount() {
        return MENU_RENDERER_FALLBACKS.count();
    }

    public static long worldBorderFallbackCount() {
        return WORLD_BORDER_FALLBACKS.count();
    }

    public static long paletteReconcilerFallbackCount() {
        return PALETTE_RECONCILER_FALLBACKS.count();
    }

    public static long customItemFallbackCount() {
        return CUSTOM_ITEM_FALLBACKS.count();
    }

    public static long biomeColorFallbackCount() {
        return BIOME_COLOR_FALLBACKS.count();
    }

    public static long commandRegistrarFallbackCount() {
        return COMMAND_REGISTRAR_FALLBACKS.count();
    }

    public static long messageFormatFallbackCount() {
        return MESSAGE_FORMAT_FALLBACKS.count();
    }

    public static long playerHookFallbackCount() {
        return PLAYER_HOOK_FALLBACKS.count();
    }

    public static long worldHookFallbackCount() {
        return WORLD_HOOK_FALLBACKS.count();
    }

    public static long samplerFallbackCount() {
        return SAMPLER_FALLBACKS.count();
    }

    public static long addonHookFallbackCount() {
        return ADDON_HOOK_FALLBACKS.count();
    }

    /**
     * Returns the empty string until a sampler fallback is recorded, and again after reset().
     */
    public static String lastSamplerDetail() {
        return lastSamplerDetail;
    }

    /**
     * The String overload only counts the fallback and stores its detail; it never logs. For
     * example, ("  Foo ", null) stores "Foo (fallback)".
     */
    public static void recordAnvilInputDegraded(final String providerName, final String detail) {
        ANVIL_INPUT_FALLBACKS.increment();
        lastAnvilInputDetail = formatDetail(providerName, detail);
    }

    /**
     * Delegates first, so the counter is already incremented when logFirstDegradation checks for a
     * count of exactly one. That check is why only the first fallback of this kind logs. If the
     * first fallback came through the String overload, the count is already 2 here and nothing is
     * logged. For example, a first call with new IllegalStateException("x") stores "p
     * (IllegalStateException: x)" and logs it with the stack trace.
     */
    public static void recordAnvilInputDegraded(final String providerName, final Throwable error) {
        recordAnvilInputDegraded(providerName, formatError(error));
        logFirstDegradation(ANVIL_INPUT_DEGRADED, ANVIL_INPUT_FALLBACKS, lastAnvilInputDetail, error);
    }

    /**
     * Same count-and-store pattern; rendererId only becomes the subject part of the stored detail.
     */
    public static void recordMenuRendererDegraded(final String rendererId, final String detail) {
        MENU_RENDERER_FALLBACKS.increment();
        lastMenuRendererDetail = formatDetail(rendererId, detail);
    }

    /**
     * Logs under MENU_RENDERER_DEGRADED only when this call makes the menu renderer count reach
     * one.
     */
    public static void recordMenuRendererDegraded(final String rendererId, final Throwable error) {
        recordMenuRendererDegraded(rendererId, formatError(error));
        logFirstDegradation(MENU_RENDERER_DEGRADED, MENU_RENDERER_FALLBACKS, lastMenuRendererDetail, error);
    }

    /**
     * surface is used only as the subject text passed to formatDetail.
     */
    public static void recordWorldBorderDegraded(final String surface, final String detail) {
        WORLD_BORDER_FALLBACKS.increment();
        lastWorldBorderDetail = formatDetail(surface, detail);
    }

    /**
     * A null error is accepted: formatError turns it into "fallback" and the log line is written
     * without a Throwable.
     */
    public static void recordWorldBorderDegraded(final String surface, final Throwable error) {
        recordWorldBorderDegraded(surface, formatError(error));
        logFirstDegradation(WORLD_BORDER_DEGRADED, WORLD_BORDER_FALLBACKS, lastWorldBorderDetail, error);
    }

    /**
     * The palette detail written here appears after "last:" in the palette finding message.
     */
    public static void recordPaletteReconcilerDegraded(final String identifier, final String detail) {
        PALETTE_RECONCILER_FALLBACKS.increment();
        lastPaletteReconcilerDetail = formatDetail(identifier, detail);
    }

    public static void recordPaletteReconcilerDegraded(final String identifier, final Throwable error) {
        recordPaletteReconcilerDegraded(identifier, formatError(error));
        logFirstDegradation(PALETTE_RECONCILER_DEGRADED, PALETTE_RECONCILER_FALLBACKS, lastPaletteReconcilerDetail, error);
    }

    public static void recordCustomItemDegraded(final String subject, final String detail) {
        CUSTOM_ITEM_FALLBACKS.increment();
        lastCustomItemDetail = formatDetail(subject, detail);
    }

    /**
     * As with every Throwable overload, the log reads the detail field just written by the
     * delegated call.
     */
    public static void recordCustomItemDegraded(final String subject, final Throwable error) {
        recordCustomItemDegraded(subject, formatError(error));
        logFirstDegradation(CUSTOM_ITEM_DEGRADED, CUSTOM_ITEM_FALLBACKS, lastCustomItemDetail, error);
    }

    /**
     * Biome color fallbacks have their own counter, so they never affect the palette or world hook
     * counts.
     */
    public static void recordBiomeColorDegraded(final String subject, final String detail) {
        BIOME_COLOR_FALLBACKS.increment();
        lastBiomeColorDetail = formatDetail(subject, detail);
    }

    public static void recordBiomeColorDegraded(final String subject, final Throwable error) {
        recordBiomeColorDegraded(subject, formatError(error));
        logFirstDegradation(BIOME_COLOR_DEGRADED, BIOME_COLOR_FALLBACKS, lastBiomeColorDetail, error);
    }

    /**
     * The command registrar detail is overwritten on every call, so report() shows only the most
     * recent subject.
     */
    public static void recordCommandRegistrarDegraded(final String subject, final String detail) {
        COMMAND_REGISTRAR_FALLBACKS.increment();
        lastCommandRegistrarDetail = formatDetail(subject, detail);
    }

    public static void recordCommandRegistrarDegraded(final String subject, final Throwable error) {
        recordCommandRegistrarDegraded(subject, formatError(error));
        logFirstDegradation(COMMAND_REGISTRAR_DEGRADED, COMMAND_REGISTRAR_FALLBACKS, lastCommandRegistrarDetail, error);
    }

    public static void recordMessageFormatDegraded(final String subject, final String detail) {
        MESSAGE_FORMAT_FALLBACKS.increment();
        lastMessageFormatDetail = formatDetail(subject, detail);
    }

    /**
     * Logs under MESSAGE_FORMAT_DEGRADED once per counter lifetime, meaning until reset() returns
     * the count to zero.
     */
    public static void recordMessageFormatDegraded(final String subject, final Throwable error) {
        recordMessageFormatDegraded(subject, formatError(error));
        logFirstDegradation(MESSAGE_FORMAT_DEGRADED, MESSAGE_FORMAT_FALLBACKS, lastMessageFormatDetail, error);
    }

    /**
     * Player hook fallbacks from any player-related subject share this one counter and detail.
     */
    public static void recordPlayerHookDegraded(final String subject, final String detail) {
        PLAYER_HOOK_FALLBACKS.increment();
        lastPlayerHookDetail = formatDetail(subject, detail);
    }

    public static void recordPlayerHookDegraded(final String subject, final Throwable error) {
        recordPlayerHookDegraded(subject, formatError(error));
        logFirstDegradation(PLAYER_HOOK_DEGRADED, PLAYER_HOOK_FALLBACKS, lastPlayerHookDetail, error);
    }

    /**
     * World, chunk and server accessor fallbacks all accumulate here, under one count and one last
     * detail.
     */
    public static void recordWorldHookDegraded(final String subject, final String detail) {
        WORLD_HOOK_FALLBACKS.increment();
        lastWorldHookDetail = formatDetail(subject, detail);
    }

    public static void recordWorldHookDegraded(final String subject, final Throwable error) {
        recordWorldHookDegraded(subject, formatError(error));
        logFirstDegradation(WORLD_HOOK_DEGRADED, WORLD_HOOK_FALLBACKS, lastWorldHookDetail, error);
    }

    /**
     * The sampler count and detail are also readable directly through samplerFallbackCount() and
     * lastSamplerDetail().
     */
    public static void recordSamplerDegraded(final String subject, final String detail) {
        SAMPLER_FALLBACKS.increment();
        lastSamplerDetail = formatDetail(subject, detail);
    }

    public static void recordSamplerDegraded(final String subject, final Throwable error) {
        recordSamplerDegraded(subject, formatError(error));
        logFirstDegradation(SAMPLER_DEGRADED, SAMPLER_FALLBACKS, lastSamplerDetail, error);
    }

    /** Alias for state/tick sampler degradation. */
    public static void recordStateSamplerDegraded(final String subject, final String detail) {
        recordSamplerDegraded(subject, detail);
    }

    /**
     * Forwards to recordSamplerDegraded(String, Throwable), so its first-occurrence log is keyed
     * by SAMPLER_DEGRADED and counted in SAMPLER_FALLBACKS.
     */
    public static void recordStateSamplerDegraded(final String subject, final Throwable error) {
        recordSamplerDegraded(subject, error);
    }

    /**
     * Addon fallbacks are the last kind checked in report(), so their finding is appended last.
     */
    public static void recordAddonHookDegraded(final String subject, final String detail) {
        ADDON_HOOK_FALLBACKS.increment();
        lastAddonHookDetail = formatDetail(subject, detail);
    }

    public static void recordAddonHookDegraded(final String subject, final Throwable error) {
        recordAddonHookDegraded(subject, formatError(error));
        logFirstDegradation(ADDON_HOOK_DEGRADED, ADDON_HOOK_FALLBACKS, lastAddonHookDetail, error);
    }

    /**
     * Records one observation, then checks the kinds in a fixed order, so any findings are
     * appended in that order. Each message embeds the current count and last detail. For example,
     * two anvil fallbacks with last detail "p (x)" produce "AnvilInputOpenerProvider degraded to
     * fallback 2 time(s); last: p (x)." The expected text describes the non-degraded state.
     */
    public static BitReport report() {
        HOOK_OBSERVATIONS.observe();
        final List<BitFinding> findings = new ArrayList<>();
        // Each block has the same shape: a path under "platform.hooks.", a message built from
        // count() and the last detail, and an expected string. A new hook kind needs its own block
        // here and its own lines in reset().
        if (ANVIL_INPUT_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    ANVIL_INPUT_DEGRADED,
                    "platform.hooks.anvilInputOpener",
                    "AnvilInputOpenerProvider degraded to fallback " + ANVIL_INPUT_FALLBACKS.count()
                            + " time(s); last: " + lastAnvilInputDetail + ".",
                    "AnvilInputOpenerProvider instantiates cleanly");
        }
        if (MENU_RENDERER_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    MENU_RENDERER_DEGRADED,
                    "platform.hooks.menuRenderer",
                    "MenuRenderer / Adventure book dispatch degraded to fallback " + MENU_RENDERER_FALLBACKS.count()
                            + " time(s); last: " + lastMenuRendererDetail + ".",
                    "Configured MenuRendererProvider resolves and instantiates cleanly");
        }
        if (WORLD_BORDER_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    WORLD_BORDER_DEGRADED,
                    "platform.hooks.worldBorder",
                    "WorldBorder bridge degraded to fallback " + WORLD_BORDER_FALLBACKS.count()
                            + " time(s); last: " + lastWorldBorderDetail + ".",
                    "WorldBorder packet/view bridge links cleanly");
        }
        if (PALETTE_RECONCILER_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    PALETTE_RECONCILER_DEGRADED,
                    "platform.hooks.paletteReconciler",
                    "PaletteNormalizer / registry reconciliation degraded to fallback "
                            + PALETTE_RECONCILER_FALLBACKS.count()
                            + " time(s); last: " + lastPaletteReconcilerDetail + ".",
                    "Platform Material/Biome registry lookup succeeds without throwing");
        }
        if (CUSTOM_ITEM_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    CUSTOM_ITEM_DEGRADED,
                    "platform.hooks.customItem",
                    "Custom item resolver degraded to fallback " + CUSTOM_ITEM_FALLBACKS.count()
                            + " time(s); last: " + lastCustomItemDetail + ".",
                    "Custom item hook or skull profile resolves without throwing");
        }
        if (BIOME_COLOR_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    BIOME_COLOR_DEGRADED,
                    "platform.hooks.biomeColor",
                    "Biome color lookup degraded to fallback " + BIOME_COLOR_FALLBACKS.count()
                            + " time(s); last: " + lastBiomeColorDetail + ".",
                    "Biome map color and region biome sampling resolve without throwing");
        }
        if (COMMAND_REGISTRAR_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    COMMAND_REGISTRAR_DEGRADED,
                    "platform.hooks.commandRegistrar",
                    "Command registrar / Brigadier sync degraded to fallback "
                            + COMMAND_REGISTRAR_FALLBACKS.count()
                            + " time(s); last: " + lastCommandRegistrarDetail + ".",
                    "Command registration and Brigadier sync complete without throwing");
        }
        if (MESSAGE_FORMAT_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    MESSAGE_FORMAT_DEGRADED,
                    "platform.hooks.messageFormat",
                    "Message formatting / component bridge degraded to fallback "
                            + MESSAGE_FORMAT_FALLBACKS.count()
                            + " time(s); last: " + lastMessageFormatDetail + ".",
                    "Message placeholder and component formatting complete without throwing");
        }
        if (PLAYER_HOOK_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    PLAYER_HOOK_DEGRADED,
                    "platform.hooks.player",
                    "Player platform hook degraded to fallback " + PLAYER_HOOK_FALLBACKS.count()
                            + " time(s); last: " + lastPlayerHookDetail + ".",
                    "Platform player hooks resolve and invoke without throwing");
        }
        if (WORLD_HOOK_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    WORLD_HOOK_DEGRADED,
                    "platform.hooks.world",
                    "World / server accessor platform hook degraded to fallback "
                            + WORLD_HOOK_FALLBACKS.count()
                            + " time(s); last: " + lastWorldHookDetail + ".",
                    "Platform world and server accessor hooks resolve without throwing");
        }
        // The sampler finding covers fallbacks recorded through both recordSamplerDegraded and the
        // recordStateSamplerDegraded aliases.
        if (SAMPLER_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    SAMPLER_DEGRADED,
                    "platform.hooks.sampler",
                    "Backend state / tick sampler degraded to fallback " + SAMPLER_FALLBACKS.count()
                            + " time(s); last: " + lastSamplerDetail + ".",
                    "Backend state and tick-time samplers read without throwing");
        }
        if (ADDON_HOOK_FALLBACKS.count() > 0L) {
            addFinding(
                    findings,
                    ADDON_HOOK_DEGRADED,
                    "platform.hooks.addon",
                    "Addon platform hook degraded to fallback " + ADDON_HOOK_FALLBACKS.count()
                            + " time(s); last: " + lastAddonHookDetail + ".",
                    "Addon integration hooks resolve and invoke without throwing");
        }
        // The list is empty when no kind has a nonzero count, or when the severity policy dropped
        // every finding.
        return BitReport.of(findings);
    }

    /**
     * Clears the shared observation counter, all twelve fallback counters and every detail string.
     * Once a counter is back at zero, the next Throwable record for that kind logs again. The
     * statics are cleared one by one, so a record call running at the same time can leave a count
     * and detail that do not match.
     */
    public static void reset() {
        HOOK_OBSERVATIONS.reset();
        ANVIL_INPUT_FALLBACKS.reset();
        MENU_RENDERER_FALLBACKS.reset();
        WORLD_BORDER_FALLBACKS.reset();
        PALETTE_RECONCILER_FALLBACKS.reset();
        CUSTOM_ITEM_FALLBACKS.reset();
        BIOME_COLOR_FALLBACKS.reset();
        COMMAND_REGISTRAR_FALLBACKS.reset();
        MESSAGE_FORMAT_FALLBACKS.reset();
        PLAYER_HOOK_FALLBACKS.reset();
        WORLD_HOOK_FALLBACKS.reset();
        SAMPLER_FALLBACKS.reset();
        ADDON_HOOK_FALLBACKS.reset();
        lastAnvilInputDetail = "";
        lastMenuRendererDetail = "";
        lastWorldBorderDetail = "";
        lastPaletteReconcilerDetail = "";
        lastCustomItemDetail = "";
        lastBiomeColorDetail = "";
        lastCommandRegistrarDetail = "";
        lastMessageFormatDetail = "";
        lastPlayerHookDetail = "";
        lastWorldHookDetail = "";
        lastSamplerDetail = "";
        lastAddonHookDetail = "";
    }

    /**
     * Builds a finding using the code's default severity and remediation, with "platform-hooks" as
     * its source. It adds the finding only if BitSeverityPolicy.effectiveFinding returns a value,
     * so the policy can change or drop it.
     */
    private static void addFinding(
            final List<BitFinding> findings,
            final BitCode code,
            final String path,
            final String message,
            final String expected) {
        final BitFinding finding = BitFinding.of(
                code,
                code.defaultSeverity(),
                "platform-hooks",
                path,
                message,
                expected,
                code.remediation());
        BitSeverityPolicy.effectiveFinding(finding).ifPresent(findings::add);
    }

    private static String formatDetail(final String subject, final String detail) {
        // A null or blank subject becomes "<unknown>", and a null or blank detail becomes
        // "fallback"; both are trimmed. For example, (null, " err ") gives "<unknown> (err)".
        final String s = subject == null || subject.isBlank() ? "<unknown>" : subject.trim();
        final String d = detail == null || detail.isBlank() ? "fallback" : detail.trim();
        return s + " (" + d + ")";
    }

    /**
     * A null error maps to the same "fallback" text that formatDetail uses for a missing detail.
     */
    private static String formatError(final Throwable error) {
        if (error == null) {
            return "fallback";
        }
        // A null message is concatenated as the text "null", so new IllegalStateException() gives
        // "IllegalStateException: null".
        return error.getClass().getSimpleName() + ": " + error.getMessage();
    }

    /**
     * Called only from the Throwable overloads, after their increment. It logs through RTPRuntime
     * at WARNING, including the code's key and the formatted detail.
     */
    private static void logFirstDegradation(
            final BitCode code,
            final CbitCounter counter,
            final String formattedDetail,
            final Throwable error) {
        // Exactly one, not at least one, so repeated fallbacks of the same kind do not flood the
        // log.
        if (counter.count() == 1L) {
            final String message = "[RTP] Platform hook degraded (" + code.key() + "): " + formattedDetail;
            // The Throwable is attached only when present, so a null error from a Throwable
            // overload logs a plain message.
            if (error != null) {
                RTPRuntime.log(Level.WARNING, message, error);
            } else {
                RTPRuntime.log(Level.WARNING, message);
            }
        }
    }
}
