package com.quavenor.util.version;

import com.quavenor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ModuleVersion
{
	public static final String UNKNOWN = "UNKNOWN";
	private ModuleVersion()
	{
		
	}
	
  public static String getModuleVersion(Class clazz, String moduleName)
  {
    Properties versionProperties = getVersionProperties(clazz, moduleName);
    String version = versionProperties.getProperty("project.version", UNKNOWN);
    return version;
  }	
  
  public static Properties getVersionProperties(Class clazz, String moduleName)
  {
  	final Properties result = new Properties();
  	InputStream in = null;
    try
    {
    	// The leading "/" makes the lookup classpath-absolute, not relative to clazz's package.
    	// For example, module "core" reads "/core_version.properties".
    	String version = "/" + moduleName + "_version.properties";
      in = clazz.getResourceAsStream(version);
      if (in != null)
      {
        result.load(in);
      }
    } catch (IOException e)
    {
      // A read failure returns whatever was loaded, possibly nothing, so getModuleVersion falls
      // back to UNKNOWN.
      Util.noop();
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        } catch (IOException e)
        {
          Util.noop();
        }
      }
    }
    return result;
  }	
}
