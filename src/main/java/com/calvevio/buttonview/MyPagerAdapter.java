/*
 * Pages prebuilt VerticalScrollViews directly in a ViewPager and records per-article reading
 * statistics. When a page becomes primary, setStadistics first credits the time spent on the
 * previous page, both locally in _times4article and in StatsMasterSingleton. The neighbouring
 * pages are then cleaned, their threads cancelled and their scroll aligned, and the new page plays
 * its autoplay audio. instantiateItem registers this adapter as each page's memory-clean listener.
 */
package com.calvevio.buttonview;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calvevio.buttonview.LayoutModels.StatsMasterSingleton;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter implements PageAdapterCleanMemoryListener{
	private int _issueId;
	public boolean endScroll;
	public boolean fromIndex;
	private long millisF;
	private long millisI;
	private int posI;
	public int actualPage;
    private List<float[]> _times4article;
	private StatsMasterSingleton estadisticas;

   	private ArrayList<VerticalScrollView> views;
	public MyPagerAdapter(Context context, List<VerticalScrollView> visiblePages, String issueId) {
		_issueId = -1;
		endScroll = false;
		millisF = 0;
		millisI = System.currentTimeMillis();
		actualPage = -1;
		posI = -1;
		fromIndex = false;
		views = new ArrayList<VerticalScrollView>(visiblePages);
		try {
			_issueId = Integer.parseInt(issueId);
    		} catch (Exception e) {}
		// Only sets capacity; initTimes4articles fills one slot per page.
		_times4article = new ArrayList<float[]>(views.size());
		estadisticas = StatsMasterSingleton.getInstance();
		initStatsArticle();
		initTimes4articles();
	}

	@Override public void destroyItem(View view, int position, Object object)
	{
	    VerticalScrollView cView = (VerticalScrollView) object;
	    ((ViewPager) view).removeView(cView);
	    views.get(position).cleanScrollView();
	}

	@Override public void finishUpdate(View container) {}
	@Override public int getCount() {
	    return views.size();
	}
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if(actualPage!=position){
			// When fromIndex is set, the clock restarts here, so time spent before arriving from
			// the index is not counted.
			if(fromIndex){
				millisI = System.currentTimeMillis();
				fromIndex = false;
			}
			setStadistics(position);
			endScroll = false;
			actualPage = position;
			// Runs after actualPage is updated, so it cleans the new page's neighbours.
			cleanPage(1);
			VerticalScrollView actualView = views.get(position);
			actualView.cleanVideos();
			actualView.playAutoplayAudios();
			int page;
			try {
				views.get(position + 1).cancelThreads();
	                views.get(position+1).cleanVideos();
	                page = views.get(position + 1).page;
	                views.get(position + 1).smoothScrollTo(actualView.getScrollX(), actualView._screenSize.y*page);//Scroll Invisible VerticalScrollView to properly align
			} catch (Exception e) {
			}
			try {
				views.get(position - 1).cancelThreads();
                views.get(position-1).cleanVideos();
                page=views.get(position-1).page;
                views.get(position-1).smoothScrollTo(actualView.getScrollX(), actualView._screenSize.y*page);//Scroll Invisible VerticalScrollView to properly align
			} catch (Exception e) {
			}
			actualView.refreshContents(true);
		}
    }
	@Override
	public Object instantiateItem(View view, int position)
	{
		views.get(position).setPageAdapterCleanMemoryListener(this);
		View myView = views.get(position);
	    ((ViewPager) view).addView(myView);
	    return myView;
	}
	/**
	 * instantiateItem returns the page view itself, so identity matches.
	 */
	@Override public boolean isViewFromObject(View view, Object object) {
	    return view == object;
	}
	@Override public void restoreState(Parcelable state, ClassLoader loader) {}
	@Override public Parcelable saveState() {
	    return null;
	}
	@Override public void startUpdate(View container) {}
	@Override
	public void cleanPage(int page) {
		try{
			views.get(actualPage -1).cleanScrollView();
		}catch(Exception e){}
		try{
			views.get(actualPage +1).cleanScrollView();
		}catch(Exception e){}
	}
	
	/**
	 * The first call only records the page. Later calls credit the previous page only when more
	 * than 2 seconds have passed. Example: starting at 10000 ms and arriving at 15500 ms gives 5.5
	 * seconds, so [0,0] becomes [1,5.5]. millisI is reset either way, so a short visit is dropped
	 * rather than carried over.
	 */
	public void setStadistics(int position){
		float passed; 
		millisF = System.currentTimeMillis(); 
		if(posI==-1){
			posI = position;
		}else{
			passed = (millisF - millisI)/1000f;
			if(passed > 2f){
				// A new array replaces the slot instead of changing it in place. This matters
				// because every slot starts out as the same array.
				float[] secondsAndViews = {_times4article.get(posI)[0] + 1, _times4article.get(posI)[1] + passed};
				_times4article.set(posI,secondsAndViews);
				if(_issueId!=-1){ 
					int posIssue=estadisticas.getIssuePos(_issueId);
					// Articles are indexed by page position, matching the order in which
					// initStatsArticle created them.
					estadisticas._issues.get(posIssue)._articles.get(posI).setViews((int) _times4article.get(posI)[0]);
					estadisticas._issues.get(posIssue)._articles.get(posI).setTime(_times4article.get(posI)[1]);
				}
			}
			posI = position;
		}
		millisI = millisF; 
	}
	private void initStatsArticle(){
		int posIssue= estadisticas.getIssuePos(_issueId);
		if(posIssue != -1){
			for(int i = 0; i < views.size(); i++){
				estadisticas._issues.get(posIssue).newIssueArticle(views.get(i)._theArticle.titleArticle, i);
			}
		}
	}
	public void initTimes4articles(){
		// One array fills every slot. This works only because setStadistics replaces slots rather
		// than writing into the shared array.
		float secondsAndViews[] ={0,0};
    	for(int i = 0; i < this.views.size(); i++){
			_times4article.add(secondsAndViews);
    	}
	}

}
