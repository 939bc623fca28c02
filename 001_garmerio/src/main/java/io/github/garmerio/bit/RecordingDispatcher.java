/*
 * Collects dispatched command strings in order for later inspection, rejecting null, and hands out
 * copies so callers cannot change the record.
 */
package io.github.garmerio.bit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-safe in-memory command recorder for deterministic tests. */
public final class RecordingDispatcher {
  /**
   * Copy-on-write storage lets dispatch, commands and clear run from different threads without
   * extra locking.
   */
  private final CopyOnWriteArrayList<String> commands = new CopyOnWriteArrayList<>();

  /** Records a single command string. */
  public void dispatch(String command) {
    if (command == null) throw new NullPointerException("command must not be null");
    commands.add(command);
  }

  /** Returns an immutable snapshot of recorded commands. */
  public List<String> commands() {
    // The copy does not change when later commands are dispatched or cleared.
    return List.copyOf(commands);
  }

  /** Clears recorded commands. */
  public void clear() {
    commands.clear();
  }
}
