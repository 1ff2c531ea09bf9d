/*
 * Caches images and square-frame sprites by name in one shared instance. getImage first tries a
 * resource, then the "FileSystem" bytes from FileStore, and caches whatever it finds; a name found
 * nowhere is not cached, so every later call looks it up again. getSprite tries a resource and
 * then getImage.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache {
	private static ImageCache instance;
	private Hashtable spriteCache;
	private Hashtable imageCache;

	public ImageCache() {
		this.spriteCache = new Hashtable();
		this.imageCache = new Hashtable();
	}

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public final Sprite getSprite(String imageName) {
		Sprite sprite = null;

		if (this.spriteCache.containsKey(imageName)) {
			sprite = (Sprite) this.spriteCache.get(imageName);
		} else {
			Image image = null;
			try {
				image = Image.createImage(imageName);
			} catch (IOException e) {
			}
			// A resource that failed to load is looked up through getImage, which can also find it
			// in the file store.
			if (image == null) {
				image = getImage(imageName);
			}
			if (image != null) {
				int w = image.getWidth();
				// Frame height equals image width, so a 16x64 image gives four 16x16 frames;
				// Sprite throws if the height is not a multiple of the width.
				int h = w;
				sprite = new Sprite(image, w, h);
				this.spriteCache.put(imageName, sprite);
			}
		}
		return sprite;
	}

	public final void putImage(String imageName, Image img) {
		this.imageCache.put(imageName, img);
	}

	public final Image getImage(String imageName) {
		Image image = null;
		if (this.imageCache.containsKey(imageName)) {
			image = (Image) this.imageCache.get(imageName);
		} else {
			try {
				image = Image.createImage(imageName);
			} catch (IOException e) {
			}
			if (image == null) {
				byte[] imagebuff;
				if ((imagebuff = FileStore.getInstance().getFile(
						"FileSystem", imageName, true)) != null) {
					image = Image.createImage(imagebuff, 0, imagebuff.length);
				} else {
					System.out.println("File also not in RMS: " + imageName);
				}
			}
			if (image != null) {
				putImage(imageName, image);
			}
		}
		return image;
	}
}
