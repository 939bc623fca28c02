/*
 * Plays a note-block note to the target player, or at the target location when there is no
 * player. Config tokens in order: instrument, note (0..24, 12 is the unshifted pitch).
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.EnumMap;

public class NoteEffect extends Effect<NoteEffect.NoteKeys> {

    public enum NoteKeys {
        INSTRUMENT, TONE
    }

    public NoteEffect() {
        this("PIANO");
    }

    /** @param instrument the default instrument, a platform object or a name */
    public NoteEffect(Object instrument) {
        super(new EnumMap<>(NoteKeys.class));
        data.put(NoteKeys.INSTRUMENT, instrument);
        data.put(NoteKeys.TONE, 12);
        defaults = data.clone();
    }

    @Override
    public void run() {
        Object instrument = data.get(NoteKeys.INSTRUMENT);
        int tone = (int) num(NoteKeys.TONE);
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        if (ph != null) {
            ph.playNote(instrument, tone);
            return;
        }
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (lh != null) lh.playNote(instrument, tone);
    }

    @Override
    public void setData(EnumMap<NoteKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        setTokens(NoteKeys.values(), tokens, (key, token) -> switch (key) {
            case INSTRUMENT -> coerce(TypeKey.INSTRUMENT, token);
            case TONE -> Integer.parseInt(token);
        });
    }

    @Override
    public String toPermission() {
        return permission("note");
    }
}
