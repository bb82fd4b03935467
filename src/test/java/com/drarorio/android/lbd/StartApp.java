/*
 * Runs the app under Robolectric with native graphics so that the window can really be drawn into
 * a bitmap. The test launches the activity through AppHost and waits until the current fragment's
 * view holds some visible text. It then prints the toolbar title, the labels of the visible tabs
 * and the screen texts, and saves the whole window as a PNG. The backend is stopped after every
 * run.
 */
package com.drarorio.android.lbd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): `mvn test -Dtest=StartApp`. Starts the backend stand-in and
 * the app against it, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        // JUnit runs this even when the test throws, so a failed run still stops the backend.
        AppHost.stopBackend();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // The condition becomes true once texts() finds at least one visible, non-empty TextView
        // or list row in the current fragment.
        AppHost.pumpUntil(() -> !texts(AppHost.currentFragment(activity).getView()).isEmpty());

        TextView title = activity.findViewById(R.id.toolbarTitle);
        System.out.println("toolbar title: " + title.getText()
                + (activity.findViewById(R.id.toolbarLogo).getVisibility() == View.VISIBLE ? " (logo shown)" : ""));
        List<String> tabs = new ArrayList<>();
        for (int id : new int[]{R.id.tabbarMenu1, R.id.tabbarMenu2, R.id.tabbarMenu3, R.id.tabbarMenu4}) {
            ViewGroup item = activity.findViewById(id);
            if (item.getVisibility() == View.VISIBLE) {
                // Child 1 of each visible tab item is cast to TextView and read as the label.
                tabs.add(((TextView) item.getChildAt(1)).getText().toString());
            }
        }
        System.out.println("tabbar: " + tabs);
        System.out.println("screen: " + texts(AppHost.currentFragment(activity).getView()));

        View screen = activity.getWindow().getDecorView();
        // The decor view has to be laid out by now, because a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /** The visible texts of a view tree, a list's rows included. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // An empty TextView adds nothing, because it is neither a ListView nor a ViewGroup, so it
        // falls through every branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is built from the adapter with no recycled view, so every row counts,
                // not only the rows on screen, and each row is walked like any other view tree.
                texts.addAll(texts(adapter.getView(i, null, (ListView) view)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
