/*
 * Callback through which a banner's load outcome sets its frame's visibility.
 */
package c4;

public interface BannerVisibilityListener {

    void setBannerVisibility(int visibility);
}
