/*
 * Copies the documentation bundled with the plug-in (the docs/ tree of its jar, or of its class
 * folder when run unpacked) into the data folder's docs directory. The copy is made again only
 * when docs/.version names another plug-in version; files the copy brings replace older ones.
 */
package io.github.garmerio.rtp.bukkit.utils;

import io.github.garmerio.rtp.common.RTP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

/** Bundled file extraction. */
public final class JarUtils {
    private JarUtils() {
    }

    /**
     * Copies files only when the stamp is missing or names another version, and writes the stamp
     * only after every copy succeeded. Any failure is logged, and because the stamp was not
     * written, extraction runs again on the next start.
     */
    public static void extractDocs(File dataFolder, String version) {
        Path target = new File(dataFolder, "docs").toPath();
        Path stamp = target.resolve(".version");
        try {
            // The trim lets a stamp edited by hand with a trailing newline still match the running
            // version.
            if (Files.isRegularFile(stamp) && Files.readString(stamp, StandardCharsets.UTF_8).trim().equals(version)) return;
            // The code source is a directory when the classes run unpacked and a jar file
            // otherwise; the branch below handles each.
            Path source = Path.of(JarUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            int copied = 0;
            if (Files.isDirectory(source)) {
                Path docs = source.resolve("docs");
                if (Files.isDirectory(docs)) {
                    try (Stream<Path> files = Files.walk(docs)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            // The path is made relative to docs and resolved as a string, so the
                            // subfolders under docs are rebuilt under the target.
                            Path out = target.resolve(docs.relativize(file).toString());
                            Files.createDirectories(out.getParent());
                            Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
                            copied++;
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(source.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.isDirectory() || !entry.getName().startsWith("docs/")) continue;
                        // Dropping the five characters of "docs/" maps "docs/a/b.md" to
                        // target/a/b.md.
                        Path out = target.resolve(entry.getName().substring(5)).normalize();
                        // After normalising, a name holding ".." could lead outside target; such
                        // entries are skipped.
                        if (!out.startsWith(target)) continue;
                        Files.createDirectories(out.getParent());
                        try (InputStream in = jar.getInputStream(entry)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        copied++;
                    }
                }
            }
            // The target is created even when nothing was copied, so the stamp can be written and
            // later starts skip the work.
            Files.createDirectories(target);
            Files.writeString(stamp, version, StandardCharsets.UTF_8);
            RTP.log(Level.FINE, "[RTP] extracted " + copied + " doc file(s) for version " + version);
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            RTP.log(Level.WARNING, "[RTP] docs extraction failed: " + e.getMessage());
        }
    }
}
