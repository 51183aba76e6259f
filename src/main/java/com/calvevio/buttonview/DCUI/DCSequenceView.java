/*
 * Shows a list of image files one frame at a time in an ImageView inside a horizontal scroll view,
 * stepping the frame either with a Timer or with horizontal finger drags. Each timer tick changes
 * _currentTarget on the Timer's thread under the view's lock, then posts SHOW_FRAME to
 * mFrameHandler, which decodes and shows that file. Touch handling, window attach and detach, and
 * the timer share _currentTarget, _isPlaying and timer. Frames wrap at both ends while dragging,
 * but wrap in autoplay only when _loop is set.
 */
package com.calvevio.buttonview.DCUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DCSequenceView extends HorizontalScrollView{

	List<String> _targets;
	Boolean _autoPlay;
	Boolean _loop;
	Boolean _playReverse;
	Boolean _swipeToChange;
	Boolean _tapToPlay;
	float _time;
	float[] _frame;
	int _numberOfTargets;
	int _currentTarget;
	float _speed;
	Boolean _isPlaying;
	float _pixelsToChange;
	ImageView _imageView;
	TimerTask playtask;
	Timer timer;
	protected static final int SHOW_FRAME = 0;
	
	/**
	 * A reverse sequence starts its counter on the last frame, but the file shown at first is
	 * still the list's first. The timer period is 30 ms plus numberOfTargets / time, truncated to
	 * a long: 10 files with time 4 give 2.5, so 2, and a period of 32 ms.
	 */
	public DCSequenceView(Context context, float[] frame, List<String> targets, Boolean autoPlay, Boolean loop, Boolean playReverse, Boolean swipeToChange, Boolean tapToPlay, float time) {
		super(context);
		
		_targets=targets;
		_autoPlay=autoPlay;
		_loop=loop;
		_playReverse=playReverse;
		_swipeToChange=swipeToChange;
		_tapToPlay=tapToPlay;
		_time=time;
		_frame=frame;
		_numberOfTargets=targets.size();
		_currentTarget=0;
		_speed=0;
		_isPlaying=false;		
		// Horizontal drag distance, in pixels, that one MOVE event needs before it steps one
		// frame.
		_pixelsToChange=5.0f;
		
		_imageView = new ImageView(this.getContext());
		if (_playReverse) {
			_currentTarget=_numberOfTargets-1;
		} else {
			_currentTarget=0;
		}
		
		AbsoluteLayout mainSequence = new AbsoluteLayout(this.getContext());

		
		if (_swipeToChange) {
			detectSwipe(_targets);
		}
		
		if (_autoPlay) {
			long calculateTime = (long) (_numberOfTargets / _time);
			_isPlaying = true;
			autoPlay(30+calculateTime);
		}
		
		if (_numberOfTargets>0) {
	        String path=_targets.get(0);
	        Bitmap bitmap = BitmapFactory.decodeFile(path);
			_imageView.setImageBitmap(bitmap);
		}
		

		mainSequence.addView(_imageView);
		this.addView(mainSequence);
	}
	
	long initTime=0;
    float oldX=0, oldY=0, newX=0, newY=0;
    /**
     * cambioImg is the x reference for drag stepping. It is reset on every press, release and
     * step.
     */
    float cambioImg = 0;
    
    @SuppressWarnings("deprecation")
	private void detectSwipe(final List<String> targets){
    	this.setOnTouchListener(new View.OnTouchListener() {  
	        public boolean onTouch(View v, MotionEvent event) { 
		        // Keeps the parent from taking over the gesture, so drags reach this listener.
		        getParent().requestDisallowInterceptTouchEvent(true);
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		          initTime = System.currentTimeMillis();
		          oldX = event.getX();
		          oldY = event.getY();
		          cambioImg = event.getX();
		          // Each press flips _isPlaying. A press while playing cancels the timer, and a
		          // press while stopped plays an autoplay sequence again.
		          if (_isPlaying && playtask != null) {
		    		  timer.cancel();
		    	  } else if (_autoPlay) {
		    		  autoPlay(30 + (long) (_numberOfTargets / _time));
		    	  }
		          _isPlaying = !_isPlaying;
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		          long time = System.currentTimeMillis() - initTime;
		          newX=event.getX();
		          newY=event.getY();
		          cambioImg = event.getX();
		          
		          // Straight-line distance from press to release, divided by the press duration,
		          // gives a speed in pixels per millisecond.
		          float distance = (float) Math.sqrt((newX-oldX)*(newX-oldX)+(newY-oldY)*(newY-oldY));
		          float speed = distance/time;
		          
		          decelerate(speed);         	  
		        }
		        
		        if (event.getAction() == MotionEvent.ACTION_MOVE) {
		        	// Each MOVE event changes at most one frame. The reference x is then reset,
		        	// and the frame wraps at both ends. The timer's thread steps the same frame, so
		        	// both step it under the view's lock.
		        	synchronized (DCSequenceView.this) {
		        		// Example: the reference x is 100. A move to 106 steps forward and moves
		        		// the reference to 106. A later move to 108 is only 2 px past it, so no
		        		// frame changes.
		        		if(event.getX()-cambioImg > _pixelsToChange) {
		        			cambioImg = event.getX();
		        			_currentTarget++;
		        			if(_currentTarget>_numberOfTargets-1) {
		        				_currentTarget=0;
		        			}
		        		}
		        		else if(cambioImg-event.getX() > _pixelsToChange) {
		        			cambioImg = event.getX();
		        			_currentTarget--;
		        			if(_currentTarget<0) {
		        				_currentTarget=_numberOfTargets-1;
		        			}
		        		}
		        		changeImage(_currentTarget);
		        	}
				}
		        
		        // Returning false lets the scroll view handle the same events itself.
		        return false;
	        }  
          
        });
    }
    
    /**
     * Off the window the timer and its thread end; back on it, an autoplay sequence that was
     * playing plays on.
     */
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	if (_autoPlay && _isPlaying && timer == null) {
    		autoPlay(30 + (long) (_numberOfTargets / _time));
    	}
    }

    private void decelerate(float speed) {
    	
	}

    /**
     * Decodes the file on the calling thread, which is the touch thread or the handler's thread.
     */
    private void changeImage(int target) {
    	String path=_targets.get(target);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
		_imageView.setImageBitmap(bitmap);
	}

	/**
	 * Each call makes a new Timer and replaces playtask. The task keeps its own local timer, so it
	 * cancels the timer that runs it even after this.timer is replaced.
	 */
	private void autoPlay(long period) {
    	final Timer timer = new Timer();
    	this.timer = timer;
    	playtask= new TimerTask() {
    		@Override
    		public void run() {
    			synchronized (DCSequenceView.this) {
    				if (_playReverse) {
    					_currentTarget--;
		    	        if(_currentTarget<0) {
		    	        	if (_loop) {
		    	        		_currentTarget=_numberOfTargets-1;
		    	        	} else {
		    	        		// Stop on the first frame; the timer and its thread end.
		    	        		_currentTarget=0;
		    	        		timer.cancel();
		    	        	}
		    	        }
    				} else {
    					_currentTarget++;
		    	        // With 4 files and no reverse, ticks go 1, 2, 3. At 3 the loop case keeps
		    	        // 3, since 3 % 4 is 3. The next tick gives 4, and 4 % 4 wraps to 0.
		    	        // Without loop the frame stays at 3 and the timer stops.
		    	        if(_currentTarget>=_numberOfTargets-1) {
		    	        	if (_loop) {
		    	        		// The last frame shows too before the loop starts over.
		    	        		_currentTarget=_currentTarget%_numberOfTargets;
		    	        	} else {
		    	        		_currentTarget=_numberOfTargets-1;
		    	        		timer.cancel();
		    	        	}
		    	        }
    				}
    			}
	            // Sent after the lock is released and even on the tick that cancels, so the final
	            // frame is still shown.
	            mFrameHandler.sendEmptyMessage(SHOW_FRAME); //sends it to some thread's queue
    		}
    	};
    	// The first tick runs at once, and then one runs every period milliseconds on the
    	// Timer's own thread.
    	timer.schedule(playtask, 0, period);
	}
	
	/**
	 * Built without a Looper, so it handles messages on the thread that constructed the view.
	 */
	private Handler mFrameHandler = new Handler(){ public void handleMessage(Message message) {
        
        switch(message.what) {

            case SHOW_FRAME:
                // Holds the lock so a timer tick cannot change _currentTarget while the frame is
                // read and loaded.
                synchronized (DCSequenceView.this) {
                    changeImage(_currentTarget);
                }
                break;
        }
    }
	};
}
