package unnamed;

import java.util.Enumeration;

/**
 * Started after login: loads the stored avatars of the contacts, then uploads an avatar the user
 * picks while the session lasts.
 */
public final class BackgroundTask extends Thread
{
    private MainController controller;

    public BackgroundTask(MainController controller) {
        this.controller = controller;
    }

    public final void run() {
        for (Enumeration e = BuddyRegistry.getInstance().buddies.elements(); e.hasMoreElements();) {
            this.controller.resizeAvatar((BuddyEntry) e.nextElement());
        }
        this.controller.getCanvasManager().setStatusText("");
        AvatarUploader uploader = AvatarUploader.getInstance();
        while (this.controller.connection.connected) {
            if (uploader.pending && uploader.state == 2) {
                uploader.handle(uploader.kind, null);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
