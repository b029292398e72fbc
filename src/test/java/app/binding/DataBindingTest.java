/*
 * Inflates the news row through DataBindingUtil under Robolectric and binds it to a ListViewModel
 * that holds two news items. It then checks that the row shows the item at the bound position and
 * selects that item on click.
 */
package app.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.BR;
import app.helpers.NewsRepository;
import app.model.NewsDto;
import app.viewmodel.ListViewModel;
import res.LayoutIds;

@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    @Test
    public void newsRowInflatesThroughDataBindingUtilAndBindsItsNews() {
        Application app = RuntimeEnvironment.getApplication();
        // NewsRepository serves here as the factory that builds the view model for the
        // application.
        ListViewModel viewModel = new NewsRepository(app).create(ListViewModel.class);
        NewsDto first = new NewsDto("1", "", "INFO", "Opening", "<p>a</p>", "2024-05-01", "2024-06-01", true);
        NewsDto second = new NewsDto("2", "", "INFO", "Prices", "<p>b</p>", "2024-04-01", "2024-06-01", true);
        viewModel.appendNews(Arrays.asList(first, second));

        ProgressLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(app), LayoutIds.news_layout,
                new FrameLayout(app), false);
        // The inflater must return the generated implementation class, not only the abstract
        // binding type.
        assertTrue(binding instanceof ProgressLayoutBindingImpl);
        binding.setVariable(BR.viewModel, viewModel);
        // Position 1 picks the second item, so every assertion below concerns "Prices" rather than
        // "Opening".
        binding.setVariable(BR.position, 1);
        // Applies both variables now; otherwise the text views would still hold their inflated
        // content when read.
        binding.executePendingBindings();

        assertEquals("Prices", binding.subtitleText.getText().toString());
        // The title view shows the item's first date, 2024-04-01, and the subtitle view shows the
        // item's title.
        assertEquals("2024-04-01", binding.titleText.getText().toString());
        binding.getRoot().performClick();
        // A click on the root must store the very object at position 1 in the selected-news value.
        assertSame(second, viewModel.getSelectedNews().getValue());
    }
}
