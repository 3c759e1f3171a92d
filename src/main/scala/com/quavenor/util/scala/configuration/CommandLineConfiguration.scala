package com.quavenor.util.scala.configuration

import org.apache.commons.cli.CommandLine
import org.apache.commons.configuration.AbstractConfiguration

import scala.collection.JavaConversions._

/**
 * Used to read properties from the command line. Option keys are the long option names,
 * or the short ones where no long name is set.
 */  
class CommandLineConfiguration(cmdLine:CommandLine) extends AbstractConfiguration {

    def getKeys(): java.util.Iterator[String] = {
        // The long name wins, and the short name is used only when no long name is set.
        return cmdLine.getOptions.map(o => if (o.getLongOpt == null) {o.getOpt} else {o.getLongOpt}).toIterator
    }

   
    /**
     * Returns only the first value of the option. Returns null when the option was not given or
     * takes no argument.
     */
    override def getProperty(key:String) : String = {
        cmdLine.getOptionValue(key)
    }

    def containsKey(key:String) : Boolean = {
        cmdLine.hasOption(key)
    }

    /**
     * Always reports non-empty, even with no options given.
     */
    def isEmpty() : Boolean = {
        false
    }

    
    override def addPropertyDirect(key:String, value: AnyRef): Nothing = {
        throw new UnsupportedOperationException("addPropertyDirect not supported use the cli parser instead")
    }
}
