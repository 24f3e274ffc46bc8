/*
 * Stamps every row of the SupportLinks, MECModuleCustomization and CommunityProperties tables in a
 * configuration DataObject with one shared CREATEDTIME, then persists the whole object. populate
 * inserts it through DataAccess.add, and update writes it through DataAccess.update; otherwise the
 * two methods run the same steps. A DataAccessException is logged, wrapped in a RuntimeException
 * and rethrown to the caller. Any other exception that is not a RuntimeException is only logged,
 * so the method returns normally.
 */
package com.zoho.za.communityclient.populator;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfigurationPopulationException;
import com.adventnet.persistence.xml.ConfigurationPopulator;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportLinkPopulator implements ConfigurationPopulator {
    /**
     * Serves as the logger name and as the source class named in the entering and exiting records.
     */
    private static String className = SupportLinkPopulator.class.getName();

    private static final Logger LOGGER = Logger
            .getLogger(SupportLinkPopulator.className);

    public void populate(DataObject supportConfDO)
            throws ConfigurationPopulationException {
        LOGGER.entering(SupportLinkPopulator.className, "SupportLinkPopulator");
        try {
            try {
                LOGGER.log(Level.FINEST, "support conf DO obtained is : {0}",
                        supportConfDO);

                LOGGER.log(Level.FINEST, "fileTimeStamp called with DO : {0}",
                        supportConfDO);
                // The time is read once, before the loop, so every row in all three tables gets
                // the same CREATEDTIME value.
                Long now = System.currentTimeMillis();

                // The three row iterators go into one array so the same stamping loop runs over
                // each table in turn.
                for (Iterator it : new Iterator[] {
                        supportConfDO.getRows("SupportLinks"),
                        supportConfDO.getRows("MECModuleCustomization"),
                        supportConfDO.getRows("CommunityProperties") }) {
                    while (it.hasNext()) {
                        Row temp = (Row) it.next();
                        temp.set("CREATEDTIME", now);
                        // The changed row is written back into the DataObject so the new timestamp
                        // is part of what gets persisted below.
                        supportConfDO.updateRow(temp);
                    }
                }
                LOGGER.log(Level.FINEST, "authconf DO to be populated is : {0}",
                        supportConfDO);
                // This inserts the object's rows; update performs the same work but calls
                // DataAccess.update instead.
                DataAccess.add(supportConfDO);
            } catch (DataAccessException dae) {
                LOGGER.log(Level.SEVERE,
                        "DataAccessException caught while trying to populate authconf : {0}",
                        supportConfDO);
                LOGGER.log(Level.SEVERE, "Exception  : {0}", dae);
                // Wrapping the exception lets it pass through the RuntimeException catch below,
                // which logs it a second time and rethrows it unchecked instead of as a
                // ConfigurationPopulationException.
                throw new RuntimeException(
                        "DataAccessException occured while populating authconf dataobject",
                        dae);
            }
        } catch (RuntimeException re) {
            LOGGER.log(Level.SEVERE, "Exception  : {0}", re);
            throw re;
        } catch (Exception exc) {
            // Exceptions that reach this point are not rethrown, so the caller sees a normal
            // return.
            LOGGER.log(Level.SEVERE, "Exception  : {0}", exc);
        } finally {
            // The exit record is logged on every path, including after a rethrow.
            LOGGER.exiting(SupportLinkPopulator.className, "AuthPopulator");
        }
    }

    /**
     * This mirrors populate step for step. Only the final persistence call differs, updating
     * existing rows rather than adding new ones.
     */
    @Override
    public void update(DataObject supportConfDO)
            throws ConfigurationPopulationException {
        LOGGER.entering(SupportLinkPopulator.className, "SupportLinkPopulator");
        try {
            try {
                LOGGER.log(Level.FINEST, "support conf DO obtained is : {0}",
                        supportConfDO);

                LOGGER.log(Level.FINEST, "fileTimeStamp called with DO : {0}",
                        supportConfDO);
                Long now = System.currentTimeMillis();

                for (Iterator it : new Iterator[] {
                        supportConfDO.getRows("SupportLinks"),
                        supportConfDO.getRows("MECModuleCustomization"),
                        supportConfDO.getRows("CommunityProperties") }) {
                    while (it.hasNext()) {
                        Row temp = (Row) it.next();
                        temp.set("CREATEDTIME", now);
                        supportConfDO.updateRow(temp);
                    }
                }
                LOGGER.log(Level.FINEST, "authconf DO to be populated is : {0}",
                        supportConfDO);
                DataAccess.update(supportConfDO);
            } catch (DataAccessException dae) {
                LOGGER.log(Level.SEVERE,
                        "DataAccessException caught while trying to populate authconf : {0}",
                        supportConfDO);
                LOGGER.log(Level.SEVERE, "Exception  : {0}", dae);
                throw new RuntimeException(
                        "DataAccessException occured while populating authconf dataobject",
                        dae);
            }
        } catch (RuntimeException re) {
            LOGGER.log(Level.SEVERE, "Exception  : {0}", re);
            throw re;
        } catch (Exception exc) {
            LOGGER.log(Level.SEVERE, "Exception  : {0}", exc);
        } finally {
            LOGGER.exiting(SupportLinkPopulator.className, "AuthPopulator");
        }
    }
}
