package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Fetches a photo through the image service on its own thread and shows it in the photo viewer.
 */
public final class PhotoFetcher extends Thread
{
    private MainController controller;
    private String params;
    private String url;
    private String title;

    public PhotoFetcher(MainController controller, String params, String url, String title) {
        this.controller = controller;
        this.params = params;
        this.url = url;
        this.title = title;
    }

    public final void run() {
        Image image = ImageStore.postForImage("http://images.example:80/ImageService/ImageManagerServlet", this.params);
        if (image != null) {
            this.controller.showPhotoViewer(image, this.url);
        } else {
            this.controller.showMessage(this.title, "Unable to download the picture.", 0);
        }
    }
}
