package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds a picture picked from the phone for upload: a new own avatar (kind "AVATAR_UPLOAD"), or
 * the bytes of a photo to share with the contact in target.
 */
public final class AvatarUploader
{
    private static AvatarUploader instance;
    public boolean pending;
    public String kind;
    public String target;
    public Image image;
    public byte[] bytes;
    public int state;

    public static AvatarUploader getInstance() {
        if (instance == null) {
            instance = new AvatarUploader();
        }
        return instance;
    }

    /** Scales the picked image as the own avatar is scaled at start-up. */
    public final void prepare() {
        int size = CanvasRegistry.getInstance().screenHeight * 13 / 100;
        if (size < 40) {
            this.image = ImageUtils.scaleImage(this.image, size, size);
        }
    }

    /**
     * Uploads a picked avatar (state 2) of the given kind as "AVATAR|SET|len|" and the bytes, and
     * makes it the own avatar. A call with nothing picked drops the pending upload.
     */
    public final void handle(String kind, String data) {
        if (this.pending && this.state == 2 && kind.equals(this.kind)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] header = ("AVATAR|SET|" + this.bytes.length + "|").getBytes();
            out.write(header, 0, header.length);
            out.write(this.bytes, 0, this.bytes.length);
            MessageSender.getInstance().sendBytes(out.toByteArray());
            FileStore.getInstance().putBytes("FileSystem", "avatar/myavatar", this.bytes, 'I');
            MainController.getInstance().myAvatar = this.image;
        }
        this.pending = false;
        this.state = 0;
    }
}
