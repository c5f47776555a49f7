/*
 * Lazily reads config.properties from the classpath into a static Properties cache on the first
 * call with a non-null key, then answers every lookup from that cache. The method is synchronized
 * so only one thread performs the load. Load failures, including a missing file, leave the method
 * unchecked through rethrow.
 */
package com.zenralia.security.dsig.util;

import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {

    private static Properties properties = null;

    public synchronized static String getProperty(String key) {
        InputStream in = null;

        String res = null;

        try {

            // A null key returns null and does not trigger loading.
            if (key != null) {

                if (properties == null) {

                    in = ConfigLoader.class.getClassLoader().getResourceAsStream("config.properties");

                    if (in == null)
                        throw new Exception("Unable to find the configuration file.");

                    properties = new Properties();
                    properties.load(in);
                }

                if (properties != null)
                    res = properties.getProperty(key);
            }

        } catch (Throwable e) {
            // T is inferred as RuntimeException here, so checked exceptions propagate undeclared;
            // rethrow never returns, and the throw only satisfies the compiler.
            throw rethrow(e);
        } finally {
            // Close failures are swallowed so they cannot replace the result or a pending
            // exception.
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }

        return res;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
