/*
 * Checks that ProgressionDao.searchProducts applies a SearchLimit after ordering. Five products
 * with ids 1 to 5 are saved with labels out of alphabetical order, then searched with empty text
 * and SearchLimit(1, 3). Sorted by label they run Anchor, Bolt, Clamp, Drain, Elbow. Skipping one
 * and keeping three gives Bolt, Clamp and Drain.
 */
package cc.diffusion.progression.ws.mobile.message;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.product.Product;

@RunWith(RobolectricTestRunner.class)
public class SearchLimitTest {

    /** The product picker's pages: a SearchLimit(offset, count) after ORDER BY skips offset products and keeps count. */
    @Test
    public void searchProductsReturnsThePageTheLimitNames() {
        ProgressionDao dao = ProgressionDao.getInstance(RuntimeEnvironment.getApplication());
        List<Product> products = new ArrayList<>();
        // Saved out of order, so a result in sorted order can only come from the query. Codes are
        // the upper-cased labels, so ordering by either gives the same sequence.
        for (String label : new String[] {"Elbow", "Bolt", "Clamp", "Drain", "Anchor"}) {
            Product p = new Product();
            p.setId((long) products.size() + 1);
            p.setLabel(label);
            p.setCode(label.toUpperCase());
            p.setDescription("");
            p.setPrice(BigDecimal.ONE);
            products.add(p);
        }
        dao.saveRecords(products);

        List<Product> page = dao.searchProducts("", null, null, new SearchLimit(1, 3));

        // Three back, first Bolt and last Drain: Anchor was skipped by the offset of 1, and Elbow
        // was cut by the count of 3.
        assertEquals(3, page.size());
        assertEquals("Bolt", page.get(0).getLabel());
        assertEquals("Drain", page.get(2).getLabel());
    }
}
