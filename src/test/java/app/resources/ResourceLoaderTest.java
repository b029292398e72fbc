/*
 * Checks that ResourceLoader streams a classpath resource and returns null, not an exception, for
 * a name that does not exist.
 */
package app.resources;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ResourceLoaderTest {
    @Test
    public void opensClasspathResourcesAndAnswersNullForMissingOnes() throws Exception {
        ResourceLoader loader = new ResourceLoader();
        try (InputStream stream = loader.openResourceStream("robolectric.properties")) {
            // Finding sdk= shows the bytes of robolectric.properties itself were read.
            assertTrue(new String(stream.readAllBytes(), StandardCharsets.UTF_8).contains("sdk="));
        }
        assertNull(loader.openResourceStream("no/such/resource.txt"));
    }
}
