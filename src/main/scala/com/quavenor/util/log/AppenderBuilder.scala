/*
 * Concrete log4j console, file and rolling-file appender builders; each passes itself as the
 * builder's type parameter, so chained setters return that class.
 */
package com.quavenor.util.log

import org.apache.logging.log4j.core.appender.{ConsoleAppender, FileAppender, RollingFileAppender}

class SumoConsoleAppenderBuilder extends ConsoleAppender.Builder[SumoConsoleAppenderBuilder]

class SumoFileAppenderBuilder extends FileAppender.Builder[SumoFileAppenderBuilder]

class SumoRollingFileAppenderBuilder extends RollingFileAppender.Builder[SumoRollingFileAppenderBuilder]
