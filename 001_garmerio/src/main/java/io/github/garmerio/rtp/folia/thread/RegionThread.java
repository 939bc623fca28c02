/*
 * Marks code that must run on the Folia region thread owning the entity or chunk it touches (for a
 * player: its entity scheduler or an event handler for that player). Documentation only; nothing
 * checks it at run time.
 */
package io.github.garmerio.rtp.folia.thread;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Runs on the owning region thread. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface RegionThread {
}
