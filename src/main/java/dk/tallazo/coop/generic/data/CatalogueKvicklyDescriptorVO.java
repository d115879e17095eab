package dk.tallazo.coop.generic.data;

/**
 * A PDF catalogue: its name and the URL it is fetched from.
 */
public class CatalogueKvicklyDescriptorVO {

    private String url;

    private String name;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }
}
