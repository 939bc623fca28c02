/*
 * Shows a title and subtitle to the target player (or the player at the target location). Config
 * tokens in order: title, subtitle, fade-in, stay and fade-out ticks; an escaped dot ("\.") stays
 * in the text.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;

import java.util.EnumMap;

public class TitleEffect extends Effect<TitleEffect.TitleKeys> {

    public enum TitleKeys {
        TITLE, SUBTITLE, FADE_IN, STAY, FADE_OUT
    }

    public TitleEffect() {
        super(new EnumMap<>(TitleKeys.class));
        // Both texts default to empty strings, so a title-only config shows no subtitle.
        data.put(TitleKeys.TITLE, "");
        data.put(TitleKeys.SUBTITLE, "");
        data.put(TitleKeys.FADE_IN, 10);
        data.put(TitleKeys.STAY, 70);
        data.put(TitleKeys.FADE_OUT, 20);
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        // Neither a player nor a player at the location means nothing is sent.
        if (ph == null) return;
        ph.sendTitle(String.valueOf(data.get(TitleKeys.TITLE)), String.valueOf(data.get(TitleKeys.SUBTITLE)),
                (int) num(TitleKeys.FADE_IN), (int) num(TitleKeys.STAY), (int) num(TitleKeys.FADE_OUT));
    }

    @Override
    public void setData(EnumMap<TitleKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        // setTokens unescapes before this parser runs, so the token "Lv\.2" arrives as "Lv.2"; an
        // empty token is skipped and keeps its default.
        setTokens(TitleKeys.values(), tokens, (key, token) -> switch (key) {
            case TITLE, SUBTITLE -> token;
            // FADE_IN, STAY and FADE_OUT must be integers; a token like "abc" logs a warning and
            // leaves 10, 70 or 20 in place.
            default -> Integer.parseInt(token);
        });
    }

    @Override
    public String toPermission() {
        // permission escapes dots again, so a title "Lv.2" is written as "Lv\.2" and reads back
        // unchanged.
        return permission("title");
    }
}
