/*
 * Shows the streams of the last saved M3U playlist as a list and opens the tapped one. The
 * "last_list" preference holds the playlist's URL, and the file is read from the app's private
 * "m3u" directory under the URL's last path segment. Each stream line adds a title and a URL at
 * the same time, so a row's position indexes both lists.
 */
package com.ixmevel.parawhats.player;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends ListActivity {

    /**
     * Stream URLs, kept in the same order as the adapter's titles so that onListItemClick can look
     * a row up by its position.
     */
    List<String> streams = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> titles = new ArrayList<>();
        // When no list was ever saved this stays null, and the screen shows an empty list.
        String lista = getSharedPreferences("IxmeVel_prefs", MODE_PRIVATE).getString("last_list", null);
        if (lista != null) {
            // The file that GcmMessageHandler.atualiza_lista saved for this list
            File file = new File(getDir("m3u", MODE_PRIVATE), lista.substring(lista.lastIndexOf('/') + 1));
            // A missing file throws FileNotFoundException, an IOException, so a list whose
            // download never arrived leaves the screen empty instead of failing.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // Only the text after the last comma counts, so for #EXTINF:-1
                        // tvg-name="News, 24h",News 24 the title is "News 24".
                        title = line.substring(line.lastIndexOf(',') + 1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A URL with no #EXTINF before it is shown as its own title, and the title
                        // is then reset so that it applies to one URL only.
                        titles.add(title != null ? title : line);
                        streams.add(line);
                        title = null;
                    }
                }
            } catch (IOException e) {
                Log.e("ErrorX: ", e.getMessage());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(streams.get(position))));
    }
}
