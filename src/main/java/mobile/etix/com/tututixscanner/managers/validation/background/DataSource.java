/*
 * Supplies a count of pending scan ids and indexed access to them.
 */
package mobile.etix.com.tututixscanner.managers.validation.background;

import mobile.etix.com.tututixscanner.models.History;

public interface DataSource {
    int getNumberOfItems();
    History.Id itemAtIndex(int index);
}
