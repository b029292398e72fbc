/*
 * Checks value semantics of two model classes: FuelProduct equality and hashing that let two
 * products share one HashSet entry, and ApiException keeping the message it was built with.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ModelValuesTest {
    @Test
    public void productsWithTheSameCodeAreOneEntryOfASet() {
        Set<FuelProduct> products = new HashSet<>();
        products.add(new FuelProduct("g1", "Diesel", "D", "l", "1.65", "EUR", null));
        // The two products differ in their first, second and fifth arguments, so a set size of one
        // shows that these take no part in equals and hashCode.
        products.add(new FuelProduct("g2", "Diesel B7", "D", "l", "1.59", "EUR", null));
        assertEquals(1, products.size());
    }

    @Test
    public void anApiExceptionKeepsItsMessage() {
        assertEquals("Could not parse cards list", new ApiException("Could not parse cards list").getMessage());
    }
}
