/*
 * Checks QuadTree.query once the tree holds enough points to split its root. Points lie on a
 * diagonal, and a set built alongside them records those inside the query rectangle. A point
 * outside the tree's range is inserted as well, and a query over a huge rectangle shows it is not
 * among the stored items.
 */
package geo.quadtree;

import static org.junit.Assert.assertEquals;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class QuadTreeTest {
    /**
     * A minimal Boundable whose point is fixed at construction; it relies on identity equality, so
     * the expected set holds the very objects inserted.
     */
    private static final class Item implements QuadTree.Boundable {
        private final Point point;

        Item(double x, double y) {
            point = new Point(x, y);
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }

    @Test
    public void queryReturnsExactlyTheItemsInTheRectangle() {
        QuadTree<Item> tree = new QuadTree<>(0, 100, 0, 100);
        Set<Item> expected = new HashSet<>();
        // 100 items make the root split into quadrants.
        for (int i = 0; i < 100; i++) {
            // Every item lies on the line x + y = 99, from (0, 99) to (99, 0).
            Item item = new Item(i, 99 - i);
            tree.insert(item);
            // Mirrors Bounds(10, 30, 60, 100) with min x, max x, min y, max y. For example, i = 30
            // gives (30, 69), which is inside, while y >= 60 alone would allow x up to 39. That
            // leaves i from 10 to 30, 21 items.
            if (i >= 10 && i <= 30 && 99 - i >= 60) {
                expected.add(item);
            }
        }
        // x = 150 lies outside the tree's 0 to 100 x range.
        tree.insert(new Item(150, 50));

        assertEquals(expected, new HashSet<>(tree.query(new Bounds(10, 30, 60, 100))));
        // Only the 100 in-range items come back, so the point at x = 150 was never stored.
        assertEquals(100, tree.query(new Bounds(-1000, 1000, -1000, 1000)).size());
    }
}
