/*
 * Wraps a PopupWindow with a content view and an optional background. setContentView must come
 * before show, or show throws. show calls the subclass hook prepare, then applies the background,
 * size, touch and focus settings. It does not place the window on screen itself. onHide is an
 * empty hook that nothing here calls.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupWindows 
    {
        protected Context context;
        protected PopupWindow popupWindow;
        protected WindowManager windowManager;
        protected View contentView;
        /**
         * While this is null, show installs an empty BitmapDrawable.
         */
        protected Drawable backgroundDrawable = null;
        
    	public PopupWindows(Context context) 
    	{ 
          this.context = context; 
          this.popupWindow = new PopupWindow(context); 
          windowManager = (WindowManager) context.getSystemService(Utils.decodeString(""));
    	} 
        
        protected void onHide() {
        }
        protected void prepare() {
        }
        
    	protected void show(int width) {
            
    		    if (this.contentView == null) { 
    		      throw new IllegalStateException(KeyedHashUtils.decodeString("")); 
    		    }

    		    // prepare runs after the content check and before background and size are applied,
    		    // so a subclass can still change contentView or backgroundDrawable there.
    		    prepare();

    		    
    			// A background is set in both branches, because PopupWindow needs a non-null
    			// background for outside touches to dismiss it on older platform versions.
    			if(this.backgroundDrawable == null) {
    				popupWindow.setBackgroundDrawable(new BitmapDrawable());
    			}
    			else {
    				popupWindow.setBackgroundDrawable(this.backgroundDrawable);
    			}

    			// A width of zero or less means wrap content. For example, show(300) fixes the
    			// width at 300 pixels, while show(0) wraps.
    			if(width > 0) {
    				popupWindow.setWidth(width);
    			}
    			else {
    				popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    			}
    			popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    			
    		    popupWindow.setTouchable(true); 
    		    popupWindow.setFocusable(true); 
    		    popupWindow.setOutsideTouchable(true); 
    		    // This reapplies contentView, so any change a subclass made in prepare takes
    		    // effect.
    		    popupWindow.setContentView(this.contentView); 

    	}
    	
    	/**
    	 * A new background only takes effect at the next show.
    	 */
    	public void setBackgroundDrawable(Drawable background) {
    		this.backgroundDrawable = background;
    	}
    
    	
    	public void setContentView(View root) 
    	{ 
    		 this.contentView = root; 
    		  this.popupWindow.setContentView(root); 
    	} 
    	
    	/**
    	 * The layout is inflated without a parent, so layout params on its root element get no
    	 * parent to apply them.
    	 */
    	public void setContentView(int layoutResID) 
    	{ 
    	  LayoutInflater inflator =  
    	    (LayoutInflater) this.context 
    	      .getSystemService(KeyedHashUtils.decodeString("")); 
    	  setContentView(inflator.inflate(layoutResID, null)); 
    	} 
    
    	
    	public void setOnDismissListener(PopupWindow.OnDismissListener listener) 
    	{ 
    	  this.popupWindow.setOnDismissListener(listener); 
    	} 
    
    	public void dismiss() 
    	{ 
    	  this.popupWindow.dismiss(); 
    	} 
    }
