// Stand-in for the Paper server: loads and enables plug-ins, and dispatches events to their listeners.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    private final StandInServer server;
    /** Enabled plug-ins by name, in enable order. */
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    List<JavaPlugin> plugins() {
        return List.copyOf(plugins.values());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Public methods, inherited ones included, plus the class's own private ones, as Bukkit scans.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            // Unlike Bukkit, which refuses listeners from a plug-in that is not enabled and logs
            // an error for an @EventHandler method with a wrong signature, this stub registers
            // listeners for any plug-in and skips such methods silently.
            if (info == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], info));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.type().isInstance(event)) {
                matching.add(handler);
            }
        }
        // Stable sort: within one priority, handlers run in registration order.
        matching.sort(Comparator.comparing(h -> h.info().priority()));
        for (Handler handler : matching) {
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.error("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.error("Could not call " + handler.method(), e);
            }
        }
    }

    /** A stand-in plug-in from standin.plugins: CombatLog, PlayerSettings, MultiBank, Vault or DeathChest. */
    JavaPlugin enableStandIn(String name) throws ReflectiveOperationException {
        Class<?> type = Class.forName("standin.plugins." + name + "StandIn");
        JavaPlugin plugin = (JavaPlugin) type.getDeclaredConstructor().newInstance();
        return enable(plugin, name, Map.of(), resource -> null);
    }

    /** A plug-in jar, loaded by its own class loader over the server's; its files come only from the jar. */
    JavaPlugin enableJar(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        loaders.add(loader);
        return enable(loader, loader::findResource, jar.toString());
    }

    /** The plug-in whose plugin.yml is on the class path (tests), read through the context class loader. */
    JavaPlugin enableFromClassPath() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return enable(loader, loader::getResource, "the class path");
    }

    private JavaPlugin enable(ClassLoader loader, Function<String, URL> resources, String where)
            throws IOException, ReflectiveOperationException {
        URL yml = resources.apply("plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml in " + where);
        }
        Map<?, ?> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        return enable(plugin, String.valueOf(description.get("name")), description, resources);
    }

    private JavaPlugin enable(JavaPlugin plugin, String name, Map<?, ?> description, Function<String, URL> resources) {
        plugin.init(server, name, new File(server.getFolder(), "plugins/" + name), resources, server.logger(name));
        server.declare(plugin, description);
        plugins.put(name, plugin);
        server.print("[Server] Enabling " + name);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            server.error("Error occurred while enabling " + name, e);
            disable(plugin);
        }
        return plugin;
    }

    /** Last enabled, first disabled; its tasks, listeners and services go with it. */
    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disable);
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing is left to read from the jar.
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        server.print("[Server] Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            server.error("Error occurred while disabling " + plugin.getName(), e);
        }
        server.scheduler().cancelTasks(plugin);
        server.services().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
        plugins.remove(plugin.getName());
    }
}
