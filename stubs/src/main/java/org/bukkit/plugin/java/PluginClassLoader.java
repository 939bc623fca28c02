/* Stand-in for Bukkit's org.bukkit.plugin.java.PluginClassLoader (host API for building and running the plug-in
 * without a server): loads a plugin's own classes before the class path's, finds classes of the other plugins,
 * and hides the Folia-only server classes unless the stand-in server presents Folia. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();
    static { ClassLoader.registerAsParallelCapable(); }

    private final PluginDescriptionFile description;
    private final File dataFolder, file;

    public PluginClassLoader(URL[] urls, ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file) {
        super(urls, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        LOADERS.add(this);
    }

    void initialize(JavaPlugin plugin) {
        plugin.init(description, dataFolder, file, this);
    }

    private static boolean hidden(String name) {
        return (name.startsWith("io.papermc.paper.threadedregions.RegionizedServer")
                || name.startsWith("io.papermc.paper.threadedregions.TickRegionScheduler"))
                && (Bukkit.getServer() == null || !Bukkit.getServer().isFolia());
    }

    /** A class of this plugin's own files, or null. */
    private Class<?> findOwn(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            if (findResource(name.replace('.', '/') + ".class") == null) return null;
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (hidden(name)) throw new ClassNotFoundException(name);
        if (name.startsWith("java.")) return super.loadClass(name, resolve);
        // Classes from the plugin's own files, then from other plugins' files, come before the
        // parent loader's here, whereas Bukkit asks the parent loader first.
        Class<?> c = findOwn(name);
        if (c == null) {
            for (PluginClassLoader other : LOADERS) {
                if (other != this && (c = other.findOwn(name)) != null) break;
            }
        }
        if (c == null) return super.loadClass(name, resolve);
        if (resolve) resolveClass(c);
        return c;
    }

    @Override public URL getResource(String name) {
        // Unlike Bukkit, which answers getResource and getResources from the plugin's own files
        // alone, these two methods also return the parent loader's resources.
        URL u = findResource(name);
        return u != null ? u : super.getResource(name);
    }

    @Override public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> out = Collections.list(findResources(name));
        for (URL u : Collections.list(getParent().getResources(name))) if (!out.contains(u)) out.add(u);
        return Collections.enumeration(out);
    }

    @Override public void close() throws IOException {
        LOADERS.remove(this);
        super.close();
    }
}
