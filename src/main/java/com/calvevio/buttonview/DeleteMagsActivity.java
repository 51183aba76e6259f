/*
 * Builds a scrolling list in code from the "magZips" extra, which alternates a title and its zip
 * name. Tapping a title switches it between marked and unmarked, and its background shows which.
 * The Delete label passes each marked issue's folder and zip to MenuActivity.deleteIssue, sets a
 * flag in the shared preferences, and closes the screen.
 */
package com.calvevio.buttonview;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvevio.buttonview.Utils.Utilidades;
import com.dravador.greenbox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the downloaded issues ("magZips": the title and the zip name of each, in turns); the
 * user marks the ones to delete and confirms with Delete.
 */
public class DeleteMagsActivity extends Activity {

	/**
	 * Read from the intent. If the extra is absent, the list becomes empty and the screen shows
	 * only the Delete label.
	 */
	private List<String> magZips;
	/**
	 * Holds the magZips index of each marked title, so every entry is even; the zip name is the
	 * entry after it.
	 */
	private Set<Integer> marked = new HashSet<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		magZips = getIntent().getExtras().getStringArrayList("magZips");
		if (magZips == null) {
			magZips = new ArrayList<String>();
		}
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/ReplicaRegular.otf");
		int padding = Utilidades.convertDipToPixels(10, this);

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.drawable.backgroundrepeat);
		list.setPadding(padding, padding, padding, padding);

		// Steps through the list in pairs, so a trailing title with no zip is left out. With five
		// entries, the titles at 0 and 2 are shown and the entry at 4 is not.
		for (int i = 0; i + 1 < magZips.size(); i += 2) {
			final int issue = i;
			final TextView title = label(magZips.get(i), Utilidades.textColor, typeFace, padding);
			title.setBackgroundResource(R.drawable.deleteborderbackgroundunselected);
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set.remove returns false when the index was not marked, so one tap adds the
					// index and the next tap removes it.
					if (!marked.remove(issue)) {
						marked.add(issue);
					}
					title.setBackgroundResource(marked.contains(issue) ? R.drawable.deleteborderbackground
							: R.drawable.deleteborderbackgroundunselected);
				}
			});
			list.addView(title);
		}

		TextView delete = label("Delete", Utilidades.textMenuColor, typeFace, padding);
		delete.setGravity(Gravity.CENTER);
		delete.setBackgroundResource(R.drawable.buttonback);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteMarked();
			}
		});
		list.addView(delete);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	private TextView label(String text, int color, Typeface typeFace, int padding) {
		TextView label = new TextView(this);
		label.setText(text);
		label.setTypeface(typeFace);
		label.setTextColor(color);
		label.setPadding(padding, padding, padding, padding);
		return label;
	}

	private void deleteMarked() {
		for (int issue : marked) {
			// For title index 2 the zip is entry 3; its folder is the zip name without its
			// extension, under the external cache directory.
			String zip = magZips.get(issue + 1);
			File folder = new File(getExternalCacheDir() + "/" + MenuActivity.removeExtention(zip));
			MenuActivity.deleteIssue(this, folder, zip);
		}
		getSharedPreferences(MenuActivity.PREFS_NAME, MODE_PRIVATE).edit().putBoolean("DeleteScreen", true).commit();
		finish();
	}
}
