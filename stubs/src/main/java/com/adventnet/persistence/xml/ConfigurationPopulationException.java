// Stand-in for the product framework's database layer (com.adventnet.persistence.xml): a failed population.
package com.adventnet.persistence.xml;

public class ConfigurationPopulationException extends Exception {
}
