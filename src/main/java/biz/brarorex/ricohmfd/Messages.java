package biz.brarorex.ricohmfd;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/** Message lookup utilities for resource bundles. */
public final class Messages {
  //~ Static Attributes ||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /** logger */
  private static final Logger logger = Logger.getLogger(Messages.class);

  private static final String MESSAGE_FILE_NAME = "messages";

  private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("", "");

  private static final MessageClassLoader MESSAGE_CLASS_LOADER = 
    new MessageClassLoader(Messages.class.getClassLoader());

  //~ Methods |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /**
   * Only use this for diagnostic/error messages.
   * 
   * @param locale the Locale
   * @return string version of Locale (e.g. "en_US, en")
   */
  private static String localeToString(Locale locale) {
    return (locale == null) ? "[no locale]"
        : (locale.toString() + ", " + locale.getLanguage());
  }

  /** Load the resource bundle for the specified locale.
   *  
   * @param locale the Locale or null for default
   * @return the ResourceBundle or throws MissingResourceException
   */
  public static ResourceBundle loadBundle(Locale locale)
  {
    String bundleName = MESSAGE_FILE_NAME;

    if (locale == null)
    {
      locale = Locale.getDefault();
    }

    /* hack to get working with ResourceBundle.getBundle - see the
       documentation for choose bundle on the JDK docs. */
    if ("en".equalsIgnoreCase(locale.getLanguage()))
    {
      locale = NO_LANGUAGE_HACK_LOCALE;
    }

    // This class loader lets a messages file in the install directory be used.
    return ResourceBundle.getBundle(bundleName, locale, MESSAGE_CLASS_LOADER);
  }

  /**
   *  Get the string corresponding to the key for the specified variable field
   *  arguments (if any)
   *
   *  @param locale the locale for the string to read from
   *  @param key the key to the resource bundle and field arguments
   *  @param args the arguments for the message format
   *             (can contain recursive messages)
   *
   *  @return the formatted message with the correct fields filled in
   */
  public static String getStringBase(final Locale locale, final String key,
    final Object[] args) {
    try {
      String pattern;
      pattern = loadStringFromBundle(locale, key);

      // With no args the pattern is returned as written, so quotes and braces are not processed.
      // With args, MessageFormat rules apply, e.g. "{0} jobs" with 3 gives "3 jobs".
      if ((args == null) || (args.length == 0)) {
        return pattern;
      }

      try {
        return MessageFormat.format(pattern, args);
      }
      catch (IllegalArgumentException iae) {
        logger.error("Error parsing message: " + pattern + " Locale: "
            + localeToString(locale) + " Err: " + iae.getMessage());
        // Bad patterns and missing keys give "!key!" instead of throwing, so a missing text shows
        // up on screen.
        return formatUnknownString(key);
      }
    }
    catch (MissingResourceException e) {
      logger.error("getString:" + localeToString(locale) + "/" + key + "/"
          + ((args == null) ? "[no args]" : args.toString())
          + " MissingResourceException Exception:" + e.getMessage());

      return formatUnknownString(key);
    }
  }

  /**
   *  Get the string corresponding to the key for the specified variable field
   *  arguments (if any)
   *
   *  @param clazz unused
   *  @param key the key to the resource bundle
   *  @param args the arguments for the message format
   *  @return the string
   */
  public static String getString(final Class clazz, final String key,
    Object[] args) {
    // The class argument is ignored, and the default locale is always used.
    return getStringBase(null, key, args);
  }

  /**
   *  Get the string for the given locale.
   *
   *  @param locale the locale or null for default
   *  @param key the key for the message string
   *  @return the string, or throws MissingResourceException
   */
  private static String loadStringFromBundle(final Locale locale,
    final String key) {
    return loadBundle(locale).getString(key);
  }

  /**
   *  Format the message for unknown keys - nice!
   *
   *  @param key the key that cannot be found
   *
   *  @return the formatted unknown string message
   */
  private static String formatUnknownString(final String key) {
    return "!" + key + "!";
  }

  /**
   * Splits only at the first separator, e.g. "es_ES_x" gives "es" and "ES_x".
   */
  private static String[] split(String loc, String sep) {
    int index = loc.indexOf(sep);
    String[] parts;

    if (index >= 0) {
      parts = new String[2];
      parts[0] = loc.substring(0, index);
      parts[1] = loc.substring(index + sep.length());
    }
    else {
      // Only one part
      parts = new String[1];
      parts[0] = loc;
    }

    return parts;
  }

  /**
   *  Common method to get at Locale from a String.
   *  
   *  @param loc the String e.g. es_ES
   *  @return the Locale or null
   *  
   */
  public static Locale getLocaleFromString(final String loc) {
    Locale locale = null;

    if (loc != null) {
      String[] parts = split(loc, "_");

      // "es_ES" gives Locale("es", "ES"), "es" gives Locale("es", ""), and null gives null.
      if (parts.length >= 2) {
        locale = new Locale(parts[0], parts[1]);
      }
      else {
        locale = new Locale(loc, "");
      }
    }

    return locale;
  }

  private static class MessageClassLoader extends ClassLoader
  {
    public MessageClassLoader(ClassLoader parent)
    {
      super(parent);
    }
    
    /**
     * ClassLoader.getResource asks the parent first, so this lookup in the install directory is
     * reached only when the parent lacks the resource.
     */
    protected URL findResource(String resource)
    {
      File f = new File(ClientConfig.getInstance().getInstallDirectory(),
          resource);

      if (f.exists())
      {
        try
        {
          return new URL("file:///" + f.getAbsolutePath());
        }
        catch (MalformedURLException e)
        {
          logger.error("Failed to construct resource URL for file: " + f);
        }
      }

      logger.debug("Resource not found: " + f.getAbsolutePath());

      // Falls back to the base ClassLoader lookup when no file exists in the install directory.
      return super.findResource(resource);
    }
  }
}
