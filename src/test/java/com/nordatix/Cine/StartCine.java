/*
 * Launches MainActivity from the package's launch intent under Robolectric. It waits until the
 * upcoming list has an adapter, pauses and drains the main looper, then prints every row of the
 * three tabs' lists. It makes no assertions, so its result is only the printed output.
 */
package com.nordatix.Cine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): MainActivity launched from the manifest's launcher intent, its loads let
 * finish, and what each tab lists printed. Run with: mvn -q test -Dtest=StartCine
 */
@RunWith(RobolectricTestRunner.class)
public class StartCine {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordatix.Cine");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The boolean from await is ignored, so printing goes ahead even if the adapter never
        // appears.
        Host.await(() -> ((ListView) main.findViewById(R.id.prontoListView)).getAdapter() != null);
        Thread.sleep(1000); // posters
        // Runs whatever work was posted to the main thread during the sleep, so the lists reflect
        // it before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String[] tabs = {"Películas", "Salas", "Próximamente"};
        int[] lists = {R.id.peliculasListView, R.id.salasListView, R.id.prontoListView};
        for (int t = 0; t < 3; t++) {
            System.out.println("== " + tabs[t]);
            ListView list = (ListView) main.findViewById(lists[t]);
            // A list with no adapter prints only its tab heading.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                // String items are printed in brackets, while Pelicula and Sala items are printed
                // with their fields. Any other item is cast to PeliculaPronto.
                String row = o instanceof String ? "[" + o + "]"
                        : o instanceof Pelicula ? "  " + ((Pelicula) o).getNombre() + "  (" + ((Pelicula) o).getGenero() + ", " + ((Pelicula) o).getPromedio() + ")"
                        : o instanceof Sala ? "  " + ((Sala) o).getSala() + "  " + ((Sala) o).getDir()
                        : "  " + ((PeliculaPronto) o).getNombre() + "  estreno " + ((PeliculaPronto) o).getFechaEstreno();
                System.out.println(row);
            }
        }
    }
}
