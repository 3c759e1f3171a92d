package com.quavenor.util.management;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Thin wrappers over the platform MBean server that rethrow checked JMX exceptions as
 * RuntimeException.
 */
public final class ManagementUtil
{
    private ManagementUtil()
    {
    }

    /**
     * When false, register and unregister do nothing and isRegistered returns false.
     * getAttributeValue ignores this flag.
     */
    private static boolean enabled = true;

    /**
     * Enables management utility functions.
     */
    public static void enable()
    {
        enabled = true;
    }

    /**
     * Disables management utility functions.
     */
    public static void disable()
    {
        enabled = false;
    }

    /**
     * Registers an mbean with the platform mbean server
     * @param mbean the object to register in the mbean server
     * @param name the name of the mbean
     */
    public static void registerMBean(Object mbean, String name)
    {
        if (enabled)
        {
            try
            {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName objectName = new ObjectName(name);
                mBeanServer.registerMBean(mbean, objectName);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Unregisters the mbean registered using the given name.
     * @param name the name used to register the mbean.
     */
    public static void unregisterMBean(String name)
    {
        if (enabled)
        {
            try
            {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName objectName = new ObjectName(name);
                // Checking first turns unregistering an absent name into a no-op instead of an
                // error.
                if (mBeanServer.isRegistered(objectName))
                {
                    mBeanServer.unregisterMBean(objectName);
                }

            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns true if an mbean with name is registered.
     * @param name the name of the mbean
     * @return <code>true</code> if an mbean with name is registered
     */
    public static boolean isRegistered(String name)
    {
        if (enabled)
        {
            try
            {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName objectName = new ObjectName(name);
                return mBeanServer.isRegistered(objectName);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);

            }
        }
        return false;
    }

     /**
     * Retrieves management information from an mbean.
     * @param objectAttributeName name management attribute in form objectname/attribute
     * @return the value of the management attribute
     */
    public static Object getAttributeValue(String objectAttributeName)
    {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // "java.lang:type=Memory/HeapMemoryUsage" splits into an object name and an attribute.
        // Segments after the second are ignored. A null argument throws here, outside the try.
        String[] split = objectAttributeName.split("/");
        Object value = null;
        try
        {
            ObjectName objectName = new ObjectName(split[0]);
            value = mBeanServer.getAttribute(objectName, split[1]);
        }
        catch (Throwable t)
        {
            value = null;
        }
        return value;
    }

    /**
     * Retrives value of a long type mbean attribute.
     * @param objectAttributeName name management attribute in form objectname/attribute
     * @return Long representing the value of the management attribute
     */
    public static Long getLongAttributeValue(String objectAttributeName)
    {
        // The cast throws ClassCastException when the attribute has another type, even Integer. A
        // null value passes through.
        return (Long)getAttributeValue(objectAttributeName);
    }

    /**
     * Retrives value of a double type mbean attribute.
     * @param objectAttributeName name management attribute in form objectname/attribute
     * @return Double representing the value of the management attribute
     */
    public static Double getDoubleAttributeValue(String objectAttributeName)
    {
        return (Double)getAttributeValue(objectAttributeName);
    }
}
