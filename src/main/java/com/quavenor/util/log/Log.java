/*
 * Sends log messages to SLF4J loggers named after the caller's class, and counts per level how
 * many messages are actually emitted. Each public method gets a logger from the object or Class
 * passed in via getClass and checks the level. Only when that level is enabled does it format with
 * String.format, pass the text to SLF4J and mark that level's meter. The Throwable overloads also
 * mark one shared throwable meter, which totals such messages across all five levels.
 */
package com.quavenor.util.log;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MeterMetric;

import java.util.concurrent.TimeUnit;

public final class Log
{
    /**
     * Only static methods are exposed, so the private constructor keeps the class from being
     * instantiated.
     */
    private Log()
    {

    }

    /**
     * Meters are registered under this class and report rates per minute; they count emitted
     * messages, not calls, since a call at a disabled level marks nothing.
     */
    private static MeterMetric traceMeter = Metrics.newMeter(Log.class, "trace", "calls", TimeUnit.MINUTES);
    private static MeterMetric debugMeter = Metrics.newMeter(Log.class, "debug", "calls", TimeUnit.MINUTES);
    private static MeterMetric infoMeter = Metrics.newMeter(Log.class, "info", "calls", TimeUnit.MINUTES);
    private static MeterMetric warnMeter = Metrics.newMeter(Log.class, "warn", "calls", TimeUnit.MINUTES);
    private static MeterMetric errorMeter = Metrics.newMeter(Log.class, "error", "calls", TimeUnit.MINUTES);
    private static MeterMetric throwableMeter =
            Metrics.newMeter(Log.class, "throwable", "calls", TimeUnit.MINUTES);


    /**
     * For example, trace(this, "%d items", 3) logs "3 items" under this object's class. A format
     * that does not fit its arguments throws from String.format before anything is logged or
     * counted.
     */
    public static void trace(Object o, String format, Object... args)
    {
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
        if (logger.isTraceEnabled())
        {
            // Formatting sits inside the level check, so a disabled level pays no formatting cost.
            String logString = String.format(format, args);
            logger.trace(logString);
            traceMeter.mark();
        }
    }

   /**
    * The throwable goes to SLF4J as a separate argument so its stack trace is logged with the
    * message, and the call is counted in both the trace and throwable meters.
    */
   public static void trace(Object o, Throwable t, String format, Object... args)
   {
       org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
       if (logger.isTraceEnabled())
       {
           String logString = String.format(format, args);
           logger.trace(logString, t);
           traceMeter.mark();
           throwableMeter.mark();
       }
   }


    public static void debug(Object o, String format, Object... args)
    {
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
        if (logger.isDebugEnabled())
        {
            String logString = String.format(format, args);
            logger.debug(logString);
            debugMeter.mark();
        }
    }

   public static void debug(Object o, Throwable t, String format, Object... args)
   {
       org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
       if (logger.isDebugEnabled())
       {
           String logString = String.format(format, args);
           logger.debug(logString, t);
           debugMeter.mark();
           throwableMeter.mark();
       }
   }

    public static void info(Object o, String format, Object... args)
    {
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
        if (logger.isInfoEnabled())
        {
            String logString = String.format(format, args);
            logger.info(logString);
            infoMeter.mark();
        }
    }

   public static void info(Object o, Throwable t, String format, Object... args)
   {
       org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
       if (logger.isInfoEnabled())
       {
           String logString = String.format(format, args);
           logger.info(logString, t);
           infoMeter.mark();
           throwableMeter.mark();
       }
   }

    public static void warn(Object o, String format, Object... args)
    {
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
        if (logger.isWarnEnabled())
        {
            String logString = String.format(format, args);
            logger.warn(logString);
            warnMeter.mark();
        }
    }

   public static void warn(Object o, Throwable t, String format, Object... args)
   {
       org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
       if (logger.isWarnEnabled())
       {
           String logString = String.format(format, args);
           logger.warn(logString, t);
           warnMeter.mark();
           throwableMeter.mark();
       }
   }

     public static void error(Object o, String format, Object... args)
     {
         org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
         if (logger.isErrorEnabled())
         {
             String logString = String.format(format, args);
             logger.error(logString);
             errorMeter.mark();
         }
     }

    /**
     * The error meter and the throwable meter are each marked once for every emitted message.
     */
    public static void error(Object o, Throwable t, String format, Object... args)
    {
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass(o));
        if (logger.isErrorEnabled())
        {
            String logString = String.format(format, args);
            logger.error(logString, t);
            errorMeter.mark();
            throwableMeter.mark();
        }
    }

    /**
     * Lets callers pass either an instance or a Class, such as this in instance code or Log.class
     * in static code; a Class is used as is rather than becoming java.lang.Class. A null argument
     * throws NullPointerException.
     */
    private static Class getClass(Object o)
    {
        if (o instanceof Class)
        {
            return (Class)o;
        }
        return o.getClass();
    }
}
