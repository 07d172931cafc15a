package kd.mmc.phm.common.bizmodel;

/**
 * A component-library element shown as a picture.
 */
public class PictureElement {

    private final String name;

    /**
     * Address of the picture attachment.
     */
    private final String url;

    public PictureElement(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
