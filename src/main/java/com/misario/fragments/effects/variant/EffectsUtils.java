/*
 * Turns a selected view id into an Android media Effect built from the renderer's EffectFactory
 * with fixed preset parameters, and lists the ids offered for selection. initEffect releases the
 * caller's current effect before creating its replacement, so the caller should keep only the
 * returned effect. Ids without a case, R.id.none among them, yield null.
 */
package com.misario.fragments.effects.variant;

import android.graphics.Color;
import android.media.effect.Effect;
import android.media.effect.EffectFactory;

import com.misario.R;
import com.misario.fragments.effects.gl.EffectRenderer;

public class EffectsUtils {
    /**
     * A new array is built on each call, so callers may change it. It holds 16 ids starting with
     * R.id.none; brightness, contrast, duotone, fisheye, both flips, negative and rotate are
     * handled by initEffect but not listed here.
     */
    public static int[] collectEffectIds() {
        return new int[] {
                R.id.none,
                R.id.autofix,
                R.id.bw,
                R.id.vignette,
                R.id.crossprocess,
                R.id.documentary,
                R.id.filllight,
                R.id.posterize,
                R.id.grain,
                R.id.grayscale,
                R.id.lomoish,
                R.id.saturate,
                R.id.sepia,
                R.id.sharpen,
                R.id.temperature,
                R.id.tint
        };
    }

    /**
     * The class lock stops two callers from releasing and rebuilding effects at once. The factory
     * is fetched before the old effect is touched, so a null renderer throws while the old effect
     * is still live. Once past that point the passed effect is released even when effectId has no
     * case, so the old reference is finished and the result may be null.
     */
    public static synchronized Effect initEffect(Effect effect, EffectRenderer effectRenderer, int effectId) {
        EffectFactory effectFactory = effectRenderer.getEffectFactory();

        if (effect != null) {
            effect.release();
        }

        Effect newEffect = null;
        // Each case creates one effect and sets its parameters by name right away; values keep
        // their Java types, such as packed int colors and the int 180 for the rotate angle.
        switch (effectId) {
            case R.id.autofix:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_AUTOFIX);
                newEffect.setParameter("scale", .5f);
                break;

            case R.id.bw:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_BLACKWHITE);
                newEffect.setParameter("black", .1f);
                newEffect.setParameter("white", .7f);
                break;

            case R.id.brightness:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_BRIGHTNESS);
                newEffect.setParameter("brightness", 2.0f);
                break;

            case R.id.contrast:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_CONTRAST);
                newEffect.setParameter("contrast", 1.4f);
                break;

            case R.id.crossprocess:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_CROSSPROCESS);
                break;

            case R.id.documentary:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_DOCUMENTARY);
                break;

            case R.id.duotone:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_DUOTONE);
                newEffect.setParameter("first_color", Color.YELLOW);
                newEffect.setParameter("second_color", Color.DKGRAY);
                break;

            case R.id.filllight:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_FILLLIGHT);
                newEffect.setParameter("strength", .8f);
                break;

            case R.id.fisheye:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_FISHEYE);
                newEffect.setParameter("scale", .5f);
                break;

            case R.id.flipvert:
                // Both flip ids use EFFECT_FLIP and differ only in which boolean parameter is set
                // to true.
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_FLIP);
                newEffect.setParameter("vertical", true);
                break;

            case R.id.fliphor:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_FLIP);
                newEffect.setParameter("horizontal", true);
                break;

            case R.id.grain:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_GRAIN);
                newEffect.setParameter("strength", 1.0f);
                break;

            case R.id.grayscale:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_GRAYSCALE);
                break;

            case R.id.lomoish:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_LOMOISH);
                break;

            case R.id.negative:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_NEGATIVE);
                break;

            case R.id.posterize:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_POSTERIZE);
                break;

            case R.id.rotate:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_ROTATE);
                newEffect.setParameter("angle", 180);
                break;

            case R.id.saturate:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_SATURATE);
                newEffect.setParameter("scale", .5f);
                break;

            case R.id.sepia:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_SEPIA);
                break;

            case R.id.sharpen:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                break;

            case R.id.temperature:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_TEMPERATURE);
                newEffect.setParameter("scale", .9f);
                break;

            case R.id.tint:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_TINT);
                // The tint color is parsed from its hex string again on every call.
                newEffect.setParameter("tint", Color.parseColor("#D83649"));
                break;

            case R.id.vignette:
                newEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                newEffect.setParameter("scale", .5f);
                break;

            default:
                break;
        }

        return newEffect;
    }
}
