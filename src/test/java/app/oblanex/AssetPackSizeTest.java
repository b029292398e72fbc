/*
 * Runs under Robolectric to check the asset pack size calculator obtained through its provider
 * from the app context. With an empty files area it must report zero. After files are written
 * under the oblanex folder, including one nested a level deeper, it must report their byte total.
 */
package app.oblanex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetPackSizeTest {
    @Test
    public void calculatorSumsEveryFileBelowTheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetPackSizeCalculatorProvider provider = new AssetPackSizeCalculatorProvider(new ContextProvider(context));
        assertEquals(0, ((AssetPackSizeCalculator) provider.get()).computeAssetPackSize());

        File folder = new File(context.getFilesDir(), "oblanex/pack1");
        folder.mkdirs();
        Files.write(new File(folder, "a.bin").toPath(), new byte[300]);
        // b.bin lies in oblanex itself, one level above pack1, so the total 300 + 45 = 345 shows
        // that the sum covers the folder and its subfolders.
        Files.write(new File(folder.getParentFile(), "b.bin").toPath(), new byte[45]);

        assertEquals(345, ((AssetPackSizeCalculator) provider.get()).computeAssetPackSize());
    }
}
