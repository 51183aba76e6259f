package com.calvevio.buttonview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvevio.buttonview.LayoutModels.Article;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader: pages through the articles of one unzipped issue. Every .xml file directly in the
 * issue folder is one article layout, in file-name order.
 */
public class MainScrollActivity extends Activity implements VerticalScrollListener,
		VerticalTouchListener, LinkAppListener, VerticalEndsLoadImages {

	private String _magPath;
	private Point _screenSize;
	private List<VerticalScrollView> views = new ArrayList<VerticalScrollView>();
	private ViewPager pager;
	private ProgressBar loading;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		_magPath = b.getString("url");
		String issueId = b.getString("issueId");
		settings = getSharedPreferences(MenuActivity.PREFS_NAME, MODE_PRIVATE);

		Display display = getWindowManager().getDefaultDisplay();
		_screenSize = new Point();
		display.getSize(_screenSize);

		File[] layouts = new File(_magPath).listFiles();
		if (layouts == null) {
			layouts = new File[0];
		}
		Arrays.sort(layouts);
		for (File layout : layouts) {
			if (!layout.isFile() || !layout.getName().endsWith(".xml")) {
				continue;
			}
			Article article = new Article(layout.getPath());
			article.startParse();
			VerticalScrollView view = new VerticalScrollView(this);
			view.set_theArticle(article);
			view.index = views.size();
			view.magPath = _magPath;
			view._issueId = issueId;
			view.setScrollViewListener(this);
			view.setTouchListener(this);
			view.setLinkAppListener(this);
			view.setVerticalEndsLoadImages(this);
			view.updateSkeleton(_screenSize);
			views.add(view);
		}

		pager = new ViewPager(this);
		pager.setAdapter(new MyPagerAdapter(this, views, issueId));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				settings.edit().putInt(_magPath, position).commit();
			}
		});

		loading = new ProgressBar(this);
		FrameLayout main = new FrameLayout(this);
		main.addView(pager);
		main.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(main);

		// Back to the article and page left; the article's first refresh scrolls to its page.
		int article = settings.getInt(_magPath, 0);
		if (article < views.size()) {
			showArticle(article, settings.getInt(_magPath + "pages", 0), false);
		}
	}

	private void showArticle(int article, int page, boolean animated) {
		views.get(article).page = page;
		pager.setCurrentItem(article, animated);
	}

	@Override
	public void onScrollChanged(VerticalScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (scrollView.index == pager.getCurrentItem()) {
			settings.edit().putInt(_magPath + "pages", y / _screenSize.y).commit();
		}
	}

	/**
	 * article is the linked article's number plus one, as VerticalScrollView passes it.
	 */
	@Override
	public void didPressLinkButton(int article, int page, boolean animated) {
		if (article - 1 >= 0 && article - 1 < views.size()) {
			// A clean article scrolls to its page on its next refresh, even a neighbour that has
			// already done so.
			views.get(article - 1).cleanScrollView();
			showArticle(article - 1, page, animated);
		}
	}

	@Override
	public void endLoadImages() {
		loading.setVisibility(View.GONE);
	}
}
