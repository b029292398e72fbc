/*
 * Keeps items that have a point in a region tree. A leaf holds items in insertion order, and when
 * a 51st is added it splits into four quadrants and pushes its items down, unless it is already 40
 * levels deep. A query visits only nodes whose bounds intersect the search rectangle. It adds
 * whole leaves that are fully covered and tests each point in the others. Insert ignores items
 * outside the root bounds.
 */
package geo.quadtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

public  class QuadTree<T extends QuadTree.Boundable> {

  /**
   * Null for a leaf; once subdivide runs, it holds exactly four quadrants, in the order the
   * diagram below shows.
   */
  private List<QuadTree<T>> children = null;
  private final Bounds bounds;

  private final int depth;
  private Set<T> points;

  public QuadTree(double minX, double maxX, double minY, double maxY) {
    this(new Bounds(minX, maxX, minY, maxY));
  }

  private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
    this(new Bounds(minX, maxX, minY, maxY), depth);
  }

  public QuadTree(Bounds bounds) {
    this(bounds, 0);
  }

  private QuadTree(Bounds bounds, int depth) {
    this.bounds = bounds;
    this.depth = depth;
  }

  private void insertPoint(double x, double y, T value) {
    if (children != null) {
      // go to subregion
      double midX = bounds.midX;
      double midY = bounds.midY;
      // y below midY selects the top row (0 or 1) and x below midX selects the left column. For
      // example, with bounds 0..10 on both axes, point (7,3) goes to 1, and a point on a midline
      // goes to the right or bottom child.
      int index = y < midY ? (x < midX ? 0 : 1) : (x < midX ? 2 : 3);
      children.get(index).insertPoint(x, y, value);
      return;
    }
    if (points == null) {
      points = new LinkedHashSet<>();
    }
    // A LinkedHashSet ignores a value that is already present, so a re-insert does not grow the
    // count.
    points.add(value);
    // subdivide if needed.
    if (points.size() > 50 && depth < 40) {
      subdivide();
    }
  }

  private void collectInRange(final Bounds range, final Collection<T> outCollection) {
    if (!bounds.intersects(range)) {
      return;
    }
    if (children != null) {
      for (QuadTree<T> child : children) {
        child.collectInRange(range, outCollection);
      }
    } else if (points != null) {
      // When the range covers the whole leaf, every point is added without testing each one.
      if (range.contains(bounds)) {
        outCollection.addAll(points);
      } else {
        for (T point : points) {
          if (range.contains(point.getPoint())) {
            outCollection.add(point);
          }
        }
      }
    }
  }

  //
  // 0|1
  // 2|3
  private void subdivide() {
    children = new ArrayList<>(4);
    children.add(new QuadTree<>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
    children.add(new QuadTree<>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
    children.add(new QuadTree<>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
    children.add(new QuadTree<>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));
    // first copy and null points, so insertPoint() will not loop
    Set<T> copy = points;
    points = null;
    for (T point : copy) {
      insertPoint(point.getPoint().x, point.getPoint().y, point);
    }
  }

  public void insert(T value) {
    Point point = value.getPoint();
    if (this.bounds.contains(point.x, point.y)) {
      insertPoint(point.x, point.y, value);
    }
  }

  public void clear() {
    children = null;
    // Children are dropped whole; the root keeps its set object but empties it.
    if (points != null) {
      points.clear();
    }
  }

  public Collection<T> query(Bounds searchRect) {
    List<T> result = new ArrayList<>();
    collectInRange(searchRect, result);
    return result;
  }

  public interface Boundable {
    Point getPoint();
  }
}
