/*
 * Feeds a ViewPager with fragments, each hosting one prebuilt VerticalScrollView from a list
 * copied at construction. getItem stores the position in a new ArrayFragment's arguments. The
 * fragment finds its view in a static list copy and moves it into a fresh AbsoluteLayout. When the
 * primary page changes, media on it and its neighbours is stopped, the neighbours are scrolled to
 * line up with it, and it is refreshed.
 */
package com.calvevio.buttonview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter{

	private List<VerticalScrollView> _visiblePages;
	private int _issueId;
	public int actualPage;

	/**
	 * An issue id that fails to parse leaves _issueId at -1, because any exception from parseInt
	 * is swallowed.
	 */
	public MyFragmentStatePagerAdapter(FragmentManager fm, List<VerticalScrollView> visiblePages, String issueId) {
		super(fm);
		_issueId = -1;
		actualPage = -1;
		_visiblePages = new ArrayList<VerticalScrollView>(visiblePages);
		try {
			_issueId = Integer.parseInt(issueId);
    		} catch (Exception e) {}
	}

    @Override
    public int getCount() {
        return _visiblePages.size();
    }
    
    
    @Override
    public Fragment getItem(int position) {
        return ArrayFragment.newInstance(position, _visiblePages);
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Acts only when the page changes. actualPage starts at -1, so the first call always acts.
		if(actualPage!=position){
			actualPage = position;
			if(position<_visiblePages.size() && position>=0){ 
				VerticalScrollView actualView = _visiblePages.get(position);
				actualView.cleanVideos();
				actualView.cleanAudios();
				int page;
				// On the last page get(position+1) throws and the neighbour is skipped. Any other
				// exception in this block is swallowed too.
				try {
	                _visiblePages.get(position+1).cleanVideos();
	                _visiblePages.get(position+1).cleanAudios();
	                page=_visiblePages.get(position+1).page;
	                // The neighbour's target y is the current view's screen height times the
	                // neighbour's own page value, and its x is the current view's scroll x.
	                _visiblePages.get(position+1).smoothScrollTo(actualView.getScrollX(), actualView._screenSize.y*page);//Scroll Invisible VerticalScrollView to properly align
				} catch (Exception e) {
				}
				try {
	                _visiblePages.get(position-1).cleanVideos();
	                _visiblePages.get(position-1).cleanAudios();
	                page=_visiblePages.get(position-1).page;
	                _visiblePages.get(position-1).smoothScrollTo(actualView.getScrollX(), actualView._screenSize.y*page);//Scroll Invisible VerticalScrollView to properly align
				} catch (Exception e) {
				}
				actualView.refreshContents(true);
			}
		}
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
    
    public static class ArrayFragment extends Fragment {
        int mNum;
        VerticalScrollView vertical;
        /**
         * Static, so every ArrayFragment reads the same list, and each newInstance call replaces
         * it with a new copy.
         */
        private static List<VerticalScrollView> _visiblePages;

        /**
         * Create a new instance of ArrayFragment, providing "num"
         * as an argument.
         */
	    static ArrayFragment newInstance(int num, List<VerticalScrollView> visiblePages) {
    		_visiblePages = new ArrayList<VerticalScrollView>(visiblePages);
	        ArrayFragment f = new ArrayFragment();

	        // Supply num input as an argument.
	        Bundle args = new Bundle();
	        args.putInt("num", num);
	        f.setArguments(args);

	        return f;
	    }

	    /**
	     * When creating, retrieve this instance's number from its arguments.
	     */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no arguments the fragment falls back to index 1.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        @Override
         public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final AbsoluteLayout master = new AbsoluteLayout(getActivity());
	        // An index outside the list yields an empty layout.
	        if(_visiblePages!=null && mNum < _visiblePages.size()){
	            vertical = _visiblePages.get(mNum);
	            if(vertical.main.getParent()==null){
	            	vertical.updateSkeleton(vertical._screenSize);
	            }
	            vertical.refreshContents(false);
	            // A view can have only one parent, so it is taken from any old container before
	            // being added, or addView would throw.
	            if(vertical.getParent()==null){
		    		master.addView(vertical);
	            }
	            else{
		            ((ViewGroup) vertical.getParent()).removeView(vertical);
		            master.addView(vertical);
	            }
	            return master;
	        }
            return master;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        
        public void onDestroyView() {
            super.onDestroyView();
            if (vertical != null) {
                vertical.cleanScrollView();
                unbindDrawables(vertical);
            }
        }
        
        /**
         * Walks the tree depth first, clearing background drawable callbacks and then removing
         * each group's children.
         */
        private void unbindDrawables(View view) {
            if (view.getBackground() != null) {
              view.getBackground().setCallback(null);
            }
            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
              for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
              }
              ((ViewGroup) view).removeAllViews();
            }
          }
        
        public VerticalScrollView getVertical(){
        	return vertical;
        }
	    }
    }
