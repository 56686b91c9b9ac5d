/* Stand-in for the ATG platform's atg.nucleus.ServiceMap: a map of keys to components, set in config as key=/path. */
package atg.nucleus;

public class ServiceMap extends java.util.HashMap<Object, Object> {}
