package cc.diffusion.progression.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.server.stub.ProgressionStubServer;

/**
 * The start (README): the stand-in server on 127.0.0.1, then the app as its host starts it, MainActivity under
 * Robolectric with the server preference pointing at the stand-in. It saves the first screen as target/app-start.png,
 * prints its path and visible texts, and stops both. Run with
 * {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(ProgressionTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Utils.savePreference(app, ProgressionPreference.SERVER, host.address());
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // the screen the launcher opened (with no session, the login screen), past the permission requests
            Intent started;
            do {
                started = shadowOf(app).getNextStartedActivity();
            } while (started.getComponent() == null);
            ActivityController<? extends Activity> first = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();

            View root = first.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Server: http://" + host.address() + ProgressionStubServer.WEB_SERVICE_PATH);
            System.out.println("First screen: " + first.get().getClass().getSimpleName() + ", saved as " + png);
            printTexts(root);

            first.pause().stop().destroy();
            main.pause().stop().destroy();
        } finally {
            host.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
