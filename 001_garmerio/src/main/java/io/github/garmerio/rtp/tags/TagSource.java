/*
 * Declares the source that supplies the loaded block tag files.
 */
package io.github.garmerio.rtp.tags;

import java.util.List;

public interface TagSource {
    List<TagFile> loadBlockTags();
}
