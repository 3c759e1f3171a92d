package com.quavenor.util.management;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class ManagementUtil
{
    private ManagementUtil() { }

    private static boolean enabled = true;

    private static MBeanServer mBeanServer =
            ManagementFactory.getPlatformMBeanServer();

    /**
     * Beans registered earlier stay on the previous server. Only later calls use the new one.
     */
    public static void setMBeanServer(MBeanServer newServer) {
        mBeanServer = newServer;
    }

    public static MBeanServer getMBeanServer() { return mBeanServer; }

    // Allow client code to control whether we are enabled or not.
    public static void enable() { enabled = true; }

    public static void disable() { enabled = false; }

    /**
     * Register a named mbean representing an object.
     *
     * @param mbean the mbean interface instance
     * @param name the unique name for the mbean
     */
    public static void registerMBean(Object mbean, String name)
    {
        // When disabled, registration is silently skipped, and isRegistered then reports false.
        if (enabled) {
            try {
                ObjectName objectName = new ObjectName(name);
                mBeanServer.registerMBean(mbean, objectName);
            } catch (Exception e) {
                // Checked JMX errors, including a duplicate name or malformed name, surface as
                // unchecked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /** Unregister an existing mbean */
    public static void unregisterMBean(String name)
    {
        if (enabled) {
            try {
                ObjectName objectName = new ObjectName(name);
                // Unregistering a name that is not registered does nothing.
                if (mBeanServer.isRegistered(objectName)) {
                    mBeanServer.unregisterMBean(objectName);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Determine if an mbean has already been registered with the supplied name. */
    public static boolean isRegistered(String name)
    {
        if (enabled) {
            try {
                ObjectName objectName = new ObjectName(name);
                return mBeanServer.isRegistered(objectName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            return false;
        }
    }

    /**
     * Fetch the value of any registered mbean attribute.
     *
     * @param objectAttributeName the object name and attribute name to fetch, in the format:
     *                            objectName/attributeName
     *
     * @return the raw value of the requested attribute
     */
    public static Object getAttributeValue(String objectAttributeName)
    {
        // Only the first two parts are used, so an object name containing "/" is cut short. A
        // string with no "/" fails on split[1], and that failure is caught below, giving null.
        String[] split = objectAttributeName.split("/");

        try {
            // This ignores the enabled flag, and any failure, such as a malformed name, unknown
            // bean or missing attribute, returns null.
            return mBeanServer.getAttribute(new ObjectName(split[0]), split[1]);
        }
        catch (Throwable t) {
            // Ignore any exceptions that would arise if the supplied attribute isn't found.
            return null;
        }
    }

    /**
     * Fetch the value of any registered mbean long attribute.
     *
     * @param objectAttributeName the object name and attribute name to fetch, in the format:
     *                            objectName/attributeName
     *
     * @return the value of the requested attribute
     */
    public static Long getLongAttributeValue(String objectAttributeName)
    {
        // A null result passes through as null, but a non-Long attribute throws
        // ClassCastException.
        return (Long) getAttributeValue(objectAttributeName);
    }

    /**
     * Fetch the value of any registered mbean Double attribute.
     *
     * @param objectAttributeName the object name and attribute name to fetch, in the format:
     *                            objectName/attributeName
     *
     * @return the value of the requested attribute
     */
    public static Double getDoubleAttributeValue(String objectAttributeName)
    {
        // A null result passes through as null, but a non-Double attribute throws
        // ClassCastException.
        return (Double) getAttributeValue(objectAttributeName);
    }
}
