/*
 * Plain holder with public fields for two CatalogueVO entries, each carrying an id and a thumbnail
 * string.
 */
package dk.tallazo.coop.generic.data;

public class CatalogueLinks2VO {

    public CatalogueVO current;

    public CatalogueVO nextweek;

    public class CatalogueVO {

        public String id;

        public String thumbnail;
    }
}
