/* Stand-in for the ATG platform's Nucleus: the component container. It reads the config layers in order (a later
   layer's property overrides an earlier one's, "prop+=" appends), creates a component on the first resolveName(path)
   from its $class, sets each property through its setter (strings converted to the setter's type, component paths
   resolved, comma lists to arrays and lists, k=v lists to maps) and then starts it. One instance a path.
   main(layers...) resolves and starts every component of the layers, prints each path with its class, and exits 1
   if any fails. */
package atg.nucleus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.*;

public class Nucleus extends GenericService {
  private static Nucleus sGlobalNucleus;
  private final List<File> mLayers = new ArrayList<>();
  private final Map<String, Object> mComponents = new HashMap<>();

  public Nucleus(List<File> pLayers) {
    mLayers.addAll(pLayers);
    mComponents.put("/", this);
  }

  /** The Nucleus of this process: the one last started, else one on the layers in -Datg.configpath
      (default stubs/config and config, from the project's root). */
  public static synchronized Nucleus getGlobalNucleus() {
    if (sGlobalNucleus == null) {
      String path = System.getProperty("atg.configpath", "stubs/config" + File.pathSeparator + "config");
      startNucleus(path.split(File.pathSeparator));
    }
    return sGlobalNucleus;
  }

  /** Starts a new Nucleus on the given config layers, in order, and makes it the global one. */
  public static synchronized Nucleus startNucleus(String... pLayers) {
    List<File> layers = new ArrayList<>();
    for (String layer : pLayers) layers.add(new File(layer));
    sGlobalNucleus = new Nucleus(layers);
    return sGlobalNucleus;
  }

  public Nucleus getNucleus() { return this; }
  public File[] getConfigLayers() { return mLayers.toArray(new File[0]); }

  public Object resolveName(String pName) { return resolveName(pName, null); }

  /** Resolves pName, relative to the component pBase when it does not start with "/"; null when it can't. */
  public synchronized Object resolveName(String pName, String pBase) {
    try {
      return resolveOrFail(absolute(pName, pBase));
    } catch (Exception e) {
      logError("Unable to resolve component " + pName, e);
      return null;
    }
  }

  static String absolute(String pName, String pBase) {
    String name = pName.trim();
    if (!name.startsWith("/")) {
      String dir = pBase == null ? "" : pBase.substring(0, pBase.lastIndexOf('/'));
      name = dir + "/" + name;
    }
    Deque<String> parts = new ArrayDeque<>();
    for (String part : name.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..")) parts.pollLast(); else parts.addLast(part);
    }
    return "/" + String.join("/", parts);
  }

  /** Creates, configures and starts the component at the absolute path pPath; throws when it can't. */
  public synchronized Object resolveOrFail(String pPath) throws Exception {
    Object component = mComponents.get(pPath);
    if (component != null) return component;
    Map<String, String> props = readConfig(pPath);
    String className = props.remove("$class");
    if (className == null) return null;
    props.remove("$scope");
    props.remove("$description");
    component = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    mComponents.put(pPath, component);
    try {
      for (Map.Entry<String, String> prop : props.entrySet()) {
        setProperty(component, prop.getKey(), prop.getValue(), pPath);
      }
      if (component instanceof GenericService) {
        ((GenericService) component).startService(this, pPath);
      }
    } catch (Exception e) {
      mComponents.remove(pPath);
      throw e;
    }
    return component;
  }

  /** A new instance of the component pPath, configured and started but not kept: what a request-scoped component
      (a form handler) is for each new request. */
  public synchronized Object createComponent(String pPath) throws Exception {
    Map<String, String> props = readConfig(pPath);
    String className = props.remove("$class");
    if (className == null) return null;
    props.remove("$scope");
    props.remove("$description");
    Object component = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    for (Map.Entry<String, String> prop : props.entrySet()) setProperty(component, prop.getKey(), prop.getValue(), pPath);
    if (component instanceof GenericService) ((GenericService) component).startService(this, pPath);
    return component;
  }

  /** The merged properties of the component pPath over all layers. */
  Map<String, String> readConfig(String pPath) throws IOException {
    Map<String, String> merged = new LinkedHashMap<>();
    for (File layer : mLayers) {
      File file = new File(layer, pPath + ".properties");
      if (!file.isFile()) continue;
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      }
      for (String key : props.stringPropertyNames()) {
        String value = props.getProperty(key).trim();
        if (key.endsWith("+")) {
          String name = key.substring(0, key.length() - 1);
          String old = merged.get(name);
          merged.put(name, old == null || old.isEmpty() ? value : old + "," + value);
        } else {
          merged.put(key, value);
        }
      }
    }
    return merged;
  }

  void setProperty(Object pComponent, String pName, String pValue, String pPath) throws Exception {
    String setter = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    Exception failure = null;
    for (Method method : pComponent.getClass().getMethods()) {
      if (!method.getName().equals(setter) || method.getParameterCount() != 1) continue;
      try {
        method.invoke(pComponent, convert(pValue, method.getParameterTypes()[0],
                                          method.getGenericParameterTypes()[0], pPath));
        return;
      } catch (Exception e) {
        failure = e;
      }
    }
    throw new IllegalArgumentException("Can't set property " + pName + " of " + pPath + " to " + pValue,
                                       failure);
  }

  Object convert(String pValue, Class<?> pType, Type pGeneric, String pPath) throws Exception {
    String value = pValue.trim();
    if (pType == String.class || (pType == Object.class && !value.startsWith("/"))) return value;
    if (pType == int.class || pType == Integer.class) return Integer.valueOf(value);
    if (pType == long.class || pType == Long.class) return Long.valueOf(value);
    if (pType == double.class || pType == Double.class) return Double.valueOf(value);
    if (pType == float.class || pType == Float.class) return Float.valueOf(value);
    if (pType == short.class || pType == Short.class) return Short.valueOf(value);
    if (pType == boolean.class || pType == Boolean.class) return Boolean.valueOf(value);
    if (pType == Class.class) return Class.forName(value);
    if (pType == File.class) return new File(value);
    if (pType == Locale.class) return Locale.forLanguageTag(value.replace('_', '-'));
    List<String> items = splitList(value);
    if (pType.isArray()) {
      Class<?> elementType = pType.getComponentType();
      Object array = Array.newInstance(elementType, items.size());
      for (int i = 0; i < items.size(); i++) {
        Array.set(array, i, convert(items.get(i), elementType, elementType, pPath));
      }
      return array;
    }
    if (Properties.class.isAssignableFrom(pType)) {
      Properties props = new Properties();
      for (String item : items) {
        int eq = item.indexOf('=');
        props.setProperty(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
      }
      return props;
    }
    if (Map.class.isAssignableFrom(pType)) {
      Map<Object, Object> map = pType.isInterface() ? new LinkedHashMap<>()
          : (Map<Object, Object>) pType.getDeclaredConstructor().newInstance();
      Class<?> valueType = ServiceMap.class.isAssignableFrom(pType) ? Object.class : typeArgument(pGeneric, 1);
      for (String item : items) {
        int eq = item.indexOf('=');
        String val = item.substring(eq + 1).trim();
        boolean plain = valueType == String.class || (valueType == Object.class && !val.startsWith("/"));
        map.put(item.substring(0, eq).trim(), plain ? val : convert(val, valueType, valueType, pPath));
      }
      return map;
    }
    if (Collection.class.isAssignableFrom(pType)) {
      Collection<Object> collection = Set.class.isAssignableFrom(pType) ? new LinkedHashSet<>() : new ArrayList<>();
      Class<?> elementType = typeArgument(pGeneric, 0);
      for (String item : items) {
        collection.add(elementType == String.class ? item : convert(item, elementType, elementType, pPath));
      }
      return collection;
    }
    if (pType.isEnum()) return Enum.valueOf((Class) pType, value);
    return component(value, pPath);
  }

  private Object component(String pValue, String pPath) throws Exception {
    Object component = resolveOrFail(absolute(pValue, pPath));
    if (component == null) throw new IllegalArgumentException("No component " + pValue + " for " + pPath);
    return component;
  }

  private static Class<?> typeArgument(Type pGeneric, int pIndex) {
    if (pGeneric instanceof ParameterizedType) {
      Type arg = ((ParameterizedType) pGeneric).getActualTypeArguments()[pIndex];
      if (arg instanceof Class) return (Class<?>) arg;
    }
    return String.class;
  }

  private static List<String> splitList(String pValue) {
    List<String> items = new ArrayList<>();
    for (String item : pValue.split(",")) {
      if (!item.trim().isEmpty()) items.add(item.trim());
    }
    return items;
  }

  /** Every component path that the layers configure. */
  public SortedSet<String> getConfiguredPaths() {
    SortedSet<String> paths = new TreeSet<>();
    for (File layer : mLayers) collect(layer, "", paths);
    return paths;
  }

  private static void collect(File pDir, String pPrefix, Set<String> pPaths) {
    File[] files = pDir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isDirectory()) collect(file, pPrefix + "/" + file.getName(), pPaths);
      else if (file.getName().endsWith(".properties") && !file.getName().equals("GLOBAL.properties")) {
        pPaths.add(pPrefix + "/" + file.getName().substring(0, file.getName().length() - ".properties".length()));
      }
    }
  }

  /** Starts Nucleus on the layers given (default stubs/config and config), resolves every component they
      configure, prints each path with its class, and exits 1 if any fails. */
  public static void main(String[] pArgs) {
    Nucleus nucleus = startNucleus(pArgs.length == 0 ? new String[] {"stubs/config", "config"} : pArgs);
    int failures = 0;
    for (String path : nucleus.getConfiguredPaths()) {
      try {
        Object component = nucleus.resolveOrFail(path);
        if (component == null) throw new IllegalStateException("no $class");
        System.out.println(path + "\t" + component.getClass().getName());
      } catch (Throwable e) {
        failures++;
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        System.out.println("ERROR " + path + "\t" + cause);
      }
    }
    System.out.println(failures == 0 ? "All components started." : failures + " component(s) failed.");
    System.exit(failures == 0 ? 0 : 1);
  }
}
