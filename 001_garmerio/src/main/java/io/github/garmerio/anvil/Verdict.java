package io.github.garmerio.anvil;

/** Voting result. */
public enum Verdict {
    /** Rejects. */
    REJECT,
    /** Accepts. */
    ACCEPT,
    /** Insufficient evidence to decide. */
    UNKNOWN
}
