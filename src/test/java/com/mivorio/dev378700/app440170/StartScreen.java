package com.mivorio.dev378700.app440170;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command, not a test: it runs the screen named by -Dscreen (Audio55739 when
 * none is named) with Robolectric as its host. It does the host's part that Android would do: it
 * binds the services the screen binds, runs the services it starts and gives MediaPlayer a
 * duration for each data source. Then it prints what the screen shows and writes a PNG of its
 * window to target/SCREEN.png. The tests leave it out (pom.xml, surefire's excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<String, Service>();
    private final List<Intent> bindIntents = new ArrayList<Intent>();

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio55739");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(AudioService.class, new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, app,
                AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        runStartedServices();

        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + png);
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type).create().get();
        running.put(type.getName(), service);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /** Runs each service the screen started, and those they start in turn, as Android would. */
    private void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            Service service = running.get(type);
            if (isBindIntent(intent)) {
                continue; // Robolectric lists a bind among the starts; Android starts nothing.
            } else if (service != null) {
                service.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService(Class.forName(type).asSubclass(IntentService.class), intent)
                        .create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Prints the visible texts of the window: title, track rows and controls. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
