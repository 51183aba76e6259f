/*
 * Builds the magazine issue menu. On start it shows a splash and runs connect() on a background
 * AsyncTask, which fetches and parses the issue list from the server and merges in issue folders
 * and zips found on storage. refreshMagazines then rebuilds a three-column grid on the UI thread.
 * A separate thread caches cover and preview images and pushes them into coversList,
 * coverLoadersList and previewImagesList, whose positions match indexes in magazines. Tapping a
 * cover opens an installed issue in MainScrollActivity, unzips a local archive, or shows a preview
 * whose Download button chains DownloadFile and UnzipMag, with per-zip downloaded flags and
 * versions, the launch count and login state kept in one preferences file that every rebuild
 * reads.
 */
package com.calvevio.buttonview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevio.buttonview.LayoutModels.StatsMasterSingleton;
import com.calvevio.buttonview.Parser.CheckAppInstallConnection;
import com.calvevio.buttonview.Parser.MagazineXMLParser;
import com.calvevio.buttonview.Parser.RequestSessionIDParser;
import com.calvevio.buttonview.Utils.Utilidades;
import com.calvevio.buttonview.Utils.WebViewNavigator;
import com.dravador.greenbox.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Activity holding the issue list and the per-index view lists; most of its views are thrown away
 * and rebuilt by refreshMagazines, which resets the content view each time it runs.
 */
public class MenuActivity extends Activity {

	/**
	 * Name of the preferences file read and written throughout, including by the static
	 * deleteIssue. Keys used here are "numLaunch", "DeleteScreen", "login", "user" and "pass",
	 * each issue's zip name as a downloaded flag, and "<zip>_Version" for the installed version.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Current credentials. setInitUser sets the defaults and login() sets the typed values.
	 * connect() swaps in the stored "user" and "pass" once, when a saved login differs from _user.
	 */
	private String _user;
	private String _pass;
	/**
	 * Posts the scroll restore in refreshMagazines so it runs after the rebuilt views are
	 * attached.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Display size in pixels, taken in onCreate and again on each rebuild so positions follow
	 * rotation.
	 */
	private Point _screenSize;
	/**
	 * Full-screen loading overlay and its image, created transparent on each rebuild; openMag
	 * makes them opaque and onResume makes them transparent again.
	 */
	private AbsoluteLayout loadingBackground;
	private RelativeLayout main;
	private ScrollView mainScroll;
	private ImageView loading;
	/**
	 * Cover views and their spinners are inserted at the magazine index each time a cell is built.
	 * Because add(i, ...) shifts older entries right, the entry at index i is the cover built last
	 * for magazine i, which is the one downloadImage2Cache updates.
	 */
	private List<ImageView> coversList;
	/**
	 * Three preview ImageViews per magazine, created in connect() and reused by every preview
	 * panel, so bitmaps set later by savePreviewImages reach whichever panel is shown.
	 */
	private List<List<ImageView>> previewImagesList;
	private List<ProgressBar> coverLoadersList;
	private int _downloadingMagNum;
	/**
	 * Issue list shared by the UI and by the background connect and image threads. It is null
	 * until connect() or getLocalMagazines fills it, and logout sets it back to null.
	 */
	public List<MagazineXML> magazines = null;
	int descargado = 0;
	/**
	 * Cover click handlers act only while this is false; DownloadFile sets it to false when it
	 * finishes or is cancelled.
	 */
	Boolean downloading = false;
	private AbsoluteLayout loadLayout;
	private ImageView loadImage;
	/**
	 * Statistics singleton updated when an issue is opened, downloaded, cancelled or fails.
	 */
	private StatsMasterSingleton estadisticas;
	/**
	 * Lets connect() perform the saved-login reconnect at most once per activity instance.
	 */
	private boolean _entry = true;
	/**
	 * Set by isConnected: true when Wi-Fi is available, false when only mobile data is, and left
	 * unchanged when neither is. checkConnectionAndDownload reads it to decide whether to ask
	 * before downloading.
	 */
	private boolean _hasWIFI = false;
	/**
	 * Storage is scanned for local issues only on the first connect(); later connects skip the
	 * scan.
	 */
	private boolean _checkLocalMags = true;
	/**
	 * Marks that the install report has already retried once after a non-OK answer.
	 */
	private Boolean repeatConnect = false;
	/**
	 * Vertical scroll offset saved before a preview opens and reapplied after each rebuild, so the
	 * grid returns to the same place.
	 */
	public int actualScrollY = 0;

	final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu);

		coversList = new ArrayList<ImageView>();
		coverLoadersList = new ArrayList<ProgressBar>();
		previewImagesList = new ArrayList<List<ImageView>>();

		// Launch counter: the install statistics are sent only when the stored count is 0 and the
		// app is not in viewer mode. The count is incremented and committed on every launch, so
		// later launches skip the report unless setStats2Server resets it to 0 after a second
		// failed report.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int c = settings.getInt("numLaunch", 0);
		if (c == 0 && !Utilidades.isViewer) {
			sendStatsAppInstall();
		}
		c++;
		editor.putInt("numLaunch", c).commit();

		// Viewer mode keeps issues in a folder on external storage; it is created here so that
		// getLocalMagazines and the downloaded check in addMag2Menu find it.
		if (Utilidades.isViewer) {
			String buttonViewPath = Environment.getExternalStorageDirectory()
					+ "/GreenBox";
			File buttonViewFile = new File(buttonViewPath);
			if (!buttonViewFile.exists()) {
				buttonViewFile.mkdir();
			}
		}

		estadisticas = StatsMasterSingleton.getInstance();

		// The screen size is needed before the splash can be sized and centred.
		_screenSize = getSizeScreen();

		// Default credentials are in place before the first connect() compares them with the
		// stored login.
		setInitUser();
		try {

			// Splash layout covering the whole screen; it replaces activity_menu until
			// refreshMagazines sets that layout again.
			loadLayout = new AbsoluteLayout(this);
			loadLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(_screenSize.x,
					_screenSize.y, 0, 0));
			if (Utilidades.isViewer) {
				loadLayout.setBackgroundResource(R.drawable.splashgradient);
			} else {
				loadLayout.setBackgroundColor(Color.BLACK);
			}
			loadImage = new ImageView(this);

			// In landscape the splash is scaled down to fit the width but never enlarged, because
			// the factor is capped at 1. For a 1280 px wide screen and a 2048×1536 image, factor
			// 0.625 gives 1280×960, so x = 640 − 640 = 0, and on an 800 px high screen y = 400 −
			// 480 = −80. Only the position uses the scaled size.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				loadImage.setImageResource(R.drawable.splashlandscape);
				float imageWidth = loadImage.getDrawable()
						.getIntrinsicWidth();
				float imageHeight = loadImage.getDrawable()
						.getIntrinsicHeight();

				float factorWidth = _screenSize.x / imageWidth;
				if (factorWidth >= 1) {
					factorWidth = 1;
				}
				imageWidth = imageWidth * factorWidth;
				imageHeight = imageHeight * factorWidth;
				loadImage.setX(_screenSize.x / 2.0F - (imageWidth / 2));
				loadImage.setY(_screenSize.y / 2.0F - (imageHeight / 2));
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				loadImage.setImageResource(R.drawable.splashportrait);
				float imageHeight = loadImage.getDrawable()
						.getIntrinsicHeight();
				float imageWidth = loadImage.getDrawable()
						.getIntrinsicWidth();

				loadImage.setY(_screenSize.y / 2.0F - (imageHeight / 2));
				loadImage.setX(_screenSize.x / 2.0F - (imageWidth / 2));
			}
			loadLayout.addView(loadImage);
			setContentView(loadLayout);

			// Fetches the issue list in the background; its onPostExecute replaces the splash with
			// the grid through refreshMagazines.
			new Connection().execute();

			// The connectivity alert only informs the user; the connection task has already been
			// started and still runs.
			if (!isConnected(this)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this,
						R.style.dialog_light);
				alert.setTitle("Bütton Alert");
				alert.setMessage("No internet connection detected");

				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

				alert.show();
			}
		} catch (Exception e1) {
			System.out.println("No se ha podido conectar");
		}
	}

	/**
	 * Both orientations rebuild the whole grid, so cells, the overlay and positions use the new
	 * screen size; other configuration changes leave the layout as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			refreshMagazines(null);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			refreshMagazines(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_menu, menu);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// loading is null until the first rebuild; once it exists, the overlay shown by openMag is
		// hidden again on return.
		if (loading != null) {
			loading.setAlpha(0);
			loadingBackground.setAlpha(0);
		}

		// The "DeleteScreen" flag triggers one rebuild so deleted issues show as not downloaded.
		// The flag is then cleared so later resumes skip the rebuild.
		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Boolean comeFromDeleteScreen = settings2.getBoolean("DeleteScreen",
				false);

		if (comeFromDeleteScreen) {
			refreshMagazines(null);
			SharedPreferences.Editor editor = settings2.edit();
			editor.putBoolean("DeleteScreen", false);
			editor.commit();
		}
	}

	/**
	 * Default credentials, used at start and restored by logout().
	 */
	private void setInitUser() {
		_user = "init@publisher.example";
		_pass = "YOUR_INIT_PASSWORD";
	}

	/**
	 * Wi-Fi is checked first, and mobile data only if Wi-Fi is missing or unavailable; the result
	 * is isConnected() of the last network looked at. Example: Wi-Fi unavailable and mobile
	 * available but not connected gives false with _hasWIFI false; Wi-Fi available but not
	 * connected gives false with _hasWIFI true. With no ConnectivityManager it returns false.
	 */
	private boolean isConnected(Context context) {
		NetworkInfo netInfo = null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo == null || !netInfo.isAvailable()) {
				netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netInfo == null || !netInfo.isAvailable()) {
				} else {
					_hasWIFI = false;
				}
			} else {
				_hasWIFI = true;
			}
		}
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Rebuilds the entire menu from magazines. It resets the content view, adds the top bar, fills
	 * the table, and adds the loading overlay last so it sits above everything. Callers that
	 * change the issue list or the download state call this afterwards; the argument is not read.
	 */
	public void refreshMagazines(Object object) {

		setContentView(R.layout.activity_menu);
		_screenSize = getSizeScreen();

		// main is the root that receives the top bar, the overlay, preview panels and web views;
		// setDownloadProperties and getWebViewer add to it.
		main = (RelativeLayout) findViewById(R.id.mainLayout);
		main.setBackgroundResource(R.drawable.backgroundrepeat);
		main.addView(getTopBar());

		mainScroll = (ScrollView) findViewById(R.id.mainScrollView);
		TableLayout table = (TableLayout) findViewById(R.id.TableLayout);
		// Shrinking and stretching all columns keeps the three cells of a row the same width.
		table.setShrinkAllColumns(true);
		table.setStretchAllColumns(true);

		loading = new ImageView(this);
		loading.setImageResource(R.drawable.loading);
		loadingBackground = new AbsoluteLayout(this);
		loadingBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(_screenSize.x,
				_screenSize.y, 0, 0));
		loadingBackground
				.setBackgroundResource(R.drawable.backgroundrepeat);
		Boolean banner = false;
		addLandscapeMenu(table,banner);

		// Centres the loading image with integer division: x = screen width / 2 − image width / 2.
		// For example, (1280/2) − (128/2) = 576.
		loading.setX((_screenSize.x / 2) - (loading.getDrawable().getIntrinsicWidth() / 2));
		loading.setY((_screenSize.y / 2) - (loading.getDrawable().getIntrinsicHeight() / 2));
		loading.setAlpha(0);

		loadingBackground.setAlpha(0);
		loadingBackground.addView(loading);
		main.addView(loadingBackground);

		// Scrolling right after setContentView would act on views not yet laid out, so the restore
		// is posted to run a moment later.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mainScroll.scrollTo(0, actualScrollY);
			}
		}, 1);
	}

	private void addLandscapeMenu(TableLayout table,Boolean banner) {
		// With no list yet, only a toast is shown and the table stays empty.
		if (magazines == null) {
			CharSequence text = "No hay magazines a mostrar";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		} else {
			TableRow row = null;
			int magazinesSize = magazines.size();
			int originalMagsSize = magazines.size();
			Boolean inflateTable = false;
			// Pad the grid up to a multiple of 3 cells
			if (magazinesSize % 3 == 1) {
				// Example: 7 issues leave remainder 1, so 2 filler cells are added for 9 cells in
				// 3 full rows; 8 issues get 1 filler and 6 get none.
				magazinesSize += 2;
			} else if (magazinesSize % 3 == 2) {
				magazinesSize += 1;
			}

			int j = 0;
			int m = 3;
			for (int i = j; i < magazinesSize; i++) {
				// A new row begins at every index divisible by 3; the i == j test only repeats
				// that for index 0.
				if (i == j || i % m == 0) {
					row = new TableRow(this);
					row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					table.addView(row);
				}
				LinearLayout cell = new LinearLayout(this);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setPadding(Utilidades.convertDipToPixels(20, this), 0,
						Utilidades.convertDipToPixels(20, this), 0);
				row.addView(cell);
				// Once i passes the last real issue every later cell is filler, so the flag is not
				// reset within the loop.
				if (i > originalMagsSize - 1) {
					inflateTable = true;
				}
				addMag2Menu(i, cell, originalMagsSize, inflateTable);
			}
		}
	}

	/**
	 * Adds a centred banner row whose image depends on orientation and opens url in the in-app web
	 * viewer when tapped. For any other orientation the row holds an empty image with no click
	 * handler.
	 */
	private void addBannerRow(TableLayout table, int orientation,
			final String url) {
		TableRow tr = new TableRow(this);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tr.setGravity(Gravity.CENTER);
		table.addView(tr);

		ImageView image = new ImageView(this);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				image.setImageResource(R.drawable.bannerlandscape);
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getWebViewer(url);
					}
				});
			} catch (Exception e1) {
			}
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			try {
				image.setImageResource(R.drawable.bannerportrait);
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getWebViewer(url);
					}
				});
			} catch (Exception e1) {
			}
		}
		tr.addView(image);
	}

	/**
	 * Builds one grid cell: price label, title, cover with spinner and a hidden progress label,
	 * then picks the tap behaviour from the downloaded state. Filler cells are built the same way
	 * but made invisible, so rows keep three equal columns.
	 */
	private void addMag2Menu(int i, LinearLayout cell, int originalMagsSize,
			Boolean inflateTable) {
		boolean downloaded = false;
		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Boolean isDebug = null;
		// Filler cells are treated as debug so no preference lookup is needed. Their index is past
		// the list, so the lookups below throw, are caught, and leave downloaded false.
		if (inflateTable) {
			isDebug = true;
		} else {
			isDebug = magazines.get(i).getIsDebug();
		}
		try {
			// In viewer mode a local issue counts as downloaded when the folder named by its zip
			// with two extensions removed exists under external storage; for example,
			// "issue.zip.zip" becomes "issue". Otherwise it counts as downloaded when the path in
			// the issue's url exists.
			if (isDebug != null && isDebug && Utilidades.isViewer) {
				String zipRemovedExtension = removeExtention(magazines.get(i)
						.getZip());
				zipRemovedExtension = Environment
						.getExternalStorageDirectory()
						+ "/GreenBox/"
						+ removeExtention(zipRemovedExtension);
				File f = new File(zipRemovedExtension);
				if (f.exists()) {
					downloaded = f.exists();
				} else {
					String folder = magazines.get(i).getUrl();
					File f2 = new File(folder);
					if (f2.exists()) {
						downloaded = true;
					} else {
						downloaded = false;
					}
				}
			} else {
				// Server issues use the per-zip flag written by unzipMag and doAfterUnzip, which
				// is cleared on cancel, failure or deletion.
				downloaded = settings2.getBoolean(magazines.get(i).getZip(),
						false);
			}
		} catch (Exception e1) {
		}

		Typeface typeFaceBold = Typeface.createFromAsset(getAssets(),
				"fonts/ReplicaBold.otf");
		TextView price = new TextView(this);
		price.setTypeface(typeFaceBold);
		price.setText("FREE");
		price.setTextColor(Utilidades.textColor);

		Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(),
				"fonts/ReplicaRegular.otf");
		TextView title = new TextView(this);
		title.setTypeface(typeFaceRegular);
		try {
			// A missing title throws on toUpperCase and falls back to "NO TITLE".
			title.setText(magazines.get(i).getTitle().toUpperCase());
		} catch (Exception e1) {
			title.setText("NO TITLE");
		}
		title.setPadding(0, Utilidades.convertDipToPixels(4, this), 0,
				Utilidades.convertDipToPixels(10, this));
		title.setTextColor(Utilidades.textColor);

		RelativeLayout miniLayout = new RelativeLayout(this);

		ImageView mini = new ImageView(this);
		// The insert position equals the magazine index, so downloadImage2Cache can reach this
		// cover by the same index.
		coversList.add(i, mini);
		miniLayout.addView(mini);

		ProgressBar loaderMini = new ProgressBar(this);
		coverLoadersList.add(i, loaderMini);
		miniLayout.addView(loaderMini);

		try {
			// The cache cover file is named after the title with its extension removed, plus
			// ".png". The saved thumb path set by downloadImage2Cache or getLocalMagazines is
			// tried first.
			String urlCover = removeExtention(magazines.get(i).getTitle())
					+ ".png";
			File folder = new File(getExternalCacheDir() + "/" + urlCover);

			String urlCoverD = magazines.get(i).getCover_thumb_saved();
			File f = new File(urlCoverD);

			// Version "9999" marks issues found on storage by getLocalMagazines; if neither cover
			// file exists, they get the placeholder straight away.
			if (magazines.get(i).getVersion().equals("9999") && !f.exists()
					&& !folder.exists()) {
				Bitmap bitmapOrg = BitmapFactory.decodeResource(
						getResources(), R.drawable.noimagefull);
				bitmapOrg = Bitmap
						.createScaledBitmap(bitmapOrg, 1024, 768, false);
				mini.setImageBitmap(bitmapOrg);
				loaderMini.setVisibility(View.GONE);
			} else {
				Bitmap myBitmap = null;
				if (f.exists()) {
					myBitmap = BitmapFactory
							.decodeFile(magazines.get(i).getCover_thumb_saved());
				} else if (folder.exists()) {
					myBitmap = BitmapFactory
							.decodeFile(folder.getPath());
				}
				// Covers are stretched to a fixed 1024×768 whatever their shape, and
				// setAdjustViewBounds then sizes the view to that ratio. If no file existed the
				// bitmap is null and this call fails, sending control to the catch below.
				myBitmap = Bitmap.createScaledBitmap(myBitmap, 1024, 768, false);
				mini.setImageBitmap(myBitmap);
				loaderMini.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
					R.drawable.noimagefull);
			bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, 1024, 768, false);
			mini.setImageBitmap(bitmapOrg);
		}
		mini.setAdjustViewBounds(true);

		final TextView progress = new TextView(this);
		progress.setTypeface(typeFaceRegular);
		progress.setText("0/100 MB");
		progress.setTextColor(Utilidades.textColor);
		progress.setAlpha(0);
		// The tag is the magazine index offset by 5000, which keeps it apart from other tagged
		// views such as the preview images tagged −1 to −3.
		progress.setTag(i + 5000);

		cell.addView(price);
		cell.addView(title);
		cell.addView(miniLayout);
		cell.addView(progress);

		Handler delayPadding = new Handler();
		// Child sizes are 0 until layout, so the spinner is centred 100 ms later. Example: a
		// 400×300 cover and a 48×48 spinner give left padding 176 and top padding 126.
		delayPadding.postDelayed(new Runnable() {

			@Override
			public void run() {
				loaderMini.setPadding(mini.getWidth() / 2
						- loaderMini.getWidth() / 2, mini.getHeight() / 2
						- loaderMini.getHeight() / 2, 0, 0);
			}
		}, 100);

		if (inflateTable) {
			loaderMini.setVisibility(View.GONE);
			price.setAlpha(0);
			title.setAlpha(0);
			mini.setAlpha(0);
		} else {
			// Installed issues get the open handler and a bold title with the price hidden. Local
			// issues not yet unzipped get the unzip handler, and all others get the preview and
			// download flow.
			if (downloaded) {
				price.setAlpha(0);
				title.setTypeface(typeFaceBold);
				setViewProperties(mini, i, i, cell);
			} else if (!downloaded) {
				if (isDebug != null && isDebug) {
					setUnzipProperties(mini, i, cell);
				} else {
					setDownloadProperties(mini, i, cell);
				}
			}
		}
	}

	/*
	 * ----------------------------------------------------VIEW PROPIETIES
	 * ----------------------------------------------------
	 */
	private void setViewProperties(ImageView image, int i, final int i2,
			LinearLayout linearVertical) {

		// One dialog builder per cell; each tap that finds a newer version sets its buttons again
		// before showing it.
		final AlertDialog.Builder alertVersion = new AlertDialog.Builder(this,
				R.style.dialog_light);

		final String nameMag = removeExtention(magazines.get(i).getZip());

		// Server issues, whose url starts with "http" (which also covers "https"), are installed
		// in the cache folder named by the zip without its extension. Local issues open straight
		// from their own path.
		String urlCheck = magazines.get(i).getUrl();
		String urlUnzip;
		if (urlCheck.substring(0, 5).equals("https")
				|| urlCheck.substring(0, 4).equals("http")) {
			urlUnzip = getExternalCacheDir() + "/" + nameMag;
		} else {
			urlUnzip = urlCheck;
		}
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!downloading) {

					// The version key is the folder name plus ".zip_Version", matching what
					// doAfterUnzip writes for "<name>.zip". A "<name>.button" archive is looked up
					// under ".button_Version". Missing keys read as -1.
					int ultimaPosicion = urlUnzip.lastIndexOf('/');
					String nameZip = urlUnzip.substring(ultimaPosicion + 1,
							urlUnzip.length());
					String magVersion = nameZip + ".zip_Version";

					SharedPreferences settings2 = getSharedPreferences(
							PREFS_NAME, MODE_PRIVATE);
					int numVersion = settings2.getInt(magVersion, -1);
					if (numVersion == -1) {
						magVersion = nameZip + ".button_Version";
						numVersion = settings2.getInt(magVersion, -1);
					}

					// A stored version different from the server's, other than the local marker
					// 9999, offers a re-download. Example: stored 3 with server "4" asks first;
					// stored 4 opens at once.
					if (numVersion != Integer.parseInt(magazines.get(i)
							.getVersion())
							&& Integer.parseInt(magazines.get(i)
									.getVersion()) != 9999) {

						alertVersion.setTitle("Bütton");
						alertVersion
								.setMessage("A new version of this issue is available, do you want to download it?");

						alertVersion.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										// The installed folder is deleted before the new download,
										// so unzipping starts from an empty place.
										File file = new File(urlUnzip);
										DeleteRecursive(file);

										DownloadFromUrl(magazines.get(i2));

									}
								});

						alertVersion.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										openMag(urlUnzip, i);

									}
								});
						alertVersion.show();
					} else {
						openMag(urlUnzip, i);
					}

				}
			}
		});
	}

	/**
	 * For an archive found on storage, a tap unzips it into the folder that holds it and then
	 * rebuilds the grid. The rebuild happens as soon as the unzip task is started, before
	 * extraction ends.
	 */
	private void setUnzipProperties(ImageView image, final int i,
			LinearLayout linearVertical) {

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!downloading) {
					String urlZip = magazines.get(i).getUrl();
					String urlUnzip = urlZip.substring(0,
							urlZip.lastIndexOf("/"))
							+ "/";
					afterDownloadFileBackground(urlZip, urlUnzip);
					refreshMagazines(null);
				}
			}
		});
	}

	private void setDownloadProperties(final ImageView image,
			final int magIndex, LinearLayout linearVertical) {
				
		// The preview panel is built once per cell when the grid is built; taps only attach it.
		final RelativeLayout previewLayout = setPreviewView(magazines.get(magIndex),magIndex);
		
		final ImageView delete = new ImageView(this);
		delete.setImageResource(R.drawable.close);

		// The close button sits one top-bar height in from the right and top edges, centred on
		// that point. Its id is 654321 plus the index, so the preview's Download button can find
		// and remove it.
		int topBarHeight = Utilidades.getTopBarHeight(this);
		delete.setX(_screenSize.x - topBarHeight
				- (delete.getDrawable().getIntrinsicWidth() / 2));
		delete.setY(topBarHeight - (delete.getDrawable().getIntrinsicHeight() / 2));
		delete.setId(654321 + magIndex);

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!downloading) {
					
					// The scroll offset is saved so the rebuild after closing the preview returns
					// to the same place.
					actualScrollY = mainScroll.getScrollY();

					// Clearing the listeners on main's direct children stops the views under the
					// preview from reacting while it covers them.
					int childCount = main.getChildCount();
					for(int i = 0; i < childCount; i++){
						main.getChildAt(i).setOnClickListener(null);
					}
					
					delete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Closing hides the panel, and the rebuild a moment later throws away
							// this panel and button and attaches fresh click handlers to every
							// cell.
							delete.setAlpha(0);
							previewLayout.setVisibility(View.GONE);
							Handler delayRefresh = new Handler();

							// Rebuild the menu, which scrolls back to the saved position
							delayRefresh.postDelayed(new Runnable() {

								@Override
								public void run() {
									refreshMagazines(null);
								}
							}, 1);
						}
					});
					
					delete.setAlpha(1);
					main.addView(previewLayout);
					main.addView(delete);
				}				
			}
		});
	}

	/**
	 * Builds the full-screen preview panel for one issue: price, title, summary, a Download
	 * button, and a horizontal strip of three preview images between arrows. The panel is inset by
	 * the top-bar height on each side; with a 1280×800 screen and a 64 px bar it is 1152×672 at
	 * (64, 64).
	 */
	private RelativeLayout setPreviewView(final MagazineXML aMag, final int magIndex){
		RelativeLayout previewLayout = new RelativeLayout(this);
		previewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		previewLayout.setBackgroundColor(Utilidades.backgroundColorTransparent);

		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/ReplicaRegular.otf");
		Typeface typeFaceBold = Typeface.createFromAsset(getAssets(),"fonts/ReplicaBold.otf");
		
		LinearLayout infoLayout = new LinearLayout(this);
		int topBarHeight = Utilidades.getTopBarHeight(this);
		infoLayout.setY(topBarHeight);
		infoLayout.setX(topBarHeight);
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setBackgroundResource(R.drawable.backgroundrepeat);		
		infoLayout.setLayoutParams(new ViewGroup.LayoutParams(_screenSize.x - (topBarHeight * 2),_screenSize.y - (topBarHeight*2)));
		
		TextView price =  new TextView(this);
		price.setText("FREE");
		price.setPadding(topBarHeight, topBarHeight/2, 0, 0);
		price.setTextColor(Utilidades.textColor);
		price.setTypeface(typeFaceBold);
		infoLayout.addView(price);
		
		TextView title =  new TextView(this);
		title.setText(aMag.getTitle());
		title.setPadding(topBarHeight, Utilidades.convertDipToPixels(5, this), 0, 0);
		title.setTextColor(Utilidades.textColor);
		title.setTypeface(typeFace);
		infoLayout.addView(title);
		
		TextView description =  new TextView(this);
		description.setText(aMag.getSummary());
		description.setMaxWidth(Utilidades.convertDipToPixels(280,this));
		description.setPadding(topBarHeight, Utilidades.convertDipToPixels(25, this), 0, 0);
		description.setTextColor(Utilidades.textColor);
		description.setTypeface(typeFace);
		infoLayout.addView(description);
		
		// Invisible text used only as vertical space between the summary and the button.
		TextView espacio =  new TextView(this);
		espacio.setText("ESPACIO TRANSPARENTE");
		espacio.setTextSize(14);
		espacio.setAlpha(0);
		espacio.setTypeface(typeFace);
		infoLayout.addView(espacio);
		
		TextView download = new TextView(this);
		download.setText("Download");
		download.setX(topBarHeight);
		download.setTypeface(typeFace);
		download.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		download.setBackgroundResource(R.drawable.buttonback);
		download.setTextColor(Utilidades.textMenuColor);
		download.setGravity(Gravity.CENTER);
		// Download checks connectivity first, then removes the panel and, by its id, the close
		// button, whatever the connection result.
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				checkConnectionAndDownload(magIndex);
				
				main.removeView(previewLayout);
				main.removeView(findViewById(magIndex + 654321));
			}
		});
		infoLayout.addView(download);
		
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.setPadding(0, Utilidades.convertDipToPixels(25, this), 0, 0);
		scroll.setHorizontalScrollBarEnabled(false);
		
		LinearLayout scrollLayout = new LinearLayout(this);
		scrollLayout.setGravity(Gravity.START);
		scrollLayout.setPadding(topBarHeight,0,topBarHeight,topBarHeight/2);		
		scrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		scrollLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView leftArrow = new ImageView(this);
		leftArrow.setImageResource(R.drawable.leftarrow);
		scrollLayout.addView(leftArrow);
		
		// The preview views come from previewImagesList rather than being created here, so
		// savePreviewImages can still update them once shown. Each is tagged −1 to −3 by position.
		List<ImageView> previewsImages = previewImagesList.get(magIndex);
		Bitmap myBitmap;
		for(int i = 1; i < 4;i++){
			ImageView image = previewsImages.get(i-1);
			image.setTag(-i);
			if(i == 1){
				// A saved preview file is decoded; until savePreviewImages records a path, the
				// placeholder is shown.
				if(aMag.getPreviewImage1Saved()!= null){
					myBitmap = BitmapFactory.decodeFile(aMag.getPreviewImage1Saved());
					image.setImageBitmap(myBitmap);
				}else{
					image.setImageResource(R.drawable.noimagefull);
				}
				
				image.setAdjustViewBounds(true);
				image.setLayoutParams(new ViewGroup.LayoutParams(Utilidades.convertDipToPixels(410, this),Utilidades.convertDipToPixels(308, this)));
				image.setPadding(Utilidades.convertDipToPixels(10, this), Utilidades.convertDipToPixels(10, this), Utilidades.convertDipToPixels(20, this), 0);
			}else if(i == 2){
				if(aMag.getPreviewImage2Saved()!=null){
					myBitmap = BitmapFactory.decodeFile(aMag.getPreviewImage2Saved());
					image.setImageBitmap(myBitmap);
				}else{
					image.setImageResource(R.drawable.noimagefull);
				}
				
				image.setAdjustViewBounds(true);
				image.setLayoutParams(new ViewGroup.LayoutParams(Utilidades.convertDipToPixels(410, this),Utilidades.convertDipToPixels(308, this)));
				image.setPadding(0, Utilidades.convertDipToPixels(10, this), Utilidades.convertDipToPixels(20, this), 0);
			}else if(i == 3){
				if(aMag.getPreviewImage3Saved() != null){
					myBitmap = BitmapFactory.decodeFile( aMag.getPreviewImage3Saved());
					image.setImageBitmap(myBitmap);
				}else{
					image.setImageResource(R.drawable.noimagefull);
				}
				
				image.setAdjustViewBounds(true);
				image.setLayoutParams(new ViewGroup.LayoutParams(Utilidades.convertDipToPixels(410, this),Utilidades.convertDipToPixels(308, this)));
				image.setPadding(0, Utilidades.convertDipToPixels(10, this), Utilidades.convertDipToPixels(10, this), 0);
			}
			// These views are shared by every panel built for this issue, and a view can have only
			// one parent. A view still attached to an earlier panel's strip is therefore detached
			// before being added.
			if(image.getParent() == null){
				scrollLayout.addView(image);
			}else{
				((LinearLayout) image.getParent()).removeView(image);
				scrollLayout.addView(image);
			}
			
		}

		ImageView rightarrow = new ImageView(this);
		rightarrow.setImageResource(R.drawable.rightarrow);
		scrollLayout.addView(rightarrow);
		
		scroll.addView(scrollLayout);
		infoLayout.addView(scroll);
		
		previewLayout.addView(infoLayout);
		return previewLayout;
	}
	
	/**
	 * On Wi-Fi the download starts at once; on mobile data the user is asked first; with no
	 * connection an alert is shown. isConnected refreshes _hasWIFI before it is read here.
	 */
	private void checkConnectionAndDownload(int magIndex) {
		Boolean isConnected = isConnected(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.dialog_light);
				if (isConnected) {
					if(_hasWIFI){					
						_downloadingMagNum = magIndex;
						DownloadFromUrl(magazines.get(magIndex));
					} else{
						_downloadingMagNum = magIndex;
						alert.setTitle("Bütton");
						alert.setMessage("Download Magazine with 3G. Are you sure?");
				
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							DownloadFromUrl(magazines.get(magIndex));
							}
							});
				
							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});
				
							alert.show();
						}
					}else{
						alert.setTitle("Bütton");
						alert.setMessage("You are not connected to internet, please check your connection");
				
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface arg0, int arg1){
							}
							});
					alert.show();
					}
		
	}
	
	/*
	 * --------------------------------------------------- VIEW PROPIETIES
	 * ----------------------------------------------------
	 */

	/*
	 * ----------------------------------------------------OPEN MAG
	 * ----------------------------------------------------
	 */
	private void openMag(String urlUnzip, int indice) {

		// The loading overlay stays visible while the reader starts and is hidden again in
		// onResume.
		loadingBackground.setAlpha(1);
		loading.setAlpha(1);

		/* Start the next Activity */
		Intent intent = new Intent(this, MainScrollActivity.class);
		// Extras passed to the reader: the unzipped folder path, title, summary, issue id and
		// summary page.
		MagazineXML aMag = magazines.get(indice);

		Bundle b = new Bundle(); // Create a new Bundle
		b.putString("url", urlUnzip);

		String titleMagazine = aMag.getTitle();
		b.putString("magName", titleMagazine);

		String summaryMagazine = aMag.getSummary();
		b.putString("magSummary", summaryMagazine);

		b.putString("issueId", aMag.getMagazineID());
		
		b.putInt("SummaryPage",aMag.getSummaryPage());

		intent.putExtras(b);

		// If starting the reader fails, the error is printed and no open is counted.
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

		} catch (Exception e) {
			System.out.println("ERROR no se ha encontrado la magazine");
			return;
		}

		// Only numeric issue ids are counted as an open; other ids throw and are ignored.
		try {

			int id = Integer.parseInt(aMag.getMagazineID());
			estadisticas.updateIssueStat(id, false, true, false, false);

		} catch (Exception e) {

		}
	}

	/**
	 * Opens url in an animated WebViewNavigator added on top of main; the next rebuild replaces
	 * the layout and drops it.
	 */
	private void getWebViewer(String url) {

		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/ReplicaRegular.otf");

		WebViewNavigator navegador = new WebViewNavigator(this, _screenSize,typeFace, url);		
		Animation animation = AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.browseranimation);
		animation.setStartOffset(0);
		navegador.startAnimation(animation);
		main.addView(navegador);
	}

	/**
	 * Both items carry the id of the view that opened the menu; onContextItemSelected tells them
	 * apart by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Made with Bütton");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Delete issues");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Delete all issues");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle() == "Delete all issues") {
			Toast.makeText(this, "Deleting all issues", Toast.LENGTH_SHORT)
					.show();
			deleteAllIssues();
			return true;
		} else if (item.getTitle() == "Delete issues") {

			// Collects the title and zip of each issue whose cache folder exists into one flat
			// list; two installed issues give [title1, zip1, title2, zip2]. A null issue list
			// gives an empty list.
			ArrayList<String> magZip = new ArrayList<String>();
			for (int i = 0; magazines != null && i < magazines.size(); i++) {
				String magName = removeExtention(magazines.get(i).getZip());
				File folder = new File(getExternalCacheDir() + "/" + magName);
				if (folder.exists()) {
					magZip.add(magazines.get(i).getTitle());
					magZip.add(magazines.get(i).getZip());
				}
			}

			/* Start the next Activity */
			Intent intent = new Intent(this, DeleteMagsActivity.class);

			Bundle b = new Bundle(); // Create a new Bundle
			b.putStringArrayList("magZips", magZip);

			intent.putExtras(b);

			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			} catch (Exception e) {
			}

			return true;
		} else {
			return false;
		}

	}

	/**
	 * Registers and opens the context menu in one step, so a plain tap on Preferences shows it.
	 */
	public void funcionIniciarContextMenuParaPreferencias(View v) {
		// registrar un menu contextual
		registerForContextMenu(v);
		openContextMenu(v);
	}

	public void deleteAllIssues() {
		// With no issue listed there is none to delete.
		if (magazines == null) {
			return;
		}
		// Each installed issue found in the cache is deleted and the grid is rebuilt after each
		// deletion, so with three installed issues it is rebuilt three times.
		for (MagazineXML aMag : magazines) {
			String magName = removeExtention(aMag.getZip());
			File folder = new File(getExternalCacheDir() + "/" + magName);
			if (folder.exists()) {
				deleteIssue(this, folder, aMag.getZip());
				
				refreshMagazines(null);
			}
		}
	}

	/**
	 * Removes a downloaded issue's folder and its records in MyPrefsFile.
	 */
	static void deleteIssue(Context context, File folder, String zip) {
		// DeleteRecursive acts only on directories; the preference edits below run either way.
		DeleteRecursive(folder);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// The downloaded flag is cleared, and the keys named by the folder path and by that path
		// plus "pages" are removed. The version key is set to -1 so a later download is not taken
		// as current.
		editor.putBoolean(zip, false);
		editor.remove(folder.getAbsolutePath()).commit();
		editor.remove(folder.getAbsolutePath() + "pages").commit();

		// The version key name follows the same rule as setViewProperties: folder ".../issue"
		// gives "issue.zip_Version".
		int ultimaPosicion = folder.getAbsolutePath().lastIndexOf('/');
		String nameZip = folder.getAbsolutePath().substring(ultimaPosicion + 1,folder.getAbsolutePath().length());
		String magVersion = nameZip + ".zip_Version";
		editor.putInt(magVersion, -1);

		editor.commit();
	}
	
	/**
	 * Builds the translucent top bar, with a Preferences button, a Login or Logout button in
	 * viewer mode, and a logo text or image on the left.
	 */
	public RelativeLayout getTopBar() {
		RelativeLayout top = new RelativeLayout(this);

		top.setBackgroundColor(Utilidades.topColor);
		top.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utilidades.getTopBarHeight(this)));
		top.setAlpha(0.9f);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		// The button group is placed from the right edge; viewer mode leaves 270 dp instead of 170
		// dp to make room for the login button.
		if (Utilidades.isViewer) {
			buttons.setX(_screenSize.x
					- Utilidades.convertDipToPixels(270, this));
		} else {
			buttons.setX(_screenSize.x
					- Utilidades.convertDipToPixels(170, this));
		}

		top.addView(buttons);

		TextView prefs = new TextView(this);
		prefs.setText("Preferences");
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/ReplicaRegular.otf");
		prefs.setTypeface(typeFace);
		prefs.setBackgroundResource(R.drawable.buttonback);
		prefs.setTextColor(Utilidades.textMenuColor);
		prefs.setGravity(Gravity.CENTER);
		registerForContextMenu(prefs);
		prefs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				funcionIniciarContextMenuParaPreferencias(v);
			}
		});

		buttons.addView(prefs);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The saved "login" flag decides which label and action the viewer button starts with.
		// After logout the label reads Login while the listener keeps its logout action until the
		// rebuild that logout's connection triggers.
		boolean logged = settings.getBoolean("login", false);
		if (Utilidades.isViewer) {

			final TextView log = new TextView(this);
			log.setTypeface(typeFace);
			log.setBackgroundResource(R.drawable.buttonback);
			log.setTextColor(Utilidades.textMenuColor);
			log.setGravity(Gravity.CENTER);

			if (!logged) {

				log.setText("Login");
				log.setClickable(true);
				log.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						login();
					}
				});

			} else {

				log.setText("Logout");
				log.setClickable(true);

				log.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("login", false);
						editor.commit();
						logout();
						log.setText("Login");
					}
				});
			}

			buttons.addView(log);
		}
		// With no logo frame size the logo text is shown; otherwise the logo drawable is sized to
		// logoFrame in dp.
		if (Utilidades.logoFrame == null) {
			TextView logoText = new TextView(this);
			logoText.setText(Utilidades.logoText);
			logoText.setTextColor(Utilidades.textColor);
			logoText.setX(Utilidades.convertDipToPixels(70, this));
			logoText.setTypeface(typeFace);
			logoText.setTextSize(25);

			top.setGravity(Gravity.CENTER_VERTICAL);

			top.addView(logoText);
		} else {
			ImageView menuLogo = new ImageView(this);
			menuLogo.setBackgroundResource(R.drawable.logo_menu);
			menuLogo.setLayoutParams(new ViewGroup.LayoutParams(
					Utilidades.convertDipToPixels(Utilidades.logoFrame.x, this),
					Utilidades.convertDipToPixels(Utilidades.logoFrame.y, this)));
			menuLogo.setX(Utilidades.convertDipToPixels(70, this));

			top.setGravity(Gravity.CENTER_VERTICAL);

			top.addView(menuLogo);
		}

		return top;
	}

	/*
	 * -------------------------------------------------CONNECTIONS
	 * -------------------------------------------------
	 */

	private void connect() {

		// Runs on the Connection background thread, so view work is left to refreshMagazines and
		// to runOnUiThread calls. The network request, autologin, zip cleanup and the local scan
		// run in that order.
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// Allows three seconds to connect and five to wait for data. A timeout ends in the
			// IOException handler with the list unchanged.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			String resolution = "0";

			// Every branch leaves the resolution value at "0".
			if (_screenSize.x >= 2048) {
				resolution = "0";
			} else if (_screenSize.y >= 2048) {
				resolution = "0";
			}

			List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);
			HttpPost httppost = new HttpPost(Utilidades.apiURL+"issues/");

			postValues.add(new BasicNameValuePair("tk","YOUR_API_TOKEN"));

			postValues.add(new BasicNameValuePair("rt", resolution));
			postValues.add(new BasicNameValuePair("device", "android"));
			
			httppost.setEntity(new UrlEncodedFormEntity(postValues));

			// execute HTTP post request
			HttpResponse response = client.execute(httppost);

			// The body is turned back into bytes as ISO-8859-1 and decoded as UTF-8, so UTF-8 text
			// that was read as Latin-1 gets its accented characters back.
			String ret = EntityUtils.toString(response.getEntity());
			String traduction = new String(ret.getBytes("8859_1"), "utf-8");

			// Write Issues.xml to cache
			write2File("Issues.xml", traduction);

			// Parse the file
			StringReader myStringReader = new StringReader(traduction);
			// Appending to an existing list keeps earlier entries at their indexes, which the
			// cover and preview lists rely on.
			MagazineXMLParser parser = new MagazineXMLParser(myStringReader);
			if (magazines != null) {
				// An issue already listed is not listed again
				for (MagazineXML aMag : parser.parse()) {
					boolean listed = false;
					for (MagazineXML mag : magazines) {
						listed = listed || mag.getZip().equals(aMag.getZip());
					}
					if (!listed) {
						magazines.add(aMag);
					}
				}
			} else {
				magazines = parser.parse();
			}

			// previewImagesList only grows, by three views per new issue, so its indexes keep
			// matching magazines.
			for (int i = previewImagesList.size(); i < magazines.size(); i++) {
				List<ImageView> imagesPreview = new ArrayList<ImageView>();
				for (int j = 0; j < 3; j++) {
					imagesPreview.add(new ImageView(this));
				}
				previewImagesList.add(imagesPreview);
			}

			/* Download every cover to cache and set up next */
			new Thread(new Runnable() {
				// Covers and previews are fetched on their own thread, so Connection can finish
				// and the grid appears first with placeholders and spinners.
				public void run() {

					downloadImage2Cache();
				}
			}).start();
		} catch (ClientProtocolException e1) {
			Log.d("HTTPCLIENT", e1.getLocalizedMessage());
		} catch (IOException e1) {
			Log.d("HTTPCLIENT", e1.getLocalizedMessage());
		}

		/* If autologin, retry the connection */
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With a saved login, the first connect reloads once with the stored credentials if they
		// differ from the current ones. _entry is cleared first so the nested call cannot repeat
		// this.
		if (settings.getBoolean("login", false) && _entry) {
			_entry = false;
			if (!_user.equals(settings.getString("user", ""))) {
				_user = settings.getString("user", "");
				_pass = settings.getString("pass", "");
				connect();
			}
		}

		/* Delete the zip file of every magazine from the cache */
		if (magazines != null) {
			// This targets archives left in the cache, for example by a download that failed
			// midway. Unzipped folders have no extension, so they are not matched.
			int magazinesSize = magazines.size();
			for (int i = 0; i < magazinesSize; i++) {
				deleteZips(i);
			}
		}

		/* Check downloaded magazines */
		if (_checkLocalMags) {
			// Cache folders are added as unzipped issues; in viewer mode, archives in the external
			// folder are added as zips to unzip.
			File folder = new File(getExternalCacheDir() + "/");
			getLocalMagazines(folder, false);
			if (Utilidades.isViewer) {
				File folder2 = new File(
						Environment.getExternalStorageDirectory()
								+ "/GreenBox");
				getLocalMagazines(folder2, true);
			}
			_checkLocalMags = false;
		}
	}

	/*
	 * ------------------------------------CONNECTIONS
	 * WRITE/DELETE--------------------------------
	 */

	public void downloadImage2Cache() {

		// For each issue, fetches its cover into the cache as "<zip name>.png" unless that file
		// exists, shows it in the grid, records the saved path, and then fetches the previews. The
		// count is read once, so issues added to the list later are not handled by this run.
		int i = 0;
		File folder = new File(getExternalCacheDir() + "/");
		InputStream in = null;
		int magazinesSize = magazines.size();
		for (i = 0; i < magazinesSize; i++) {
			try {
				String nameMag = removeExtention(magazines.get(i).getZip());
				final File file = new File(folder, nameMag + ".png");

				if (!file.exists()) {

					in = OpenHttpConnection(magazines.get(i).getCover_thumb());

					// OpenHttpConnection returns null for a non-200 answer or a connection error,
					// so the bitmap is null in those cases and nothing is written.
					final Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);

					// A cover the server does not give leaves the placeholder
					if (bitmap != null) {
						// Save bitmap
						OutputStream fOut = new FileOutputStream(file);
						// The cover is stored in JPEG format at quality 85 although the file name
						// ends in ".png"; BitmapFactory reads it either way.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
						fOut.close();
						final int aux = i;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Stuff that updates the UI. A menu not built yet takes the cover
								// from its file.
								if (aux < coversList.size()) {
									// Runs on the UI thread; the size check keeps the index within
									// the cover views built so far.
									coversList.get(aux).setImageBitmap(Bitmap.createScaledBitmap(bitmap, 1024, 768, false));
									coverLoadersList.get(aux).setVisibility(View.GONE);
								}
							}
						});
					}
				}

				// The saved path is set even when no cover was fetched; addMag2Menu checks that
				// the file exists before using it.
				magazines.get(i).setCover_thumb_saved(file.getPath());

				if (in != null) {
					in.close();
				}

				// An IOException for one issue skips its remaining steps, previews included, and
				// the loop moves on to the next issue.
				savePreviewImages(folder, magazines.get(i), i);

			} catch (IOException e1) {
				System.out.println("ERROR DOWNLOADIMAGE!!");
			}
		}
	}

	/**
	 * Fetches previews 1 to 3 for issue m into "<zip name>Preview<n>.png" in the cache unless the
	 * file exists, records each saved path on the issue, and posts the bitmap to the shared
	 * preview view. A preview that cannot be fetched throws, is caught, and skips only that
	 * preview, so its saved path stays unset and the panel shows the placeholder.
	 */
	public void savePreviewImages(File folder, MagazineXML aMag, final int m) {
		for (int i = 1; i < 4; i++) {
			try {
				InputStream in = null;
				Bitmap bitmap = null;
				final Bitmap auxBitmap;
				final File file = new File(folder,removeExtention(aMag.getZip())+ "Preview" + i + ".png");
				if (!file.exists()) {

					if (i == 1) {
						in = OpenHttpConnection(aMag.getPreviewImage1());
					} else if (i == 2) {
						in = OpenHttpConnection(aMag.getPreviewImage2());
					} else if (i == 3) {
						in = OpenHttpConnection(aMag.getPreviewImage3());
					}
					bitmap = in == null ? null : BitmapFactory.decodeStream(in);
					if (bitmap == null) {
						throw new IOException("No preview " + i + " of " + aMag.getZip());
					}
					// Save bitmap
					OutputStream fOut = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
					fOut.flush();
					fOut.close();
				}
				// When the file already existed nothing was fetched and the posted bitmap is null;
				// setPreviewView decodes the saved file itself when a panel is built.
				auxBitmap = bitmap;
				if(i == 1){
					aMag.setPreviewImage1Saved(file.getPath());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stuff that updates the UI
							previewImagesList.get(m).get(0).setImageBitmap(auxBitmap);
						}
					});	
				}else if(i == 2){
					aMag.setPreviewImage2Saved(file.getPath());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stuff that updates the UI
							previewImagesList.get(m).get(1).setImageBitmap(auxBitmap);
						}
					});	
				}else if(i == 3){
					aMag.setPreviewImage3Saved(file.getPath());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stuff that updates the UI
							previewImagesList.get(m).get(2).setImageBitmap(auxBitmap);
						}
					});					
				}			
			} catch (IOException e) {
				
			} 							
		}
	}
	
	/**
	 * Adds an issue for each entry in folder that is not already listed. The listing is read
	 * before the folder is created, so a folder that did not exist yields no entries on this call.
	 */
	public void getLocalMagazines(File folder, boolean zip) {
		File[] files = folder.listFiles();

		if (!folder.exists()) {
			folder.mkdir();
		}

		if (folder.exists() && files != null) {
			for (File file : files) {

				boolean founded = false;
				String nameFile = file.getName();

				// Check if this magazine is already the list
				if (magazines != null) {
					// Entries are matched to listed issues by name, compared with the zip name
					// minus its extension.
					for (MagazineXML mag : magazines) {
						String nameMag = removeExtention(mag.getZip());
						if (nameFile.equals(nameMag)) {
							founded = true;
						}
					}
				} else {
					magazines = new ArrayList<MagazineXML>();
				}

				// Names without a period count as folders ("EXTENSION"). Only those and ".zip"
				// files pass, which leaves out cached covers, previews and Issues.xml.
				int point = nameFile.lastIndexOf('.');
				String extension = "EXTENSION";
				if (point != -1) {
					extension = nameFile.substring(point);
				}

				// If is a new magazine add this
				if (!founded && !nameFile.equals("__MACOSX")
						&& !nameFile.equals("Issues.xml")
						&& (extension.equals("EXTENSION") || extension
								.equals(".zip")) && !nameFile.equals("ButtonView")) {

					MagazineXML magazineActual = new MagazineXML();

					nameFile = removeExtention(nameFile);

					// The issue id is taken from the cached Issues.xml when a listed zip matches
					// the name; otherwise the name itself is used.
					String idMag = checkMag2XML(nameFile);
					if (idMag.equals("")) {
						idMag = nameFile;
					}

					// Archives from external storage get a double ".zip.zip", so the double
					// extension removal in addMag2Menu recovers the plain name: file "issue.zip"
					// becomes name "issue" and zip "issue.zip.zip".
					if (zip) {
						magazineActual.setMagazineID(idMag);
						magazineActual.setZip(nameFile + ".zip.zip");
					} else {
						magazineActual.setMagazineID(idMag);
						magazineActual.setZip(nameFile + ".zip");
					}

					// Version "9999", the debug flag and the summary "OFFLINE" mark local issues.
					// The grid gives them the unzip or open flow without version prompts, and
					// login and logout use the summary to remove them.
					magazineActual.setVersion("9999");
					magazineActual.setIsDebug(true);
					magazineActual.setMagazine(" ");
					magazineActual.setTitle(nameFile);
					magazineActual.setUrl(file.getPath());
					magazineActual.setDate("OFFLINE");

					/* Check cover thumb */
					String coverPath = file.getPath() + "/cover_thumb.png";
					// Prefers a cover_thumb.png inside an unzipped folder and otherwise uses the
					// sibling "<path>.png". For example, a missing ".../issue/cover_thumb.png"
					// falls back to ".../issue.png", the file downloadImage2Cache writes.
					File coverFile = new File(coverPath);
					if (!coverFile.exists()) {
						int ultimaPosicion = coverPath.lastIndexOf('/');
						String nameZip = coverPath.substring(0, ultimaPosicion);
						coverPath = nameZip + ".png";
					}

					magazineActual.setCover_thumb(coverPath);
					magazineActual.setCover_thumb_saved(coverPath);
					magazineActual.setSummary("OFFLINE");
					magazines.add(magazineActual);
				}
			}
		} else {
			System.out.println("No se ha encontrado la carpeta Button en sdCard "
							+ folder);
		}
	}

	/**
	 * Opens a GET request with redirects followed and returns the body stream only for HTTP 200.
	 * Any other status, or an error while connecting, returns null, which callers treat as no
	 * image; a malformed URL throws before the try.
	 */
	private InputStream OpenHttpConnection(String urlString)
			throws IOException {
		InputStream in = null;
		int response = -1;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		// A non-HTTP URL only prints a message here; the cast below then fails and is caught, so
		// null is returned.
		if (!(conn instanceof HttpURLConnection)) {
			System.out.println("Not an HTTP connection!!");
		}

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception e) {
			System.out.println("ERROR OPEN HTTP CONNECTION!!");
		}

		return in;
	}

	/**
	 * The current download task, kept so the Cancel button in its own dialog can cancel it.
	 */
	DownloadFile downloadFile;

	/**
	 * zipName is set before execute so the dialog, the cancel handler and unzipMag all use the
	 * archive name. The parameters are the download URL and the file name to write in the cache.
	 */
	public void DownloadFromUrl(MagazineXML magazine) {

		downloadFile = new DownloadFile();
		downloadFile.zipName = magazine.getZip();
		downloadFile.execute(magazine.getUrl(), magazine.getZip());
	}

	/**
	 * Runs connect() in the background and rebuilds the grid on the UI thread once it returns; the
	 * cover thread it starts may still be running.
	 */
	private class Connection extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			connect();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			refreshMagazines(result);
		}
	}

	/**
	 * Downloads one issue archive into the cache with a progress dialog counted in whole
	 * megabytes, then hands it to unzipMag. Cancel removes the partial file and clears the
	 * downloaded flag.
	 */
	class DownloadFile extends AsyncTask<String, String, Boolean> {

		private ProgressDialog progressDialog;
		private int maxprogress;
		private String zipName = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(MenuActivity.this);
			progressDialog.setTitle("GreenBox");
			progressDialog.setIcon(R.drawable.ic_launcher);
			progressDialog.setMessage("Downloading Issue... Please wait");
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be dismissed with Back, so the Cancel button is the only way out
			// during a download.
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					"Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							downloading = false;
							// After cancel(true), AsyncTask does not call onPostExecute, so
							// cleanup happens here: the partial file is deleted, the flag cleared,
							// the grid rebuilt, and a cancelled download counted for a numeric id.
							downloadFile.cancel(true);

							String folder = getExternalCacheDir() + "/"
									+ zipName;
							File f = new File(folder);
							f.delete();

							SharedPreferences settings = getSharedPreferences(
									PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean(zipName, false);
							editor.commit();

							refreshMagazines(null);
							int id = -1;
							// Looks up the issue by zip name; the last match with a numeric id
							// wins, and -1 means no stats are sent.
							int magazinesSize = magazines.size();
							for (int i = 0; i < magazinesSize; i++) {
								if (magazines.get(i).getZip().equals(zipName)) {
									try {
										id = Integer.parseInt(magazines.get(i)
												.getMagazineID());
									} catch (Exception e) {
										/* No ID */
									}
								}
							}

							if (id != -1) {
								try {
									estadisticas.updateIssueStat(id, false,
											false, true, false);

								} catch (Exception e) {

								}
							}
							dialog.dismiss();
						}
					});
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... aurl) {
			int count = 0;

			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// Progress is measured in MB
				maxprogress = (conexion.getContentLength()) / 1048576;
				// The length is in whole MB by integer division: 52,428,800 bytes gives 50.
				// Anything under 1 MB, or an unknown length of −1, gives 0.
				progressDialog.setMax(maxprogress);

				// Input stream to read the file
				InputStream input = new BufferedInputStream(url.openStream());
				// Output stream to write the file
				OutputStream output = new FileOutputStream(
						getExternalCacheDir() + "/" + aurl[1]);

				// Copies in 1 KB chunks and publishes the running total in whole MB after each
				// chunk.
				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) > 0) {
					total += count;
					// publishing the progress....
					publishProgress("" + (int) (byteToMB(total)));
					output.write(data, 0, count);
				}

				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				// Any failure prints its trace and returns false.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Below the maximum, the bar shows "x MB / y MB"; once the total reaches the maximum,
			// the dialog switches to a spinner labelled INSTALLING. With a maximum of 50, 49 shows
			// the bar and 50 the spinner; with a maximum of 0, the first update already switches.
			if (Integer.parseInt(progress[0]) < maxprogress) {
				progressDialog.setProgress(Integer.parseInt(progress[0]));
				progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
			} else {
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setProgressNumberFormat("INSTALLING");
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog.isShowing()) {
				progressDialog.hide();
				progressDialog.dismiss();
				progressDialog = null;
			}

			// unzipMag runs only after a successful download, and it returns true. The failure
			// branch below is therefore taken when the download itself failed.
			Boolean resultUnzip = result && unzipMag();
			refreshMagazines(null);
			downloading = false;
			// A failed download clears the flag, rebuilds the grid, and counts a failure for a
			// numeric id.
			if (!resultUnzip) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME,
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(zipName, false);
				editor.commit();

				refreshMagazines(null);
				int id = -1;
				for (int i = 0; i < magazines.size(); i++) {
					if (magazines.get(i).getZip().equals(zipName)) {
						try {
							id = Integer.parseInt(magazines.get(i)
									.getMagazineID());
						} catch (Exception e) {
							/* No ID */
						}
					}
				}

				if (id != -1) {
					try {
						estadisticas.updateIssueStat(id, false, false, false,
								true);
					} catch (Exception e) {

					}
				}
			}
		}

		/**
		 * Whole megabytes, rounded down: 1,572,864 bytes gives 1.
		 */
		public long byteToMB(long byteTransform) {
			long mb = 1024 * 1024;
			return byteTransform / mb;
		}

		/**
		 * Marks the issue downloaded before extraction starts; UnzipMag clears the flag again if
		 * extraction fails. Names that manualZip accepts are read from a subfolder of the cache,
		 * and all others from the cache root.
		 */
		private Boolean unzipMag() {

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(zipName, true);
			editor.commit();

			String urlZip;
			String urlUnzip;
			String name = manualZip(zipName);
			if (name != null) {
				urlZip = getExternalCacheDir() + "/GreenBox/" + name;
				urlUnzip = getExternalCacheDir() + "/GreenBox/";
			} else {
				urlZip = getExternalCacheDir() + "/" + zipName;
				urlUnzip = getExternalCacheDir() + "/";
			}

			afterDownloadFileBackground(urlZip, urlUnzip);

			return true;
		}
	}

	/**
	 * Makes sure the target folder exists, creating only one level with mkdir, then starts
	 * UnzipMag. It returns at once, before extraction.
	 */
	public void afterDownloadFileBackground(String urlZip, String urlUnzip) {
		File fileUnzip = new File(urlUnzip);
		if (!fileUnzip.exists()) {
			fileUnzip.mkdir();
		}
		UnzipMag unzipMagTask = new UnzipMag();
		unzipMagTask.execute(urlZip, urlUnzip);
	}

	/*
	 * Returns the name without its last extension when exactly one more
	 * extension remains (e.g. "name.zip.zip" gives "name.zip"), otherwise null.
	 */
	private String manualZip(String zipName) {
		// Example: "issue.zip" leaves "issue", which has no period, so lastPeriodPos is -1 and
		// null is returned. "a.b.zip.zip" leaves "a.b.zip", whose remainder "a.b" still has a
		// period, so it also returns null. A name with no period makes substring throw.
		int lastPeriodPos = zipName.lastIndexOf('.');
		String name = zipName.substring(0, lastPeriodPos);
		lastPeriodPos = name.lastIndexOf('.');
		if (lastPeriodPos > 0) {
			String name2 = name.substring(0, lastPeriodPos);
			if (name2.lastIndexOf('.') == -1) {
				return name;
			}
		}
		return null;
	}

	/*
	 * UnzipMag - For decompress files.zip
	 */
	class UnzipMag extends AsyncTask<String, String, Boolean> {

		/**
		 * Spinner dialog shown for the whole extraction; doInBackground dismisses it on both
		 * success and failure.
		 */
		private ProgressDialog progressDialogUnzip;

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialogUnzip = new ProgressDialog(MenuActivity.this);
			progressDialogUnzip.setTitle("GreenBox");
			progressDialogUnzip.setIcon(R.drawable.ic_launcher);
			progressDialogUnzip.setMessage("Installing Issue... Please wait");
			progressDialogUnzip.setIndeterminate(false);
			progressDialogUnzip
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogUnzip.setCancelable(false);
			progressDialogUnzip.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Extracts urlZip into urlUnzip, renames the archive's first folder to the archive
				// name, deletes the archive, and records the install.
				String urlZip = params[0];
				String urlUnzip = params[1];

				FileInputStream fin = new FileInputStream(urlZip);

				BufferedInputStream bin = new BufferedInputStream(fin);
				ZipInputStream zin = new ZipInputStream(bin);

				ZipEntry ze = null;
				String folderExport = "";
				while ((ze = zin.getNextEntry()) != null) {

					// Each entry path is checked by resolveZipEntry before anything is created.
					// The first directory entry is remembered as the archive's top folder.
					if (ze.isDirectory()) {
						resolveZipEntry(urlUnzip, ze.getName());
						_dirChecker(ze.getName(), urlUnzip);
						if (folderExport == "") {
							folderExport = ze.getName();
						}
					} else {
						// Files are written through the checked path in 2 KB blocks, and the entry
						// is closed before the next one is read.
						byte[] buffer = new byte[2048];
						FileOutputStream fout = new FileOutputStream(
								resolveZipEntry(urlUnzip, ze.getName()));
						BufferedOutputStream bos = new BufferedOutputStream(
								fout, buffer.length);

						int size;
						while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, size);
						}

						bos.flush();
						bos.close();
						fout.flush();
						fout.close();
						zin.closeEntry();

					}

				}
				zin.close();
				fin.close();

				// Rename folder
				File dir = new File(urlUnzip + folderExport);
				// The top folder is renamed to the archive name without ".zip" or ".button".
				// Example: ".../cache/issue.zip" with top folder "content/" turns
				// ".../cache/content/" into ".../cache/issue". With no directory entry, the top
				// folder is the target folder itself.
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}
				String extension = ".zip";
				if (urlZip.lastIndexOf(extension) == -1) {
					extension = ".button";
				}
				String idStr = urlUnzip
						+ urlZip.substring(urlZip.lastIndexOf('/') + 1,
								urlZip.lastIndexOf(extension));
				File newF = new File(idStr);
				if (!newF.isDirectory()) {
					newF.mkdirs();
				}
				dir.renameTo(newF);

				// Erase zip downloaded
				File file = new File(urlZip);
				// The archive is deleted once extracted, so only the folder remains.
				file.delete();

				// Add magazine to SharedPreferences
				doAfterUnzip(urlZip);

				// doInBackground returns null on both paths and there is no onPostExecute here, so
				// callers do not wait for extraction.
				progressDialogUnzip.dismiss();

			} catch (Exception e) {
				// The cleared key is the archive's file name: ".../cache/issue.zip" gives
				// "issue.zip", the same key DownloadFile and unzipMag use for an archive in the
				// cache root.
				Log.e("Decompress", "unzip", e);
				// The issue is not installed: it is no longer marked downloaded, and the dialog
				// goes.
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
						.putBoolean(new File(params[0]).getName(), false).commit();
				progressDialogUnzip.dismiss();
			}

			return null;
		}

		/**
		 * Looks up the issue by archive file name and stores its downloaded flag and
		 * "<zip>_Version" (for example "issue.zip_Version"), which setViewProperties compares with
		 * the server version. If the id is not numeric, both id and version stay -1, because the
		 * version is parsed after the id.
		 */
		private void doAfterUnzip(String urlZip) {
			int ultimaPosicion = urlZip.lastIndexOf('/');
			String nameZip = urlZip.substring(ultimaPosicion + 1,
					urlZip.length());

			int id = -1;
			int version = -1;
			int magazinesSize = magazines.size();
			for (int i = 0; i < magazinesSize; i++) {
				if (magazines.get(i).getZip().equals(nameZip)) {
					try {
						id = Integer.parseInt(magazines.get(i).getMagazineID());
						version = Integer.parseInt(magazines.get(i)
								.getVersion());
					} catch (Exception e) {
						/* No ID, NO VERSION */
					}
				}
			}

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(nameZip, true);
			String magVersion = nameZip + "_Version";
			editor.putInt(magVersion, version);
			editor.commit();

			// A completed download is counted only for a numeric id.
			if (id != -1) {
				try {
					estadisticas.updateIssueStat(id, true, false, false, false);
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * Resolves an entry against the target folder and rejects any entry that lands outside it once
	 * "..", links or absolute parts are resolved. Example: base "/cache" with entry "a/b.html"
	 * gives "/cache/a/b.html", while "../other/x" gives "/other/x" and throws, ending extraction
	 * in UnzipMag's catch.
	 */
	private File resolveZipEntry(String urlUnzip, String entryName)
			throws IOException {
		File base = new File(urlUnzip).getCanonicalFile();
		File target = new File(urlUnzip + entryName).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target folder: "
					+ entryName);
		}
		return target;
	}

	/**
	 * Creates the folder for a directory entry, parents included; existing folders are left alone.
	 */
	private void _dirChecker(String dir, String urlUnzip) {
		File f = new File(urlUnzip + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/*
	 * -------------------------------------------------FILE MANAGEMENT
	 * -------------------------------------------------
	 */

	public static String removeExtention(String filePath) {
		// A path that is an existing directory comes back unchanged, so unzipped folders with
		// periods in their names keep them.
		File f = new File(filePath);

		if (f.isDirectory())
			return filePath; // it's a directory

		String name = f.getName();

		// Only the last extension of the last segment is removed: "/x/issue.zip.zip" gives
		// "/x/issue.zip". "issue" and ".hidden" come back unchanged because the period must sit
		// above position 0.
		final int lastPeriodPos = name.lastIndexOf('.');
		if (lastPeriodPos <= 0) {
			// No period after the first character - no extension to remove
			return filePath;
		}
		File renamed = new File(f.getParent(),
				name.substring(0, lastPeriodPos));
		return renamed.getPath();
	}

	/**
	 * Deletes a directory tree depth first and leaves a path that is not a directory untouched.
	 * Failed file deletions are logged and the walk continues; the final dir.delete fails if
	 * anything remains.
	 */
	static void DeleteRecursive(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isDirectory()) {
					DeleteRecursive(temp);
				} else {
					if (!temp.delete()) {
						Log.d("DeleteRecursive", "DELETE FAIL");
					}
				}
			}
			dir.delete();
		}
	}

	/*
	 * -----------------------------------------------LOGIN
	 * -----------------------------------------------
	 */

	private void login() {
		// Asks for a user and password. OK drops local entries, stores the credentials and the
		// login flag, and starts a new connect that merges the server list into magazines.
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.dialog_light);
		alert.setTitle("Bütton Login");
		alert.setMessage("Enter your user and pasword");

		LinearLayout fields = new LinearLayout(this);
		fields.setOrientation(LinearLayout.VERTICAL);

		// EditText for the user e-mail
		final EditText user = new EditText(this);
		user.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// EditText for the password
		final EditText pass = new EditText(this);
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		fields.addView(user);
		fields.addView(pass);

		alert.setView(fields); // Put the EditText in the dialog

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Remove the offline magazines
				Iterator<MagazineXML> i = magazines.iterator();
				// Local entries are recognised by their "OFFLINE" summary. Because the local scan
				// in connect() runs only once, the new connect does not add them back.
				while (i.hasNext()) {
					MagazineXML s = i.next();
					if (s.getSummary().equals("OFFLINE")) {
						i.remove();
					}
				}

				_user = user.getText().toString();
				_pass = pass.getText().toString();

				new Connection().execute();

				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("user", _user);
				editor.putString("pass", _pass);
				editor.putBoolean("login", true);
				// Commit the edits!
				editor.commit();

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	@SuppressWarnings("unused")
	private void autoLogin(String user, String pass) {
		// Remove the offline magazines
		Iterator<MagazineXML> i = magazines.iterator();
		while (i.hasNext()) {
			MagazineXML s = i.next();
			if (s.getSummary().equals("OFFLINE")) {
				i.remove();
			}
		}

		_user = user;
		_pass = pass;

		new Connection().execute();
	}

	private void logout() {
		// Drops local entries and issues not marked downloaded, then sets the list to null,
		// restores the default credentials and reconnects. The grid is then rebuilt from the
		// server answer and whatever connect() adds.
		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Iterator<MagazineXML> i = magazines.iterator();
		while (i.hasNext()) {
			MagazineXML s = i.next();
			if (s.getSummary().equals("OFFLINE")) {
				i.remove();
			}
			// if the magazine is not downloaded
			else if (!settings2.getBoolean(s.getZip(), false)) {
				i.remove();
			}
		}

		magazines = null;

		setInitUser();
		new Connection().execute();
	}

	/*
	 * ----------------------------------------XML
	 * PARSING------------------------------------------------
	 */
	public void write2File(String fileName, String data) {

		// Writes data to the named file in the cache folder, creating the folder if needed;
		// failures are only logged.
		File outDir = new File(getExternalCacheDir() + "/");
		if (!outDir.isDirectory()) {
			outDir.mkdir();
		}

		try {
			if (!outDir.isDirectory()) {
				throw new IOException(
						"Unable to create directory Issues.xml. Maybe the SD card is mounted?");
			}
			File outputFile = new File(outDir, fileName);
			Writer writer = new BufferedWriter(new FileWriter(outputFile));
			writer.write(data);
			writer.close();
		}
		catch (IOException e) {
			Log.w("eztt", e.getMessage(), e);
		}
	}

	/**
	 * Reads the cached Issues.xml written by connect() and returns the id of the last issue whose
	 * zip name without extension equals fileName; for example, "issue" matches "issue.zip". With
	 * no match it returns "".
	 */
	public String checkMag2XML(String fileName) {

		String xml = "";
		try {
			// A missing or unreadable file is printed, and parsing goes on with the empty text.
			xml = getStringFromFile(getExternalCacheDir() + "/Issues.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringReader myStringReader = new StringReader(xml);
		MagazineXMLParser parser = new MagazineXMLParser(myStringReader);
		List<MagazineXML> localMags = parser.parse();
		String idMag = "";
		for (MagazineXML magazineXML : localMags) {
			String compare = removeExtention(magazineXML.getZip());
			if (compare.equals(fileName)) {
				idMag = magazineXML.getMagazineID();
			}
		}
		return idMag;
	}

	/**
	 * Reads line by line and appends "\n" after every line, so "\r\n" endings become "\n" and a
	 * final newline is always present when there is at least one line. The stream is closed before
	 * returning.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		is.close();
		return sb.toString();
	}

	/**
	 * Returns the whole file as text through convertStreamToString; the stream is closed there and
	 * again here.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String convert = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return convert;
	}

	/**
	 * A failed deletion is silent; File.delete returns false rather than throwing for a missing
	 * file.
	 */
	private void deleteZips(int i) {
		String folder = getExternalCacheDir() + "/" + magazines.get(i).getZip();
		File f = new File(folder);
		try {
			f.delete();
		} catch (Exception e) {
		}
	}

	/*
	 * --------------------------------STATISTICS---------------------------------
	 */

	private void sendStatsAppInstall() {

		// Starts the two-step install report: tokenStatsConnect gets a session id in the
		// background, then setStats2Server posts the device data.
		new tokenStatsConnect().execute();

	}

	/**
	 * Posts the API token and returns the session id when the parsed answer's first field is "1".
	 * Any other answer, a null parse result or a network error gives null.
	 */
	private String tokenStatsConnect() {

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Utilidades.connectTokenUrl);

			List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);

			postValues.add(new BasicNameValuePair("token",
					"YOUR_API_TOKEN"));

			httppost.setEntity(new UrlEncodedFormEntity(postValues));

			// execute HTTP post request
			HttpResponse response = client.execute(httppost);

			String ret = EntityUtils.toString(response.getEntity());
			// Applies the same Latin-1 to UTF-8 re-decoding as connect().
			String traduction = new String(ret.getBytes("8859_1"), "utf-8");

			// Parse the file
			StringReader myStringReader = new StringReader(traduction);
			RequestSessionIDParser sessionIDParser = new RequestSessionIDParser(
					myStringReader);
			String[] respuesta = sessionIDParser.parse();
			if (respuesta != null) {
				if (respuesta[0].equals("1")) {
					return respuesta[1];
				} else if (respuesta[0].equals("0")) {
					return null;
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (ClientProtocolException e1) {
			Log.d("HTTPCLIENT", e1.getLocalizedMessage());
		} catch (IOException e1) {
			Log.d("HTTPCLIENT", e1.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Posts the device model, OS version, language, app version and package name as an XML string
	 * along with the session id. An "OK" answer ends the report. The first non-OK answer restarts
	 * the token step once, and a second sets "numLaunch" to 0 so the next launch reports again.
	 */
	private void setStats2Server(String sessionId) {
		String model = Utilidades.getModel();
		String version = Utilidades.getVersion();
		String bundleID = getPackageName();
		String language = Utilidades.getLanguage();
		String versionName = null;
		// If the package lookup fails, versionName stays null and the text "null" goes into the
		// XML.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String xmlAppInstall = "<?xml version='1.0' encoding='UTF-8'?><stats><platform>Android</platform><device>"
				+ model
				+ "</device>"
				+ "<osversion>"
				+ version
				+ "</osversion>"
				+ "<lang>"
				+ language
				+ "</lang>"
				+ "<version>"
				+ versionName
				+ "</version>" + "<bundleid>" + bundleID + "</bundleid>"
				+ "</stats>";

		try {

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Utilidades.appInstall);

			List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);

			postValues.add(new BasicNameValuePair("sessionID", sessionId));
			postValues.add(new BasicNameValuePair("xml", xmlAppInstall));

			// Form fields are encoded as UTF-8, so non-ASCII device or language names survive.
			httppost.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));

			// execute HTTP post request
			HttpResponse response = client.execute(httppost);

			String ret = EntityUtils.toString(response.getEntity());
			String traduction = new String(ret.getBytes("8859_1"), "utf-8");

			// Parse the file
			StringReader myStringReader = new StringReader(traduction);
			String checkResponse = new CheckAppInstallConnection(myStringReader)
					.parse();

			if (checkResponse.equals("OK")) {
				repeatConnect = false;
			} else {
				if (!repeatConnect) {
					new tokenStatsConnect().execute();
					repeatConnect = true;
				} else {
					SharedPreferences settings2 = getSharedPreferences(
							PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor2 = settings2.edit();
					editor2.putInt("numLaunch", 0).commit();
				}
			}

		} catch (ClientProtocolException e1) {
			Log.d("HTTPCLIENT", e1.getLocalizedMessage());
		} catch (IOException e1) {
			Log.d("HTTPCLIENT", e1.getLocalizedMessage());
		}
	}

	/**
	 * Size of the default display in pixels, as reported by Display.getSize.
	 */
	public Point getSizeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Runs the report post off the UI thread with the session id, which may be null.
	 */
	private class setStats2Server extends AsyncTask<String, Object, Object> {

		@Override
		protected Object doInBackground(String... params) {
			String sessionId = params[0];
			setStats2Server(sessionId);
			return null;
		}

	}

	/**
	 * Gets the session id in the background, then starts the report task from onPostExecute on the
	 * UI thread.
	 */
	private class tokenStatsConnect extends AsyncTask<Object, Object, Object> {
		private String sessionID = null;

		@Override
		protected Object doInBackground(Object... arg0) {
			sessionID = tokenStatsConnect();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			new setStats2Server().execute(sessionID);
		}
	}
}
