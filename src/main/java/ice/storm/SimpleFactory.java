package ice.storm;

import java.io.IOException;
import java.io.InputStream;

/**
 * The simple properties factory:
 *   loads the "storm" resource next to this class into the property cache
 */
public class SimpleFactory extends DefaultFactory
{
    public static final String propFileName = "storm";

    public SimpleFactory()
    {
        // The resource name is resolved relative to this class's package. If it is missing or
        // fails to read, the cache stays as DefaultFactory left it.
        InputStream tin = getClass().getResourceAsStream(propFileName);

        if (tin != null) {
            try
            {
                try
                {
                    cache.load(tin, null);

                }
                finally
                {
                    tin.close();
                }
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }
}
