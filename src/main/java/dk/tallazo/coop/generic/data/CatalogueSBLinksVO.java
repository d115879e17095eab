/*
 * Holder for two catalogue descriptors, this week's and next week's, each with a catalog string
 * and a thumbnail string. The outer fields have getters only, and the descriptors have both
 * getters and setters.
 */
package dk.tallazo.coop.generic.data;

public class CatalogueSBLinksVO {

    private CatalogueSBDescriptorVO nextweek;

    private CatalogueSBDescriptorVO thisweek;

    public CatalogueSBLinksVO() {
    }

    public CatalogueSBDescriptorVO getNextweek() {
        return nextweek;
    }

    public CatalogueSBDescriptorVO getThisweek() {
        return thisweek;
    }

    /**
     * Inner, non-static class, so each descriptor created in code needs an enclosing
     * CatalogueSBLinksVO instance.
     */
    public class CatalogueSBDescriptorVO {

        private String catalog;

        private String thumbnail;

        public CatalogueSBDescriptorVO() {

        }

        public String getCatalog() {
            return catalog;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setCatalog(String catalog) {
            this.catalog = catalog;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }
}
