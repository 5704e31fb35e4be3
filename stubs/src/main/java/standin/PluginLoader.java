// Stand-in server (no Paper, Spigot or Folia can be had here): the class loader of one plug-in.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plug-in's own package from its jar (or classes folder) and everything else, the server
 * API, from the server. Folia's marker class is shown only when the server runs as Folia.
 */
public class PluginLoader extends URLClassLoader {

    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    public final StandInServer server;
    public final String name;
    public final File dataFolder;
    final Map<String, Object> description;
    private final String ownPackage;

    PluginLoader(StandInServer server, File source) throws IOException {
        super(new URL[] {source.toURI().toURL()}, PluginLoader.class.getClassLoader());
        this.server = server;
        try (InputStream in = findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        name = (String) description.get("name");
        dataFolder = new File(server.folder, "plugins/" + name);
        String main = (String) description.get("main");
        ownPackage = main.substring(0, main.lastIndexOf('.') + 1);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (className.equals(FOLIA_MARKER) && !server.folia) throw new ClassNotFoundException(className);
        if (!className.startsWith(ownPackage)) return super.loadClass(className, resolve);
        synchronized (getClassLoadingLock(className)) {
            Class<?> loaded = findLoadedClass(className);
            return loaded != null ? loaded : findClass(className);
        }
    }
}
