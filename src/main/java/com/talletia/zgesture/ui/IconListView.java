/*
 * Horizontal strip of seven icons around a focused entry, placed with absolute positions.
 * setIconList clears the layout, puts the focused icon, enlarged by scaleRate, in the centre, and
 * places three normal-size icons on each side.
 */
package com.talletia.zgesture.ui;

import android.content.Context;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.talletia.zgesture.R;

import java.util.ArrayList;

public class IconListView extends AbsoluteLayout {
	private ArrayList<ImageView> iconList = new ArrayList<ImageView>();
	private int curFocus;
	private double scaleRate = 1.5;

	public IconListView(Context context, int type) {
		super(context);
		setBackgroundResource(R.drawable.icon_background);
	}

	public void setIconList(ArrayList<ImageView> iconList, int curFocus){
		this.iconList = iconList;
		this.curFocus = curFocus;
		removeAllViews();
		// Width and height come from layout params that must already be assigned; e.g. 720 by 120
		// gives iconSize 50, a focused size of 75 and spaceWidth (720-250-75)/6 = 65.
		int width = getLayoutParams().width;
		int height = getLayoutParams().height;
		int iconSize = height*5/12;
		int spaceWidth = (width - 5*iconSize - ((int)(iconSize*scaleRate)))/6;
		if(iconList != null){
			int iconNum = iconList.size();
			int viewIndex = 0;
			for(int i = curFocus - 3; i <=  curFocus + 3; i ++){
				ImageView imageView = null;
				// Indices outside the list get an empty ImageView, so all seven slots always
				// exist.
				if(i >= 0 && i < iconNum){
					imageView = iconList.get(i);
				}else {
					imageView = new ImageView(getContext());
				}
				AbsoluteLayout.LayoutParams params;
				if(i < curFocus){
					// Left slots start half an icon left of zero, so slot 0 is partly cut off at
					// the left edge.
					params = new AbsoluteLayout.LayoutParams(iconSize, iconSize, viewIndex * iconSize - iconSize/2 + viewIndex * spaceWidth, (height-iconSize)/2);
				}else if(i == curFocus){
					params = new AbsoluteLayout.LayoutParams((int)(iconSize*scaleRate), (int)(iconSize*scaleRate), (width -  (int)(iconSize * scaleRate)) / 2, (height -  (int)(iconSize * scaleRate)) / 2);
				}else{
					params = new AbsoluteLayout.LayoutParams(iconSize, iconSize, viewIndex * iconSize + viewIndex * spaceWidth, (height-iconSize)/2);
				}
				addView(imageView, params);
				viewIndex ++;
			}
		}
	}

}
