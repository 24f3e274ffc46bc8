// Stand-in for the product framework's database layer (com.adventnet.persistence.xml): a module's hook that writes
// its configuration data object to the database, first time (populate) or again (update).
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

public interface ConfigurationPopulator {
    void populate(DataObject dataObject) throws ConfigurationPopulationException;

    void update(DataObject dataObject) throws ConfigurationPopulationException;
}
