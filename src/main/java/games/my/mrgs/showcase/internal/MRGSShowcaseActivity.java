/*
 * Lists the showcase items' titles in a ListView built in code, with no layout resource. Tapping a
 * row opens that item's "url" with an ACTION_VIEW intent.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.MRGSShowcase;

import java.util.ArrayList;
import java.util.List;

/** The showcase screen: the items' titles; a tap opens the item's page. */
public class MRGSShowcaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getItems returns a copy made under the showcase's lock, so rows keep their positions
        // even if new content loads while the screen is open.
        final List<MRGSMap> items = MRGSShowcase.getInstance().getItems();
        List<String> titles = new ArrayList<>();
        for (MRGSMap item : items) {
            // A missing title becomes an empty row, so titles stay aligned with items by index.
            titles.add(item.get("title", ""));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The tapped position indexes items directly, because titles were built from items in the
        // same order.
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).get("url", "")))));
        setContentView(list);
    }
}
