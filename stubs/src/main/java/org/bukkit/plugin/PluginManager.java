// Stand-in for the Bukkit API and server: loads plugins from plugin.yml, and calls listeners' event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        return loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Reads plugin.yml through the loader and creates the main class it names. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            throw new IOException("plugin.yml not found");
        }
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, description);
        plugins.add(plugin);
        server.getLogger().info("Loaded " + description.getString("name") + " v" + description.getString("version"));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        // Unlike Bukkit, there is no already-enabled check, so a second call runs onEnable again.
        plugin.onEnable();
    }

    public void disablePlugins() {
        // Unlike Bukkit, the order is not reversed and no listeners or tasks are unregistered.
        plugins.forEach(JavaPlugin::onDisable);
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Unlike Bukkit, private handler methods are skipped and ignoreCancelled is never
            // checked, so those handlers still see cancelled events.
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener(), e);
                }
            }
        }
    }
}
