/*
 * Opens a classpath resource as a stream with URL caching turned off, and returns null when the
 * resource is not found; an IOException is rethrown unchanged without being declared.
 */
package app.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ResourceLoader
{
    public InputStream openResourceStream(String path)
    {
        try
        {
            InputStream stream = null;
            ClassLoader loader = ResourceLoader.class.getClassLoader();
            // A null loader means the bootstrap loader loaded this class, so the system loader is
            // searched instead.
            if (loader == null)
            {
                return ClassLoader.getSystemResourceAsStream(path);
            }
            else
            {
                URL url = loader.getResource(path);
                if(url != null)
                {
                    URLConnection connection = url.openConnection();
                    // Each call gets a fresh connection rather than a cached one, such as a shared
                    // jar file.
                    connection.setUseCaches(false);
                    stream = connection.getInputStream();
                    return stream;
                }
            }
            return stream;
        }
        catch (IOException e)
        {
            // sneakyThrow always throws, so this throw never runs; it only lets the method end
            // without a return.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it in the signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
