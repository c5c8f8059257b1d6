package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lets the player pick the saved game to keep out of "snapshotmetaList" (the sides of a conflict).
 * The chosen one goes back as "snapshotmeta", with the "conflictId" and "retrycount" it was started
 * with. With nothing to pick from it ends with RESULT_RECONNECT_REQUIRED.
 */
public class SelectSnapshotActivity extends Activity implements AdapterView.OnItemClickListener {

    private ArrayList<SnapshotMetadata> mSnapshots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSnapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        if (mSnapshots == null || mSnapshots.isEmpty()) {
            setResult(GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
            finish();
            return;
        }
        setContentView(R.layout.activity_select_snapshot);
        setTitle(R.string.select_snapshot_title);
        ArrayList<String> items = new ArrayList<String>(mSnapshots.size());
        for (SnapshotMetadata metadata : mSnapshots) {
            items.add(metadata.getDescription() + "\n"
                    + DateFormat.getDateTimeInstance().format(new Date(metadata.getLastModifiedTimestamp())));
        }
        ListView list = findViewById(R.id.snapshot_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent().putExtras(getIntent());
        data.removeExtra("snapshotmetaList");
        data.putExtra("snapshotmeta", mSnapshots.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
