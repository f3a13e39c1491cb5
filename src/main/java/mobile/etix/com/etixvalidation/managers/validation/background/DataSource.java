/*
 * Exposes a count of scan ids and each id by its index.
 */
package mobile.etix.com.etixvalidation.managers.validation.background;

import mobile.etix.com.etixvalidation.models.History;

public interface DataSource {
    int getNumberOfItems();
    History.Id itemAtIndex(int index);
}
